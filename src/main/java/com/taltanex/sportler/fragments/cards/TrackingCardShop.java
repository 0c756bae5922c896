/*
 * Builds a card that presents four shop items and opens an external web shop when it is tapped.
 * addCard inflates the layout, sets the header, fills each item tile through setupShopItem,
 * registers the click listener and adds the card to the container. openWebshop sends an
 * ACTION_VIEW intent for the shop address and logs an analytics event once it has started. If no
 * installed app can handle the link, it records the exception with Crashlytics and shows a long
 * toast instead. setupShopItem and openWebshop both read cardView, so addCard must assign it
 * first.
 */
package com.taltanex.sportler.fragments.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;

public class TrackingCardShop {
    private static final String TAG = TrackingCardShop.class.getSimpleName();

    /**
     * Assigned in addCard; both the item setup and the click handler look up views and the Context
     * through it.
     */
    private CardView cardView;

    public TrackingCardShop() {
        /*
          Do nothing as we have no injected dependencies (default constructor is fine)
         */
    }

    public void addCard(LayoutInflater layoutInflater, LinearLayout container) {
        // Create the main card
        cardView = (CardView) layoutInflater.inflate(R.layout.fragment_card_shop, container, false);

        // Set icon
        ImageView icon = cardView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_shop_8dp);

        // Set header
        TextView header = cardView.findViewById(R.id.header);
        header.setText(R.string.card_header_shop);

        // Set shop items
        setupShopItem(R.id.shop_item_1, R.drawable.ic_shop_item_hoodie_black, R.string.shop_item_black_hoodie);
        // Each item id names a sub-layout with the same child ids, so one lookup routine fills all
        // four tiles.
        setupShopItem(R.id.shop_item_2, R.drawable.ic_shop_item_t_shirt_white, R.string.shop_item_white_tshirt);
        setupShopItem(R.id.shop_item_3, R.drawable.ic_shop_item_tshirt_black, R.string.shop_item_black_tshirt);
        setupShopItem(R.id.shop_item_4, R.drawable.ic_shop_item_hat_black, R.string.shop_item_black_hat);

        // The whole card is the tap target; there is no separate button.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebshop();
            }
        });

        container.addView(cardView);
    }

    private void setupShopItem(int itemId, int iconId, int textId) {
        View container = cardView.findViewById(itemId);

        ImageView icon = container.findViewById(R.id.shop_item_image);
        icon.setImageResource(iconId);

        TextView text = container.findViewById(R.id.shop_item_text);
        text.setText(textId);
    }

    private void openWebshop() {
        final String SPORTLER_WEBSHOP = "https://shop.example/store/";
        Context context = cardView.getContext();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SPORTLER_WEBSHOP));
            context.startActivity(intent);
            // The event is logged only when startActivity returns without throwing.
            SportlerApplication.firebaseAnalytics.logEvent("sportler_shop_opened", null);
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no app can open the link; it is recorded and
            // reported to the user instead of crashing the screen.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, context.getString(R.string.error_showing_sportler_shop), Toast.LENGTH_LONG).show();
        }
    }
}
