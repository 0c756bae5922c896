/*
 * Exposes a Cursor to a RecyclerView: each position is a cursor row, item ids come from the
 * cursor's "_id" column, and subclasses bind rows through the three-argument onBindViewHolder
 * after the cursor has been moved to that row. mDataValid records whether a cursor is present.
 * swapCursor replaces the cursor and returns the old one, while changeCursor also closes it.
 */
package com.taltanex.sportler.view.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH> {
	
	private static final String TAG = CursorRecyclerAdapter.class.getSimpleName();

	protected boolean mDataValid;
	protected Cursor mCursor;
	protected int mRowIDColumn;

	public CursorRecyclerAdapter(Cursor c) {
		init(c);
	}

	private void init(Cursor c) {
		boolean cursorPresent = c != null;
		mCursor = c;
		mDataValid = cursorPresent;
		// The cursor must have an "_id" column, otherwise getColumnIndexOrThrow throws. Stable ids
		// make RecyclerView use getItemId.
		mRowIDColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
		setHasStableIds(true);
	}

	@Override
	public final void onBindViewHolder(VH holder, int position) {
		if (!mDataValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}
		// The cursor is positioned before delegating, so subclasses read the current row straight
		// from the cursor.
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		onBindViewHolder(holder, position, mCursor);
	}

	public abstract void onBindViewHolder(VH holder, int position, Cursor cursor);

	public Cursor getCursor() {
		return mCursor;
	}

	@Override
	public int getItemCount() {
		// A missing, invalid or closed cursor counts as zero rows. An IllegalStateException from
		// getCount is logged and also yields zero.
		if (mDataValid && mCursor != null && mCursor.isClosed() == false) {
			try {
				return mCursor.getCount();
			} catch (IllegalStateException ex) {
				FirebaseCrashlytics.getInstance().recordException(ex);
				Log.e(TAG, ex.toString(), ex);
			}
		}

		return 0;
	}

	@Override
	public long getItemId(int position) {
		if (hasStableIds() && mDataValid && mCursor != null
				&& mCursor.moveToPosition(position)) {
			return mCursor.getLong(mRowIDColumn);
		}
		// -1 is returned when there is no usable cursor or the row cannot be reached.
		return -1;
	}

	public void changeCursor(Cursor cursor) {
		Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor == mCursor) {
			// Returning null for the same cursor keeps changeCursor from closing the cursor still
			// in use.
			return null;
		}
		Cursor oldCursor = mCursor;
		mCursor = newCursor;
		if (newCursor != null) {
			mRowIDColumn = newCursor.getColumnIndexOrThrow("_id");
			mDataValid = true;
			// notify the observers about the new cursor
			notifyDataSetChanged();
		} else {
			// Removal is announced for all rows of the old cursor, starting at position 0.
			mRowIDColumn = -1;
			mDataValid = false;
			// notify the observers about the lack of a data set
			notifyItemRangeRemoved(0, oldCursor.getCount());
		}
		return oldCursor;
	}

	public CharSequence convertToString(Cursor cursor) {
		return cursor == null ? "" : cursor.toString();
	}
}
