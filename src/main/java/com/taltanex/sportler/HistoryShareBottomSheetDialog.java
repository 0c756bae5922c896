/*
 * Lets the user pick or take a photo after a workout, overlay workout statistics on it, and share
 * the combined picture as a PNG from a bottom sheet. setupDialog loads the summary from the
 * hosting HistoryActivity and immediately starts photo selection through initSelectPhoto, which
 * asks for storage permission first if needed. The chosen image comes back in onActivityResult and
 * is loaded by Picasso. On success, showWatermark fills the speed, distance, location and map-path
 * overlays, and the share button then switches from "select" to "share". Sharing captures
 * shareParent into a bitmap and saves it in SharePictureTask, then launches a send chooser. The
 * share button's progress bar is driven by the shared shouldAnimateShareButtonProgress flag, which
 * disableShareButton/enableShareButton and onStop turn on and off.
 */
package com.taltanex.sportler;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.Geotools;
import com.taltanex.sportler.tooling.ImageTools;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.SummaryMapPathView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class HistoryShareBottomSheetDialog extends BottomSheetDialogFragment {
    private static final String TAG = "HistoryShareBottomSheetDialog";
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 111;
    private static final int TAKE_PHOTO_REQUEST_CODE = 10;

    /**
     * Root view inflated in setupDialog; every later findViewById for the picture and the overlays
     * goes through it.
     */
    private View contentView;
    /**
     * Behavior of the sheet's parent; it is cast to BottomSheetBehavior only after the instanceof
     * check in setupDialog.
     */
    private CoordinatorLayout.Behavior bottomSheetBehavior;
    /**
     * Set only in the dialog's onShow listener; the Picasso success callback expands the sheet
     * through it, so it must be assigned before an image finishes loading.
     */
    private FrameLayout bottomSheet;
    private Toolbar toolbar;

    private RelativeLayout shareParent;
    private RelativeLayout shareButton;
    private EditText locationText;

    private View shareButtonProgressView;
    private RelativeLayout.LayoutParams shareButtonProgressLayoutParams;
    /**
     * Gate checked on every animator frame; clearing it freezes the progress bar, and
     * enableShareButton also resets the bar's width to zero.
     */
    private boolean shouldAnimateShareButtonProgress;

    /**
     * Fetched once from the hosting activity; stays null when the host is not a HistoryActivity,
     * and then no statistics overlays are shown.
     */
    private LoggingSummaryEntry summaryMessage;
    /**
     * Empty MediaStore row created in takePhoto as the camera's output target; deletePictureRow
     * removes it when the result is a gallery pick or the chooser is cancelled.
     */
    private Uri mPictureUri;
    /**
     * Becomes true only after an image has loaded successfully; from then on the share button
     * shares the picture instead of reopening photo selection.
     */
    private boolean isImageTaken;

    public HistoryShareBottomSheetDialog() {
        super();

        shouldAnimateShareButtonProgress = false;
        isImageTaken = false;
    }

    /**
     * Takes no arguments; the summary data is pulled from the activity later rather than passed
     * in.
     */
    public static HistoryShareBottomSheetDialog newInstance() {
        final HistoryShareBottomSheetDialog fragment = new HistoryShareBottomSheetDialog();

        return fragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Inflated with a null parent because BottomSheetDialog wraps the content in its own sheet
        // container when setContentView is called.
        contentView = View.inflate(getContext(), R.layout.history_share_bottom_sheet, null);
        dialog.setContentView(contentView);

        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.history_share_dialog_header);
        if (getActivity() != null)
            toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.inverseText));

        // The close icon and its dismiss handler are only installed on Lollipop and later; the
        // toolbar itself stays hidden until a photo result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        toolbar.setVisibility(View.GONE);

        shareParent = (RelativeLayout) contentView.findViewById(R.id.shareParent);
        shareButton = (RelativeLayout) contentView.findViewById(R.id.summary_button_share);
        shareButtonProgressView = shareButton.findViewById(R.id.loadingProgress);
        shareButtonProgressLayoutParams = (RelativeLayout.LayoutParams) shareButtonProgressView.getLayoutParams();

        // Reading the parent's layout params only works after dialog.setContentView, which placed
        // contentView inside the sheet's CoordinatorLayout child.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        bottomSheetBehavior = params.getBehavior();
        if (bottomSheetBehavior != null && bottomSheetBehavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) bottomSheetBehavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);

            // Peek height follows the laid-out content height
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on its first call so the peek height is set just once from the
                    // initial layout; later size changes are handled in the Picasso success
                    // callback.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ((BottomSheetBehavior) bottomSheetBehavior).setPeekHeight(contentView.getMeasuredHeight());
                }
            });
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
                final FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(R.id.design_bottom_sheet);
                HistoryShareBottomSheetDialog.this.bottomSheet = bottomSheet;

                // Restarts the progress animation once the sheet is shown, when the button has a
                // measured width; an earlier call made before layout animates from 0 to a width of
                // 0.
                animateShareButtonProgress();
            }
        });

        // Must run before any image loads, because showWatermark reads summaryMessage.
        fetchSummaryData();

        shareButton.setSelected(true);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initSelectPhoto();
            }
        });

        // Photo selection starts as soon as the dialog is set up, without waiting for a tap; the
        // button's listener repeats the same flow.
        initSelectPhoto();
    }

    @Override
    public void onStop() {
        // Stops further progress-bar updates while the fragment is not visible; an animator that
        // is already running finishes its 1500 ms without changing the width.
        shouldAnimateShareButtonProgress = false;

        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private final BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Dragging the sheet fully down hides it, and the fragment is then dismissed.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                }
            };


    private void fetchSummaryData() {
        Activity activity = getActivity();
        if (activity != null) {
            // The null check keeps an already fetched summary across repeated setupDialog calls.
            if (summaryMessage == null && (activity instanceof HistoryActivity)) {
                summaryMessage = ((HistoryActivity) activity).fetchLoggingSummaryEntry();
            }
        }
    }

    /**
     * Disables the button and starts the progress bar; each branch below later re-enables it,
     * either directly, after sharing, or after the image loads.
     */
    private void initSelectPhoto() {
        disableShareButton();

        shouldAnimateShareButtonProgress = true;
        animateShareButtonProgress();

        if (isImageTaken) {
            sharePicture();
        } else {
            // The flag is true when WRITE_EXTERNAL_STORAGE is not yet granted, despite its name.
            final boolean writeExternalStoragePermission =
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED;
            if (writeExternalStoragePermission) {
                // The button is re-enabled right away because the flow now waits on
                // onRequestPermissionsResult, which calls takePhoto only if the permission is
                // granted; on denial the sheet stays open with a plain button.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_STORAGE_PERMISSION_REQUEST_CODE);

                enableShareButton();
            } else {
                takePhoto();
            }
        }
    }

    private void takePhoto() {
        // Guards getActivity(), which is null once the fragment is detached.
        if (isAdded()) {
            // Reserves a MediaStore row in advance so the camera app has a content URI to write
            // its full-size image to.
            mPictureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
            pickPhotoIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            // The gallery pick intent is the chooser's main target, and the camera intent is added
            // as an extra initial option, so one dialog offers both sources; the result returns to
            // this fragment under TAKE_PHOTO_REQUEST_CODE.
            Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
            chooserIntent.putExtra("android.intent.extra.INTENT", pickPhotoIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.history_share_select_photo_intent_text));
            Intent[] intentArray = {takePictureIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, TAKE_PHOTO_REQUEST_CODE);
        }
    }

    /**
     * Removes the row reserved for camera output and clears the URI, so a second call does
     * nothing.
     */
    private void deletePictureRow() {
        if (mPictureUri != null && getActivity() != null) {
            getActivity().getContentResolver().delete(mPictureUri, null, null);
            mPictureUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void hideKeyboard(View view) {
        if (isAdded()) {
            // Uses the given view's window token, so the view must still be attached for the
            // keyboard to close.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void sharePicture() {
        // If the location field holds focus, moving it to shareParent fires that field's focus
        // listener, which hides the keyboard before the view is captured.
        shareParent.requestFocus();

        new SharePictureTask().execute();
    }

    private void disableShareButton() {
        shareButton.setClickable(false);
        shareButton.setSelected(false);
    }

    private void enableShareButton() {
        shouldAnimateShareButtonProgress = false;
        setShareButtonProgressViewWidth(0);

        shareButton.setClickable(true);
        shareButton.setSelected(true);
    }

    /**
     * Runs a single pass that widens the progress view from 0 to the button's measured width over
     * 1500 ms; it does not repeat.
     */
    private void animateShareButtonProgress() {
        setShareButtonProgressViewWidth(0);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, shareButton.getMeasuredWidth());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (shouldAnimateShareButtonProgress) {
                    int value = (int) valueAnimator.getAnimatedValue();
                    setShareButtonProgressViewWidth(value);
                }
            }
        });

        int duration = 1500;
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * The same LayoutParams object is changed and reassigned, because setLayoutParams is what
     * triggers a new layout with the new width.
     */
    private void setShareButtonProgressViewWidth(int width) {
        shareButtonProgressLayoutParams.width = width;
        shareButtonProgressView.setLayoutParams(shareButtonProgressLayoutParams);
    }

    /**
     * Writes the bitmap as a full-quality PNG to shared pictures and returns a content URI that
     * other apps can read, or null if the fragment is detached.
     */
    private Uri saveSharePicture(Bitmap bitmap) throws IOException {
        Activity activity = getActivity();
        if (activity == null)
            return null;

        Uri uri;
        OutputStream outputStream;
        // From Android Q the file goes through MediaStore into Pictures/Sportler; older versions
        // write a file directly and expose it through FileProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The name has minute resolution, so saves within the same minute produce the same
            // base name.
            String timeStamp = new SimpleDateFormat("yyyyMMddhhmm").format(new Date());
            String fileName = timeStamp + ".png";
            ContentResolver contentResolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Sportler");
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = contentResolver.openOutputStream(uri);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                // Fails with an exception when the resolver returned no stream; the bitmap has
                // already tried to write to it at that point.
                Objects.requireNonNull(outputStream);
                outputStream.flush();
            } finally {
                if (outputStream != null)
                    outputStream.close();
            }

            return uri;
        }
        else {
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.app_name) + "/");
            if (!path.exists())
                path.mkdirs();

            String timeStamp = new SimpleDateFormat("yyyyMMddhhmm").format(new Date());
            File file = new File(path, timeStamp + ".png");
            // An earlier picture with the same name is kept; a numbered name is used instead.
            int suffix = 1;
            // For example, if <stamp>.png and <stamp>_1.png already exist, the loop settles on
            // <stamp>_2.png.
            while (file.exists()) {
                file = new File(path, timeStamp + "_" + suffix++ + ".png");
            }

            outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            // The authority string must match a FileProvider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.taltanex.sportler.provider", file);
        }
    }

    private void sendSharePictureIntent(Uri fileLocation) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI without holding storage permission itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {null});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.share_email_subject));
        String newLine = System.getProperty("line.separator");
        // The body is two blank lines, the greeting, a line break and the signed-in user's first
        // name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, newLine + newLine + this.getResources().getString(R.string.share_email_message_greeting) + newLine + FirebaseUserTools.getFirebaseUserFirstName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileLocation);
        if (isAdded()) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.summary_share_intent_text)));
        }

        // The share event is logged even when the fragment was detached and no chooser was
        // started.
        Bundle params = new Bundle();
        String shareComplete = "share_button";
        params.putString(FirebaseAnalytics.Param.METHOD, shareComplete);
        String sourceId = "summary";
        params.putString(FirebaseAnalytics.Param.SOURCE, sourceId);
        SportlerApplication.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    private void buildToolbarMenu() {
        // Cleared first because each successful photo result rebuilds the menu, and inflating
        // again would duplicate its items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_summary);

        int barPadding = getResources().getDimensionPixelSize(R.dimen.summary_toolbar_action_padding);
        toolbar.setPadding(0, 0, barPadding, 0);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_new_picture:
                        // Reopens the photo chooser for a new picture; its result passes through
                        // onActivityResult again.
                        takePhoto();
                        return true;

                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        Uri imageUri = null;

        // Only a successful result reveals the toolbar and the share area, which stay hidden while
        // the first photo is being chosen.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            toolbar.setVisibility(View.VISIBLE);
            shareParent.setVisibility(View.VISIBLE);

            // A data URI means the image was picked from the gallery, so the reserved camera row
            // is unused and is deleted unless it is that same URI.
            if (imageIntent != null && imageIntent.getData() != null) {
                imageUri = imageIntent.getData();
                if (!imageUri.equals(mPictureUri))
                    deletePictureRow();
            }
            else {
                // With no data the camera wrote to the reserved row, so that URI is the image.
                imageUri = mPictureUri;
            }

            showImage(imageUri);

            buildToolbarMenu();
        }
        else if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            deletePictureRow();
            dismiss();
        }

        // Other request codes and result codes fall through to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, imageIntent);
    }

    private void showImage(final Uri photoUri) {
        // The rotation read from the image is applied by Picasso so the photo shows upright.
        int degreesToRotate = ImageTools.findImageRotation(getContext(), photoUri);
        final ImageView pictureImageView = (ImageView) contentView.findViewById(R.id.picture);
        Picasso.with(getActivity())
                .load(photoUri)
                .rotate(degreesToRotate)
                .placeholder(R.drawable.ic_photo_landscape_black)
                .error(R.drawable.ic_photo_landscape_alert_black)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit()
                .centerCrop()
                .into(pictureImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                isImageTaken = true;

                                showWatermark();

                                enableShareButton();

                                // Expands the sheet and then resets the peek height to the new
                                // content height, which now includes the photo and overlays.
                                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);

                                ((BottomSheetBehavior) bottomSheetBehavior).setPeekHeight(contentView.getMeasuredHeight());
                            }

                            @Override
                            public void onError() {
                                // On a load failure the button is re-enabled, but isImageTaken
                                // stays false, so the next tap restarts photo selection.
                                enableShareButton();
                            }
                        }
                );
    }

    private void showWatermark() {
        // Each overlay is filled from the summary's statistics; all of them stay hidden when no
        // summary was fetched.
        if (summaryMessage != null) {
            TrackStatisticsMessage statisticsMessage = summaryMessage.getTrackStatisticsMessage();

            showSpeedWatermark(statisticsMessage);
            showDistanceWatermark(statisticsMessage);
            showLocationWatermark(statisticsMessage);
            showMapPathWatermark();
        }
    }

    private void showSpeedWatermark(TrackStatisticsMessage statisticsMessage) {
        TextView speedMaxLabelText = (TextView) contentView.findViewById(R.id.maxSpeedLabelText);
        TextView speedValueText = (TextView) contentView.findViewById(R.id.speedValueText);
        TextView speedUnitText = (TextView) contentView.findViewById(R.id.speedUnitText);

        String speedUnitTypeAbbr = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
        // Converts the stored maximum speed from its recorded unit into the unit configured for
        // display before formatting.
        float speedValue = UnitConverter.convert(statisticsMessage.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, statisticsMessage.getSpeedMax());

        // The overlay is shown only for a real positive value; for example, 12.345 is shown as
        // "12.3", while 0 or NaN leaves the labels hidden. The decimal separator follows the
        // default locale.
        if (!Float.isNaN(speedValue) && speedValue > 0) {
            speedMaxLabelText.setVisibility(View.VISIBLE);

            speedValueText.setVisibility(View.VISIBLE);
            speedValueText.setText(String.format("%.1f", speedValue));

            speedUnitText.setVisibility(View.VISIBLE);
            speedUnitText.setText(speedUnitTypeAbbr);
        }
    }

    private void showDistanceWatermark(TrackStatisticsMessage statisticsMessage) {
        TextView distanceLabelText = (TextView) contentView.findViewById(R.id.distanceLabelText);
        TextView distanceValueText = (TextView) contentView.findViewById(R.id.distanceValueText);
        TextView distanceUnitText = (TextView) contentView.findViewById(R.id.distanceUnitText);

        String distanceUnitTypeAbbr = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);
        // Converts the total distance from its recorded unit to the configured display unit.
        float distanceValue = UnitConverter.convert(statisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance,statisticsMessage.getDistanceTotal());

        // Hidden unless the converted distance is a positive number, so a zero-length track shows
        // no distance label.
        if (!Float.isNaN(distanceValue) && distanceValue > 0) {
            distanceLabelText.setVisibility(View.VISIBLE);

            distanceValueText.setVisibility(View.VISIBLE);
            distanceValueText.setText(String.format("%.1f", distanceValue));

            distanceUnitText.setVisibility(View.VISIBLE);
            distanceUnitText.setText(distanceUnitTypeAbbr);
        }
    }

    private void showLocationWatermark(TrackStatisticsMessage statisticsMessage) {
        locationText = (EditText) contentView.findViewById(R.id.locationText);
        locationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // The Done action moves focus to shareParent and closes the keyboard, so the field
                // does not keep focus while the picture is captured.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    shareParent.requestFocus();
                    hideKeyboard(textView);
                    return true;
                }
                return false;
            }
        });
        locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });
        // Single-line mode makes Enter fire the editor action instead of inserting a newline,
        // while the next two calls let long text wrap visually over two lines.
        locationText.setSingleLine(true);
        locationText.setLines(2);
        locationText.setHorizontallyScrolling(false);

        LatLng position = new LatLng(statisticsMessage.getLatitude(), statisticsMessage.getLongitude());
        // The place name is looked up in the background; the field stays hidden if the lookup
        // yields nothing.
        new LocationTask(position).execute();
    }

    private void showMapPathWatermark() {
        // Called only from showWatermark after its null check on summaryMessage.
        List<LogEntry> logEntries = summaryMessage.getLogEntries();
        List<LatLng> pathPoints = new ArrayList<LatLng>();

        // Every log entry becomes one path point, in the order the entries are stored.
        for (LogEntry logEntry : logEntries) {
            pathPoints.add(new LatLng(logEntry.getLatitude(), logEntry.getLongitude()));
        }

        SummaryMapPathView mapPathView = (SummaryMapPathView) contentView.findViewById(R.id.mapPathView);
        mapPathView.drawPath(pathPoints);
    }

    /**
     * Captures the share area on the UI thread, writes it to storage on a background thread, and
     * shares the result back on the UI thread.
     */
    private class SharePictureTask extends AsyncTask<Void, Void, Uri> {
        private Bitmap bitmap;

        protected void onPreExecute() {
            try {
                // The drawing cache renders shareParent with the photo and every visible overlay;
                // copying it with createBitmap keeps the capture independent of the cache, which
                // is turned off in onPostExecute.
                shareParent.setDrawingCacheEnabled(true);
                bitmap = Bitmap.createBitmap(shareParent.getDrawingCache());
            }
            catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                Toast.makeText(getActivity(), getString(R.string.summary_share_picture_error), Toast.LENGTH_SHORT).show();
            }
        }

        protected Uri doInBackground(Void... nothing) {
            if (bitmap != null) {
                try {
                    // saveSharePicture runs off the UI thread here because PNG compression and
                    // file I/O can be slow.
                    Uri photoLocationUri = saveSharePicture(bitmap);
                    return photoLocationUri;
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                    return null;
                }
            }
            else {
                return null;
            }
        }

        protected void onPostExecute(Uri photoLocationUri) {
            shareParent.setDrawingCacheEnabled(false);

            if (photoLocationUri != null) {
                sendSharePictureIntent(photoLocationUri);
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.summary_share_picture_error), Toast.LENGTH_SHORT).show();
            }

            // Always re-enables the button, whether sharing started or failed, ending the progress
            // shown since initSelectPhoto.
            enableShareButton();
        }
    }

    /**
     * Turns a latitude/longitude into a readable place name off the UI thread and puts it in the
     * location field.
     */
    private class LocationTask extends AsyncTask<Void, Void, String> {
        private final LatLng position;

        private LocationTask(LatLng position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... unused) {
            String location = null;

            // getActivity() is read from the background thread, and the lookup is skipped if the
            // fragment has already been detached.
            if (getActivity() != null)
                location = Geotools.getLocationString(getActivity(), position.latitude, position.longitude);

            return location;
        }

        @Override
        protected void onPostExecute(String location) {
            // The locationText check guards against the field not having been looked up yet, and a
            // null lookup result leaves the field hidden.
            if (location != null && locationText != null) {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(location);
            }
        }
    }

}
