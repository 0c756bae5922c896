/*
 * Shows a modal dialog saying that an earlier session is still active and asking whether to
 * continue it, with the session's age written out in words. showActiveSessionDialog builds the
 * message from getAgeString and hands each button press to an ActiveSessionDialogListener, so the
 * caller decides what continuing or cancelling means.
 */
package com.taltanex.sportler.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.taltanex.sportler.R;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.shared.data.HistoryEntryData;

import java.util.concurrent.TimeUnit;

public class ActiveSessionDialog {

	private static final String TAG = "ActiveSessionDialog";

    /**
     * The dialog cannot be dismissed by the back key or an outside touch, so the user has to pick
     * one of the two buttons. The age is measured from activeSessionData.getTimestampEnd() to the
     * current time.
     */
    public static void showActiveSessionDialog(final HistoryEntryData activeSessionData, final TabActivity tabActivity, final ActiveSessionDialogListener listener) {
		// show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(tabActivity)
				.setCancelable(false)
				.setTitle(R.string.active_session_exists_dialog_title);

		StringBuilder messageBuilder = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator");
		String recordingDuration = ActiveSessionDialog.getAgeString(activeSessionData.getTimestampEnd(), tabActivity);
		builder.setMessage(messageBuilder
				.append(tabActivity.getString(R.string.active_session_exists_dialog_the_session_is) + " " + recordingDuration + " " + tabActivity.getString(R.string.active_session_exists_dialog_old) + lineSeparator)
				.append(lineSeparator)
				.append(tabActivity.getString(R.string.active_session_exists_dialog_question)));

		// add 'continue' button
		builder.setPositiveButton(R.string.active_session_exists_dialog_choice_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				listener.onPositiveClick();

				// The listener runs before the dismiss, so if it finishes tabActivity this check
				// skips dismissing a dialog whose window is going away.
				if (!tabActivity.isFinishing()) {
					dialogInterface.dismiss();
				}
			}
		});

		// add 'cancel' button
		builder.setNegativeButton(R.string.active_session_exists_dialog_choice_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Same order as the continue button: the listener runs first, then the dialog is
				// dismissed only while the activity is not finishing.
				listener.onNegativeClick();

				if (!tabActivity.isFinishing()) {
					dialogInterface.dismiss();
				}
			}
		});

		builder.setCancelable(false);
		builder.show();
	}

    /**
	 * Returns a string representing the age of the given time in a form like 'x hours' or 'x days'
	 * @param timestampEnd The timestamp of the original session.
	 * @param tabActivity The current activity to access resources (strings).
     */
	private static String getAgeString(long timestampEnd, TabActivity tabActivity) {
		long timestampNow = System.currentTimeMillis();
		long sessionAge = timestampNow - timestampEnd;

		// Each value is the whole age truncated to that unit, so an age of 1 day 3 hours 10
		// minutes gives 1, 27 and 1630. When a larger unit is shown, the smaller one is derived
		// again below from the remainder.
		int sessionAgeDays = (int) Math.floor(TimeUnit.MILLISECONDS.toDays(sessionAge));
		int sessionAgeHours = (int) Math.floor(TimeUnit.MILLISECONDS.toHours(sessionAge));
		int sessionAgeMinutes = (int) Math.floor(TimeUnit.MILLISECONDS.toMinutes(sessionAge));

		String day = tabActivity.getString(R.string.active_session_exists_dialog_day);
		String days = tabActivity.getString(R.string.active_session_exists_dialog_days);
		String hour = tabActivity.getString(R.string.active_session_exists_dialog_hour);
		String hours = tabActivity.getString(R.string.active_session_exists_dialog_hours);
		String minute = tabActivity.getString(R.string.active_session_exists_dialog_minute);
		String minutes = tabActivity.getString(R.string.active_session_exists_dialog_minutes);

		StringBuilder ageString = new StringBuilder();
		// if days ..
		if (sessionAgeDays > 0) {
			// days
			int totalDays = sessionAgeDays;
			// At most two units are shown. Hours are added only for ages of one or two days with a
			// non-zero remainder, so 1 day 3 hours reads as days and hours, while 4 days 3 hours
			// shows only the days.
			sessionAgeHours = (int) Math.floor(TimeUnit.MILLISECONDS.toHours(sessionAge - totalDays * 24 * 60 * 60 * 1000));
			ageString.append(totalDays + " " + (totalDays != 1 ? days : day));

			// hours
			if (totalDays <= 2 && sessionAgeHours > 0) {
				int totalHours = sessionAgeHours;
				ageString.append(" " + tabActivity.getString(R.string.active_session_exists_dialog_and) + " ");
				ageString.append(totalHours + " " + (totalHours != 1 ? hours : hour));
			}
		}
		// .. or if hours
		else if (sessionAgeHours > 0) {
			// hours
			int totalHours = sessionAgeHours;
			// Reached for ages under a day. Minutes are added only up to 5 hours, so 3 hours 20
			// minutes shows both units but 7 hours 20 minutes shows only hours.
			sessionAgeMinutes = (int) Math.floor(TimeUnit.MILLISECONDS.toMinutes(sessionAge - totalHours * 60 * 60 * 1000));
			ageString.append(totalHours + " " + (totalHours != 1 ? hours : hour));

			// min
			if (totalHours <= 5 && sessionAgeMinutes > 0) {
				int totalMinutes = sessionAgeMinutes;
				ageString.append(" " + tabActivity.getString(R.string.active_session_exists_dialog_and) + " ");
				ageString.append(totalMinutes + " " + (totalMinutes != 1 ? minutes : minute));
			}
		} else {
			// Under one hour only minutes are shown, so an age below a minute reads as 0 with the
			// plural word.
			int totalMinutes = sessionAgeMinutes;
			ageString.append(totalMinutes + " " + (totalMinutes != 1 ? minutes : minute));
		}

		return ageString.toString();
	}


    /**
     * Callbacks for the two dialog buttons; each one is invoked on the click, before the dialog is
     * dismissed.
     */
    public interface ActiveSessionDialogListener {
    	void onPositiveClick();
    	void onNegativeClick();
	}
}
