/*
 * Builds a card that shows descent, ascent and their sum from track statistics messages, converted
 * to the display altitude unit. addCard inflates the card and its three-slot value layout, keeps
 * the value and unit TextViews, and hands the card to SecondaryCardTransitionUtils, which starts
 * it hidden. fillCard passes each message to handleMessage, which only overwrites a value when it
 * is above zero, and reset puts the placeholder text back and hides the units. The collapse and
 * expand calls need addCard to have run first, because they use the helper that addCard creates.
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

public class TrackingCardVertical implements iLiveAnimatedCard {
    
    @SuppressWarnings("unused")
    private static final String TAG = "TrackingCardVertical";
    
    /**
     * Placeholder string read in addCard and written back by reset; it stays null until addCard
     * runs.
     */
    private String valueDefaultText;
    
    /**
     * First slot of the value layout, labelled as descent; handleMessage and reset treat it being
     * non-null as the sign that addCard has run.
     */
    private TextView verticalText;
    private TextView ascentText;
    private TextView totalText;
    private TextView verticalUnitText;
    private TextView ascentUnitText;
    private TextView totalUnitText;

    /**
     * Created in addCard around the inflated card; every collapse and expand call goes through it.
     */
    private SecondaryCardTransitionUtils secondaryCardTransitionUtils;
    
    /**
     * The card holds only view references, so the lifecycle callbacks have nothing to do.
     */
    @Override
    public void onServiceConnected() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onDestroy() {}
    
    @Override
    public void addCard(final Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout cardList) {
        // Read before the views are wired up, so reset always has a placeholder to restore.
        valueDefaultText = cardList.getResources().getString(R.string.value_default_text);
        
        // Inflated with attachToRoot false so the layout params come from cardList, and the card
        // is added explicitly further down.
        CardView card = (CardView) inflater.inflate(R.layout.card_list_item, cardList, false);
        ImageView icon = (ImageView) card.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_vertical_white_8dp);
        
        ViewGroup cardContent = (ViewGroup) card.findViewById(R.id.content_layout);
        TextView header = (TextView) card.findViewById(R.id.header);
        header.setText(R.string.card_header_vertical);

        // Each of the three slots has a header, a value and a unit view: first is descent, second
        // ascent, third the sum of both.
        RelativeLayout holder = (RelativeLayout) inflater.inflate(R.layout.card_value_item, cardList, false);
        TextView verticalHeaderText = (TextView) holder.findViewById(R.id.firstHeader);
        verticalHeaderText.setText(R.string.value_header_descent);
        verticalText = (TextView) holder.findViewById(R.id.firstValue);
        verticalUnitText = (TextView) holder.findViewById(R.id.firstUnit);
        TextView ascentHeaderText = (TextView) holder.findViewById(R.id.secondHeader);
        ascentHeaderText.setText(R.string.value_header_ascent);
        ascentText = (TextView) holder.findViewById(R.id.secondValue);
        ascentUnitText = (TextView) holder.findViewById(R.id.secondUnit);
        TextView totalHeaderText = (TextView) holder.findViewById(R.id.thirdHeader);
        totalHeaderText.setText(R.string.value_header_total);
        totalText = (TextView) holder.findViewById(R.id.thirdValue);
        totalUnitText = (TextView) holder.findViewById(R.id.thirdUnit);
        
        cardContent.addView(holder);
        cardList.addView(card);
        
        // Built after the card is in the list, because the helper casts the card's layout params
        // to LinearLayout.LayoutParams. The collapse call hides the card if it is visible, so the
        // card stays out of sight until expand is called.
        secondaryCardTransitionUtils = new SecondaryCardTransitionUtils(card);
        secondaryCardTransitionUtils.collapse();
    }
    
    @Override
    public void fillCard(TrackStatisticsMessage message) {
        handleMessage(message);
    }

    @Override
    public void collapse() {
        secondaryCardTransitionUtils.collapse();
    }
    
    @Override
    public void collapse(long startDelay, long duration) {
        secondaryCardTransitionUtils.collapse(startDelay, duration);
    }
    
    @Override
    public void expand() {
        secondaryCardTransitionUtils.expand();
    }
    
    @Override
    public void expand(long startDelay, long duration) {
        secondaryCardTransitionUtils.expand(startDelay, duration);
    }
    
    /**
     * Each total is converted from the message's unit type to
     * Configuration.unitForDisplayedAltitude and formatted with "%.0f", which rounds to a whole
     * number. For example, a descent of 120.4 and an ascent of 80.6, with no change of unit, show
     * as "120", "81" and "201". The sum is taken in the message's unit and converted once.
     */
    public void handleMessage(TrackStatisticsMessage message) {
        // A null message is ignored, and so is any call made before addCard has set up the views.
        if (verticalText != null  &&  message != null) {
            String verticalUnit = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
            double verticalDownTotal = UnitConverter.convert(message.getVerticalUnitType(), Configuration.unitForDisplayedAltitude, Double.valueOf(message.getVerticalDownTotal()));
            // A value of zero or below leaves the previous text, or the placeholder, in place, and
            // its unit stays hidden after a reset.
            if (verticalDownTotal > 0) {
                verticalText.setText(String.format("%.0f", verticalDownTotal));
                verticalUnitText.setVisibility(View.VISIBLE);
                verticalUnitText.setText(verticalUnit);
            }
            double verticalUpTotal = UnitConverter.convert(message.getVerticalUnitType(), Configuration.unitForDisplayedAltitude, Double.valueOf(message.getVerticalUpTotal()));
            if (verticalUpTotal > 0) {
                ascentText.setText(String.format("%.0f", verticalUpTotal));
                ascentUnitText.setVisibility(View.VISIBLE);
                ascentUnitText.setText(verticalUnit);
            }
            double verticalTotal = UnitConverter.convert(message.getVerticalUnitType(), Configuration.unitForDisplayedAltitude, Double.valueOf(message.getVerticalDownTotal() + message.getVerticalUpTotal()));
            if (verticalTotal > 0) {
                totalText.setText(String.format("%.0f", verticalTotal));
                totalUnitText.setVisibility(View.VISIBLE);
                totalUnitText.setText(verticalUnit);
            }
        }
    }
    
    /**
     * Each slot is checked separately, so calling this before addCard does nothing.
     */
    @Override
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

}
