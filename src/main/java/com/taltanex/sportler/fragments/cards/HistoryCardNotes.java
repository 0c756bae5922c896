/*
 * Shows the free-text notes of a history entry and lets the user edit and save them. addCard
 * inflates the card and wires its listeners. Tapping the empty placeholder swaps it for the edit
 * field and focuses it. Focus changes show or hide the done button and the keyboard. The done
 * button writes the text into the entry and persists it synchronously. fillCard must run before
 * done is pressed, because the done handler uses the entry stored there.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;

public class HistoryCardNotes implements iHistoryCard {

	private static final String TAG = HistoryCardNotes.class.getSimpleName();

	/**
	 * Entry stored by fillCard; the done handler mutates and persists this object, and it is null
	 * until fillCard runs.
	 */
	private HistoryEntryData historyEntryData;
	private CardView cardView;
	private TextView notesEmptyText;
	private EditText notesEditText;
	private LinearLayout doneButton;
	
	@Override
	public void addCard(final Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout cardList) {

		// Get the card layout from resources
		cardView = (CardView) inflater.inflate(R.layout.card_history_notes, cardList, false);
		ImageView cardIcon = (ImageView) cardView.findViewById(R.id.icon);
		cardIcon.setImageResource(R.drawable.ic_refresh_black_8dp);

		// Add the card specific UI elements
		TextView header = (TextView) cardView.findViewById(R.id.header);
		header.setText(R.string.card_header_notes);
		
		notesEmptyText = (TextView) cardView.findViewById(R.id.notes_empty);
		notesEditText = (EditText) cardView.findViewById(R.id.notes);
		doneButton = (LinearLayout) cardView.findViewById(R.id.notes_done_button);
		
		// The placeholder shows while there are no notes; tapping it starts the first edit.
		notesEmptyText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPersonalNotes(activity, true);
			}
			
		});
		
		// Tapping the already visible field passes false, which editPersonalNotes ignores; the
		// keyboard is then handled by the focus listener.
		notesEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editPersonalNotes(activity, false);
			}
			
		});
		
		notesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, final boolean hasFocus) {
				doneButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				// The keyboard call is posted, so it runs after the current focus change has been
				// handled.
				notesEditText.post(() -> {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						if (hasFocus) {
							imm.showSoftInput(notesEditText, InputMethodManager.SHOW_IMPLICIT);
						}
						else {
							// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with
							// SHOW_FORCED.
							imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
			}
			
		});
		
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is hidden and focus is moved off the field before saving; losing
				// focus makes the focus listener hide the keyboard.
				doneButton.setVisibility(View.GONE);
				notesEditText.clearFocus();
				cardView.findViewById(R.id.content_layout).requestFocus();
				historyEntryData.setNotes(notesEditText.getText().toString());
				// setNotes runs first so the saved entry holds the new text; the update runs
				// synchronously on the click thread.
				PersistingManager.getInstance().updateHistoryEntryDataNotesSynchronous(activity, historyEntryData);

				// Log event
				Bundle params = null; // use params to record additional info if required
				// The event records only that the notes were saved; no parameters are attached.
				SportlerApplication.firebaseAnalytics.logEvent("personal_notes_updated", params);
			}
			
		});
		
		// Add the populated card to the card list layout
		cardList.addView(cardView);

		
	}
	
	/**
	 * Only the first edit changes anything: the placeholder is hidden, the field is shown and
	 * focused, and the window asks for the soft input to be visible.
	 */
	private void editPersonalNotes(final Activity activity, final boolean firstTimeEdit) {
		if (firstTimeEdit) {
			notesEmptyText.setVisibility(View.GONE);
			notesEditText.setVisibility(View.VISIBLE);
			notesEditText.requestFocus();
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}
	
	@Override
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatistics) {
		this.historyEntryData = historyEntryData;
		// TextUtils.isEmpty is true for both null and "", so entries without notes keep the
		// placeholder and the field stays hidden.
		if (TextUtils.isEmpty(historyEntryData.getNotes()) == false) {
			notesEditText.setText(historyEntryData.getNotes());
			notesEmptyText.setVisibility(View.GONE);
			notesEditText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Notes are not cleared on reset.
	 */
	@Override
	public void reset() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

}
