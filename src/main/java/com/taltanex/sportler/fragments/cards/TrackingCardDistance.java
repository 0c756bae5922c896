/*
 * Builds the distance card with downhill, uphill and total distance, and updates it from track
 * statistics messages. addCard inflates the views and must run first: handleMessage treats a null
 * total view as "not built yet" and returns. Each value is converted to the configured display
 * unit and shown with one decimal. reset puts back the placeholder text and hides the units.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.fragments.cards.utils.SecondaryCardTransitionUtils;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.interfaces.iLiveAnimatedCard;
import com.taltanex.sportler.tooling.UnitConverter;

public class TrackingCardDistance implements iLiveAnimatedCard {

    @SuppressWarnings("unused")
    private static final String TAG = "TrackingCardDistance";
    private TextView distanceDownhillText, distanceDownhillUnitText;
    private TextView distanceUphillText, distanceUphillUnitText;
    private TextView distanceTotalText, distanceTotalUnitText;
    private String valueDefaultText;
    private SecondaryCardTransitionUtils secondaryCardTransitionUtils;

    public void addCard(final Activity activity, LayoutInflater infalter, Bundle savedInstanceState, LinearLayout cardList) {
        valueDefaultText = cardList.getResources().getString(R.string.value_default_text);

        CardView card = (CardView) infalter.inflate(R.layout.card_list_item, cardList, false);
        ImageView icon = card.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_ruler_white_8dp);

        ViewGroup contentContainer = card.findViewById(R.id.content_layout);
        // Unlike the altitude card, the header text is set directly here, and the transition
        // helper gets no header string.
        TextView header = card.findViewById(R.id.header);
        header.setText(R.string.card_header_distance);

        RelativeLayout content = (RelativeLayout) infalter.inflate(R.layout.card_value_item, cardList, false);

        header = content.findViewById(R.id.firstHeader);
        header.setText(R.string.value_header_downhill);
        distanceDownhillText = content.findViewById(R.id.firstValue);
        distanceDownhillUnitText = content.findViewById(R.id.firstUnit);

        header = content.findViewById(R.id.secondHeader);
        header.setText(R.string.value_header_uphill);
        distanceUphillText = content.findViewById(R.id.secondValue);
        distanceUphillUnitText = content.findViewById(R.id.secondUnit);

        header = content.findViewById(R.id.thirdHeader);
        header.setText(R.string.value_header_total);
        distanceTotalText = content.findViewById(R.id.thirdValue);
        distanceTotalUnitText = content.findViewById(R.id.thirdUnit);

        contentContainer.addView(content);

        cardList.addView(card);

        secondaryCardTransitionUtils = new SecondaryCardTransitionUtils(card);
        // The card starts collapsed. No click listener is attached, so it opens no details screen.
        secondaryCardTransitionUtils.collapse();
    }

    public void fillCard(TrackStatisticsMessage data) {
        handleMessage(data);
    }

    public void collapse() {
        secondaryCardTransitionUtils.collapse();
    }

    @Override
    public void collapse(long startDelay, long mDuration) {
        secondaryCardTransitionUtils.collapse(startDelay, mDuration);
    }

    public void expand() {
        secondaryCardTransitionUtils.expand();
    }

    public void expand(long startDelay, long mDuration) {
        secondaryCardTransitionUtils.expand(startDelay, mDuration);
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onResume() {
    }

    public void handleMessage(TrackStatisticsMessage data) {
        if (distanceTotalText == null || data == null) {
            return;
        }
        // All three values share one unit abbreviation, from
        // Configuration.unitForDisplayedDistance. The source unit comes from the message.
        float convertedValue;
        String unitType = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);

        // Downhill
        convertedValue = UnitConverter.convert(data.getDistanceUnitType(), Configuration.unitForDisplayedDistance, data.getDistanceDownhillTotal());
        // Values of zero or less leave the earlier text. After reset, the placeholder stays until
        // a positive distance arrives. "%.1f" rounds 12.345 to "12.3", using the locale's decimal
        // separator.
        if (convertedValue > 0) {
            distanceDownhillText.setText(String.format("%.1f", convertedValue));
            distanceDownhillUnitText.setVisibility(View.VISIBLE);
            distanceDownhillUnitText.setText(unitType);
        }

        // Uphill
        convertedValue = UnitConverter.convert(data.getDistanceUnitType(), Configuration.unitForDisplayedDistance, data.getDistanceUphillTotal());
        if (convertedValue > 0) {
            distanceUphillText.setText(String.format("%.1f", convertedValue));
            distanceUphillUnitText.setVisibility(View.VISIBLE);
            distanceUphillUnitText.setText(unitType);
        }

        // Total
        convertedValue = UnitConverter.convert(data.getDistanceUnitType(), Configuration.unitForDisplayedDistance, data.getDistanceTotal());
        if (convertedValue > 0) {
            distanceTotalText.setText(String.format("%.1f", convertedValue));
            distanceTotalUnitText.setVisibility(View.VISIBLE);
            distanceTotalUnitText.setText(unitType);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void reset() {
        if (distanceDownhillText != null) {
            distanceDownhillText.setText(valueDefaultText);
            distanceDownhillUnitText.setVisibility(View.GONE);
        }
        if (distanceUphillText != null) {
            distanceUphillText.setText(valueDefaultText);
            distanceUphillUnitText.setVisibility(View.GONE);
        }
        if (distanceTotalText != null) {
            distanceTotalText.setText(valueDefaultText);
            distanceTotalUnitText.setVisibility(View.GONE);
        }
    }
}
