/*
 * Builds a history card with three vertical figures (descent, ascent and their sum) and fills them
 * from track statistics. addCard inflates the card, attaches one three-slot value item and keeps
 * each slot's value and unit views in fields. fillCard and reset work only on those stored views,
 * so they have no effect until addCard has run. fillCard converts each figure from the statistics'
 * own unit into the configured display altitude unit and shows it as a whole number. reset puts
 * back the placeholder text and hides the units until the next fill.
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
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.tooling.UnitConverter;

public class HistoryCardVertical implements iHistoryCard {
    private static final String TAG = HistoryCardVertical.class.getSimpleName();

    // views
    private TextView verticalText;
    private TextView verticalUnitText;

    private TextView ascentText;
    private TextView ascentUnitText;

    private TextView totalText;
    private TextView totalUnitText;

    private String valueDefaultText;

    /**
     * The placeholder text is read first so reset can use it. Both layouts are inflated with
     * attachToRoot false, so the card joins the list only at the end, once its value item is in
     * place.
     */
    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout stickyList) {
        valueDefaultText = stickyList.getResources().getString(R.string.value_default_text);

        CardView cardView = (CardView) layoutInflater.inflate(R.layout.card_list_item, stickyList, false);

        ImageView iconImage = cardView.findViewById(R.id.icon);
        iconImage.setImageResource(R.drawable.ic_vertical_white_8dp);

        ViewGroup contentLayout = cardView.findViewById(R.id.content_layout);
        TextView header = cardView.findViewById(R.id.header);
        header.setText(R.string.card_header_vertical);

        RelativeLayout cardValueItem = (RelativeLayout)layoutInflater.inflate(R.layout.card_value_item, stickyList, false);

        TextView valueHeader = cardValueItem.findViewById(R.id.firstHeader);
        // The first slot is labelled as descent, yet its views are stored in the vertical fields.
        valueHeader.setText(R.string.value_header_descent);
        verticalText = cardValueItem.findViewById(R.id.firstValue);
        verticalUnitText = cardValueItem.findViewById(R.id.firstUnit);

        // One header variable is reused for each slot, since only the value and unit views are
        // kept.
        valueHeader = cardValueItem.findViewById(R.id.secondHeader);
        valueHeader.setText(R.string.value_header_ascent);
        ascentText = cardValueItem.findViewById(R.id.secondValue);
        ascentUnitText = cardValueItem.findViewById(R.id.secondUnit);

        valueHeader = cardValueItem.findViewById(R.id.thirdHeader);
        valueHeader.setText(R.string.value_header_total);
        totalText = cardValueItem.findViewById(R.id.thirdValue);
        totalUnitText = cardValueItem.findViewById(R.id.thirdUnit);

        contentLayout.addView(cardValueItem);

        stickyList.addView(cardView);
    }

    /**
     * historyEntry is not read. A null trackStatistics, or a call before addCard, leaves every
     * view unchanged.
     */
    public void fillCard(HistoryEntryData historyEntry, TrackStatisticsMessage trackStatistics) {
        if (verticalText != null) {
            if (trackStatistics != null) {
                String verticalUnitDisplayed = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
                double verticalDown = UnitConverter.convert(trackStatistics.getVerticalUnitType(),
                        Configuration.unitForDisplayedAltitude,
                        trackStatistics.getVerticalDownTotal());
                // Only a positive result overwrites the slot. Zero, such as a flat track, leaves
                // the previous text (for example the placeholder from reset) and keeps the unit
                // hidden. The format rounds to a whole number, so 123.6 shows as "124".
                if (verticalDown > 0) {
                    verticalText.setText(String.format("%.0f", verticalDown));
                    verticalUnitText.setVisibility(View.VISIBLE);
                    verticalUnitText.setText(verticalUnitDisplayed);
                }

                double verticalUp = UnitConverter.convert(trackStatistics.getVerticalUnitType(),
                        Configuration.unitForDisplayedAltitude,
                        trackStatistics.getVerticalUpTotal());
                if (verticalUp > 0) {
                    ascentText.setText(String.format("%.0f", verticalUp));
                    ascentUnitText.setVisibility(View.VISIBLE);
                    ascentUnitText.setText(verticalUnitDisplayed);
                }

                // Descent and ascent are added in the source unit and converted once. For example,
                // 120 down plus 80 up gives 200, which is then converted to the display unit.
                double verticalTotal = UnitConverter.convert(trackStatistics.getVerticalUnitType(),
                        Configuration.unitForDisplayedAltitude,
                        trackStatistics.getVerticalDownTotal() + trackStatistics.getVerticalUpTotal());
                if (verticalTotal > 0) {
                    totalText.setText(String.format("%.0f", verticalTotal));
                    totalUnitText.setVisibility(View.VISIBLE);
                    totalUnitText.setText(verticalUnitDisplayed);
                }
            }
        }
    }

    /**
     * Each slot is guarded on its own. Units are set to GONE so that fillCard's VISIBLE brings
     * them back only for slots that get a real value.
     */
    public void reset() {
        if (verticalText != null) {
            verticalText.setText(valueDefaultText);
            verticalUnitText.setVisibility(View.GONE);
        }

        if (ascentText != null) {
            ascentText.setText(valueDefaultText);
            ascentUnitText.setVisibility(View.GONE);
        }

        if (totalText != null) {
            totalText.setText(valueDefaultText);
            totalUnitText.setVisibility(View.GONE);
        }
    }

    /**
     * The lifecycle hooks have no work, because the card holds no listeners or resources.
     */
    @Override
    public void onResume() { }

    @Override
    public void onDestroy() { }

    @Override
    public void onPause() { }
}
