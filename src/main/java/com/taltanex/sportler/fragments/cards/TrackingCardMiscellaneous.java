/*
 * Builds a collapsible secondary card that shows the number of runs, the current slope and the
 * maximum slope, and updates those values during tracking. addCard inflates the card shell and a
 * three-column value row, keeps references to the value views and the two slope superscript units,
 * adds the card to the container and collapses it through SecondaryCardTransitionUtils. Slope
 * values arrive through handleMessage, which fillCard also reaches, while the run count is set
 * separately by setNumberOfRuns. reset puts back the placeholder text and hides the slope units.
 * All view fields are null until addCard runs, so the update methods check for null, but collapse
 * and expand assume the helper already exists.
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

import com.taltanex.sportler.R;
import com.taltanex.sportler.fragments.cards.utils.SecondaryCardTransitionUtils;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.interfaces.iLiveAnimatedCard;

public class TrackingCardMiscellaneous implements iLiveAnimatedCard {
    private static final String TAG = TrackingCardMiscellaneous.class.getSimpleName();

    private TextView numberOfRunsText;
    private TextView currentSlopeText;
    private TextView currentSlopeUnitText;
    private TextView maxSlopeText;
    private TextView maxSlopeUnitText;
    /**
     * Placeholder text read from resources in addCard, which reset writes back into every value
     * field.
     */
    private String valueDefaultText;
    /**
     * Created at the end of addCard; collapse and expand delegate to it and so need addCard to
     * have run first.
     */
    private SecondaryCardTransitionUtils secondaryCardTransitionUtils;

    @Override
    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout container) {

        // Get default text
        valueDefaultText = container.getResources().getString(R.string.value_default_text);

        // Create the main card
        CardView card = (CardView) layoutInflater.inflate(R.layout.card_list_item, container, false);

        // Set icon
        ImageView icon = (ImageView) card.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_list_black_8dp);

        // Get the placeholder view
        ViewGroup content = card.findViewById(R.id.content_layout);

        // Set header
        TextView header = card.findViewById(R.id.header);
        header.setText(R.string.card_header_miscellaneous);

        // Inflated without attaching to the container so that it can be placed inside the card's
        // content layout further down.
        RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.card_value_item, container, false);

        // Set first header and value
        TextView firstHeader = view.findViewById(R.id.firstHeader);
        firstHeader.setText(R.string.value_header_runs);
        numberOfRunsText = view.findViewById(R.id.firstValue);
        View firstUnit = view.findViewById(R.id.firstUnit);
        // The run count has no unit, so the standard unit view is hidden; INVISIBLE rather than
        // GONE keeps the space it takes in the layout.
        firstUnit.setVisibility(View.INVISIBLE);

        // Set second header and value
        TextView secondHeader = view.findViewById(R.id.secondHeader);
        secondHeader.setText(R.string.value_header_slope_current);
        currentSlopeText = view.findViewById(R.id.secondValue);
        View secondUnit = view.findViewById(R.id.secondUnit);
        // The slopes also hide the standard unit and use the superscript unit view instead, which
        // handleMessage makes visible once a value is shown.
        secondUnit.setVisibility(View.INVISIBLE);
        currentSlopeUnitText = view.findViewById(R.id.secondUnitSuperScript);

        // Set third header and value
        TextView thirdHeader = view.findViewById(R.id.thirdHeader);
        thirdHeader.setText(R.string.value_header_slope_max);
        maxSlopeText = view.findViewById(R.id.thirdValue);
        View thirdUnit = view.findViewById(R.id.thirdUnit);
        thirdUnit.setVisibility(View.INVISIBLE);
        maxSlopeUnitText =  view.findViewById(R.id.thirdUnitSuperScript);

        // Add the content
        content.addView(view);

        // Add the card to view
        container.addView(card);
        secondaryCardTransitionUtils = new SecondaryCardTransitionUtils(card);
        // The card always starts collapsed after it is added.
        secondaryCardTransitionUtils.collapse();
    }

    @Override
    public void onServiceConnected() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    public void collapse() {
        secondaryCardTransitionUtils.collapse();
    }

    @Override
    public void collapse(long delay, long duration) {
        secondaryCardTransitionUtils.collapse(delay, duration);
    }

    public void expand() {
        secondaryCardTransitionUtils.expand();
    }

    @Override
    public void expand(long delay, long duration) {
        secondaryCardTransitionUtils.expand(delay, duration);
    }

    @Override
    public void fillCard(TrackStatisticsMessage trackStatisticsMessage) {
        // Statistics pushed into the card take the same path as live messages.
        handleMessage(trackStatisticsMessage);
    }

    public void handleMessage(TrackStatisticsMessage message) {

        // If the view has not been initialized or we don't have valid data -> don't update view
        if (numberOfRunsText == null || message == null) {
            // All views are assigned together in addCard, so a null numberOfRunsText means the
            // card has not been built yet; a null message is ignored.
            return;
        }

        // Update values if valid
        double currentSlope = message.getSlopeCurrent();
        // Only finite, positive slopes are written, so zero, negative, NaN or infinite values
        // leave the previous text in place; for example 12.34 becomes "12.3", and the decimal
        // separator follows the default locale.
        if(!Double.isNaN(currentSlope) && !Double.isInfinite(currentSlope) && (currentSlope > 0)) {
            currentSlopeText.setText(String.format("%.1f", currentSlope));
            currentSlopeUnitText.setVisibility(View.VISIBLE);
        }

        double maxSlope = message.getSlopeMax();
        // Besides being finite and positive, the maximum must not equal Double.MIN_VALUE, the
        // smallest positive double, so that exact value is never displayed.
        if(!Double.isNaN(maxSlope) && !Double.isInfinite(maxSlope) && (Double.MIN_VALUE != maxSlope) && (maxSlope > 0)
                && Double.MIN_VALUE != maxSlope) {
            maxSlopeText.setText(String.format("%.1f", maxSlope));
            maxSlopeUnitText.setVisibility(View.VISIBLE);
        }
    }

    public void setNumberOfRuns(int numberOfRuns) {
        if(numberOfRunsText != null) {
            // Writes the count as a plain integer, for example 3 becomes "3"; before addCard the
            // call does nothing.
            numberOfRunsText.setText(String.format("%d", numberOfRuns));
        }
    }

    public void reset(){
        if(numberOfRunsText != null) {
            numberOfRunsText.setText(valueDefaultText);
        }
        if(currentSlopeText != null) {
            currentSlopeText.setText(valueDefaultText);
            // GONE hides the superscript unit and also frees its space, unlike the INVISIBLE used
            // for the standard units in addCard.
            currentSlopeUnitText.setVisibility(View.GONE);
        }
        if(maxSlopeText != null) {
            maxSlopeText.setText(valueDefaultText);
            maxSlopeUnitText.setVisibility(View.GONE);
        }
    }
}
