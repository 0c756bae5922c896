/*
 * Shows a bottom sheet that summarizes a recorded track and lets the user share it as a picture.
 * setupDialog inflates the layout, hooks the sheet's hide callback and peek height, then starts
 * FetchSummaryDataTask. That task gets the summary from the hosting activity off the UI thread,
 * then fills the speed, distance, altitude, vertical and misc panels and wires the share button.
 * Until a picture has loaded, a tap on share opens a photo chooser, after a storage permission
 * check. onActivityResult then shows the photo with speed, distance, place-name and map-path
 * watermarks, and later taps render that view to a PNG and send it through a share chooser.
 */
package com.taltanex.sportler;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.tooling.Geotools;
import com.taltanex.sportler.tooling.ImageTools;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.SummaryMapPathView;
import com.taltanex.sportler.view.utils.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummaryBottomSheetDialog extends BottomSheetDialogFragment  {

    private static final String TAG = SummaryBottomSheetDialog.class.getSimpleName();
    /**
     * Request code sent with the photo chooser; onActivityResult acts only on results that carry
     * this code.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 10;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult handles only this
     * code and passes every other code to super.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 111;
    /**
     * Gates the progress animator's updates. enableShareButton and onStop clear it, which freezes
     * a running animation's effect without cancelling the animator itself.
     */
    private boolean shouldAnimateShareButtonProgress = false;
    /**
     * Set only when Picasso loads the chosen picture successfully; from then on a tap on share
     * renders and shares instead of asking for a photo.
     */
    private boolean isImageTaken = false;
    /**
     * Set to true in setupDialog and set back to false only in onCancel; read through
     * isDialogShown().
     */
    private boolean isDialogShown = false;

    /**
     * Fetched lazily by fetchSummaryData and not fetched again once non-null. Every setup and
     * watermark method dereferences it, so they may run only after a successful fetch.
     */
    private LoggingSummaryEntry summaryMessage;
    private RelativeLayout shareButton;
    private RelativeLayout shareParent;
    private Toolbar toolbar;
    /**
     * Content URI of an empty MediaStore image row, created before the chooser opens. It is passed
     * to the camera as its output, and onActivityResult falls back to it when the result carries
     * no data URI.
     */
    private Uri mPictureUri;
    private EditText locationText;
    private LinearLayout valueParent;
    private View contentView;
    private View shareButtonProgressView;
    /**
     * Params of the progress view inside the share button, kept so that every width change edits
     * and reapplies this one object.
     */
    private RelativeLayout.LayoutParams shareButtonProgressLayoutParams;

    public boolean isDialogShown() {
        return isDialogShown;
    }

    public static SummaryBottomSheetDialog newInstance() {
        return new SummaryBottomSheetDialog();
    }

    public SummaryBottomSheetDialog() {}

    @Override
    public void onStop() {
        shouldAnimateShareButtonProgress = false;
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        isDialogShown = false;
        super.onCancel(dialog);
    }

    /**
     * Dismisses the fragment once the user drags the sheet fully hidden. dismiss() throws
     * IllegalStateException if the fragment's state has already been saved, so that case is
     * reported to Crashlytics instead of crashing the app.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    dismiss();
                }
                catch (IllegalStateException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
    };

    /**
     * Runs on a background thread from FetchSummaryDataTask. The summary's source depends on the
     * host: a TabActivity supplies it through its logger service, and a DetailMapActivity
     * generates it. Any other host, or a null logger service, leaves summaryMessage null. In that
     * case onPostExecute skips the panels and never wires the share button.
     */
    private void fetchSummaryData() {
        FragmentActivity activity = getActivity();
        if (activity != null && summaryMessage == null) {
            if (activity instanceof TabActivity) {
                LoggerService loggerService = ((TabActivity) activity).getLoggerService();
                if (loggerService != null) {
                    summaryMessage = loggerService.fetchLoggingSummaryEntry();
                }
            } else if (activity instanceof DetailMapActivity) {
                summaryMessage = ((DetailMapActivity) activity).generateSummaryEntry();
            }
        }
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Inflates the layout and makes it the dialog's content. Only after setContentView does
        // contentView have a parent, which is the sheet container whose CoordinatorLayout params
        // hold the BottomSheetBehavior read below.
        isDialogShown = true;
        contentView = View.inflate(getContext(), R.layout.summary_bottom_sheet, null);
        dialog.setContentView(contentView);

        toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.summary_dialog_header);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.inverseText));

        // The close icon and its dismiss handler are added only on Lollipop and later; earlier
        // versions get a toolbar with no navigation button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            toolbar.setNavigationOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            }));
        }

        valueParent = contentView.findViewById(R.id.summary_value_parent);
        shareParent = contentView.findViewById(R.id.shareParent);
        shareButton = contentView.findViewById(R.id.summary_button_share);
        // The progress view is a child of the share button. Its width is driven from 0 up to the
        // button's measured width to show that work is in progress.
        shareButtonProgressView = shareButton.findViewById(R.id.loadingProgress);
        shareButtonProgressLayoutParams = (RelativeLayout.LayoutParams) shareButtonProgressView.getLayoutParams();

        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        final CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        // Skipped when the container has no BottomSheetBehavior, in which case neither the hide
        // callback nor the peek height is applied.
        if( behavior != null && behavior instanceof BottomSheetBehavior ) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);

            // Once laid out, let the sheet peek at the full content height
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener before setting the peek height means the height is
                    // taken once, from the first layout pass, and not again on later relayouts.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ((BottomSheetBehavior) behavior).setPeekHeight(contentView.getMeasuredHeight());
                }
            });
        }
        // The summary is fetched in the background; the panels and the share button are set up in
        // the task's onPostExecute on the UI thread.
        new FetchSummaryDataTask().execute();
    }

    /**
     * Offers the gallery picker as the chooser's main intent and the camera as an extra initial
     * option, both under TAKE_PHOTO_REQUEST_CODE. The camera writes into the MediaStore row
     * created first. Does nothing when the fragment is not added, because getActivity() would then
     * be null.
     */
    private void takePhoto() {
        if (isAdded()) {
            mPictureUri = getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.summary_select_photo_intent_text));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
            startActivityForResult(chooserIntent, TAKE_PHOTO_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,  @NonNull int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE: {
                // grantResults is empty when the request is interrupted. Only a grant opens the
                // photo chooser. On any other outcome nothing more happens here, and the button
                // stays enabled as it was left when the request was made.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Closes the soft keyboard for the window that holds view. Skipped when the fragment is
     * detached, because the activity is needed to reach InputMethodManager.
     */
    public void hideKeyboard(View view) {
        if (isAdded()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void sharePicture() {
        // Moving focus to shareParent takes it off locationText. Its focus listener then hides the
        // keyboard before the view is captured in SharePictureTask.onPreExecute.
        shareParent.requestFocus();
        new SharePictureTask().execute();
    }

    /**
     * Turns the button off while a photo pick or share is in progress, so repeated taps can't
     * start a second one.
     */
    private void disableShareButton() {
        shareButton.setClickable(false);
        shareButton.setSelected(false);
    }

    private void enableShareButton() {
        // Clearing the flag first stops any running animator from writing widths after the bar is
        // reset to 0 here.
        shouldAnimateShareButtonProgress = false;
        setShareButtonProgressViewWidth(0);
        shareButton.setClickable(true);
        shareButton.setSelected(true);
    }

    private void animateShareButtonProgress() {
        setShareButtonProgressViewWidth(0);

        // Animates from 0 to the button's current measured width over 1500 ms. For example, a 300
        // px button ends with a 300 px bar. The animator is never cancelled; updates stop taking
        // effect only when the flag is cleared.
        ValueAnimator progressAnimator = ValueAnimator.ofInt(0, shareButton.getMeasuredWidth());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if( shouldAnimateShareButtonProgress ) {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    setShareButtonProgressViewWidth(value);
                }
            }
        });
        progressAnimator.setDuration(1500);
        progressAnimator.start();
    }

    private void setShareButtonProgressViewWidth(int value) {
        // Reapplying the params is what asks the view to lay itself out again at the new width.
        shareButtonProgressLayoutParams.width = value;
        shareButtonProgressView.setLayoutParams(shareButtonProgressLayoutParams);
    }

    private Uri saveSharePicture(Bitmap inBitmap) throws IOException {
        // Called from SharePictureTask.doInBackground, so the file I/O stays off the UI thread.
        // Files go under the public Pictures directory, in a folder named after the app_name
        // string.
        String appPathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.app_name) + "/";
        File pictureDirectory = new File(appPathName);
        // The result of mkdirs is not checked. If the folder can't be made, FileOutputStream
        // throws below and the IOException reaches the task's catch block.
        if (!pictureDirectory.exists()) {
            pictureDirectory.mkdirs();
        }

        // Millisecond resolution with "HH" as a 24-hour field, so each share gets its own name; a
        // file that already has the same name is deleted and replaced.
        String currentDateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        File pictureFile = new File(appPathName, currentDateTime + ".png");
        if (pictureFile.exists()) {
            pictureFile.delete();
            pictureFile = new File(appPathName, currentDateTime + ".png");
        }

        // The stream is closed in finally, so the file handle is released even when compress
        // throws. PNG is lossless, so the quality argument of 100 has no effect on the output.
        OutputStream fileOutStream = new FileOutputStream(pictureFile);
        try {
            inBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
        } finally {
            fileOutStream.close();
        }

        FragmentActivity activity = getActivity();
        // When the fragment has been detached by now, the PNG is already written but null is
        // returned, and no share intent is sent.
        if( activity == null ) {
            return null;
        }
        // FileProvider only hands out a URI when this authority matches a provider declared for
        // the app, and the file lies within one of that provider's configured paths.
        Uri fileLocation = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.taltanex.sportler.provider", pictureFile);
        return fileLocation;
    }

    private void sendSharePictureIntent(Uri fileLocation) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // FLAG_GRANT_READ_URI_PERMISSION gives whichever app the user picks temporary read access
        // to the FileProvider URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(fileLocation, "image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileLocation);
        // The chooser starts only while the fragment is attached, but the analytics event below is
        // logged either way.
        if (isAdded()) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.summary_share_intent_text)));
        }

        Bundle params = new Bundle();
        params.putString("method", "share_button");
        params.putString("source", "history");
        SportlerApplication.firebaseAnalytics.logEvent("share", params);
    }

    private void buildToolbarMenu() {
        // Clearing the menu first means each new photo result rebuilds one copy of the summary
        // menu instead of adding its items again.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_summary);

        int actionPadding = getResources().getDimensionPixelSize(R.dimen.summary_toolbar_action_padding);
        toolbar.setPadding(0, 0, actionPadding, 0);

        // Only action_new_picture is handled. It runs takePhoto() directly, without the permission
        // check that the share button's first tap makes.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_new_picture: {
                        takePhoto();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the value panels are swapped for the share panel. A gallery pick returns its
        // URI in data. A camera capture may return no data URI, in which case the MediaStore row
        // in mPictureUri holds the image.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = mPictureUri;

            valueParent.setVisibility(View.GONE);
            shareParent.setVisibility(View.VISIBLE);

            if (data != null && data.getData() != null) {
                Uri tempUri = data.getData();
                selectedImageUri = tempUri;
            }
            showImage(selectedImageUri);
            buildToolbarMenu();
        } else if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            enableShareButton();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showImage(Uri imageUri) {
        ImageView pictureImage = contentView.findViewById(R.id.picture);

        // The rotation angle comes from ImageTools for this URI and is applied by Picasso before
        // the image is fitted.
        int angleToRotate = ImageTools.findImageRotation(getContext(), imageUri);

        // NO_CACHE and NO_STORE make Picasso skip its memory cache on both read and write. fit()
        // waits for the ImageView's size, and centerCrop then fills it. onSuccess marks the
        // picture as taken and draws the watermarks. onError only turns the button back on, so the
        // next share tap asks for a photo again.
        Picasso.with(getActivity())
                .load(imageUri)
                .rotate(angleToRotate)
                .placeholder(R.drawable.ic_photo_landscape_black)
                .error(R.drawable.ic_photo_landscape_alert_black)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit()
                .centerCrop()
                .into(pictureImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        isImageTaken = true;
                        showWatermark();
                        enableShareButton();
                    }
                    @Override
                    public void onError() {
                        enableShareButton();
                    }
                });
    }

    private void showWatermark() {
        // Assumes summaryMessage and its statistics are non-null. This holds whenever a picture
        // was reached through the share button, which is wired only after that check.
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();
        showSpeedWatermark(trackStatisticsMessage);
        showDistanceWatermark(trackStatisticsMessage);
        showLocationWatermark(trackStatisticsMessage);
        showMapPathWatermark();
    }

    /**
     * Shows the maximum speed, converted to the display unit, in the views named avg. For example,
     * 12.345 shows as "12.3" with a one-decimal format that follows the default locale. A NaN or
     * non-positive value leaves all three views as the layout defines them.
     */
    private void showSpeedWatermark(TrackStatisticsMessage trackStatisticsMessage) {
        TextView maxLabel = contentView.findViewById(R.id.maxSpeedLabelText);
        TextView avgValueText = contentView.findViewById(R.id.speedValueText);
        TextView avgUnitText = contentView.findViewById(R.id.speedUnitText);

        String speedUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
        float speedMax = UnitConverter.convert(trackStatisticsMessage.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, trackStatisticsMessage.getSpeedMax());

        if (!Float.isNaN(speedMax) && speedMax > 0f) {
            maxLabel.setVisibility(View.VISIBLE);
            avgValueText.setVisibility(View.VISIBLE);
            avgValueText.setText(String.format("%.1f", speedMax));
            avgUnitText.setVisibility(View.VISIBLE);
            avgUnitText.setText(speedUnitName);
        }
    }

    /**
     * Same pattern as the speed watermark for total distance. For example, a converted 5.06 shows
     * as "5.1"; NaN or zero leaves the views untouched.
     */
    private void showDistanceWatermark(TrackStatisticsMessage trackStatisticsMessage) {
        TextView distanceLabel = contentView.findViewById(R.id.distanceLabelText);
        TextView distanceValueText =  contentView.findViewById(R.id.distanceValueText);
        TextView distanceUnitText =  contentView.findViewById(R.id.distanceUnitText);

        String distanceUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);
        float distance = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, trackStatisticsMessage.getDistanceTotal());

        if (!Float.isNaN(distance) && distance > 0f) {
            distanceLabel.setVisibility(View.VISIBLE);
            distanceValueText.setVisibility(View.VISIBLE);
            distanceValueText.setText(String.format("%.1f", distance));
            distanceUnitText.setVisibility(View.VISIBLE);
            distanceUnitText.setText(distanceUnitName);
        }
    }

    private void showLocationWatermark(TrackStatisticsMessage trackStatisticsMessage) {
        locationText = contentView.findViewById(R.id.locationText);
        // Pressing Done on the keyboard moves focus to shareParent and closes the keyboard.
        // Returning true consumes the action, so the default Done handling does not also run.
        locationText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    shareParent.requestFocus();
                    hideKeyboard(view);
                    return true;
                }
                return false;
            }
        });

        locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        locationText.setSingleLine(true);
        locationText.setLines(2);
        locationText.setHorizontallyScrolling(false);

        // The place name is resolved in LocationTask from the track's stored latitude and
        // longitude, and fills locationText when the task finishes.
        LatLng position = new LatLng(trackStatisticsMessage.getLatitude(), trackStatisticsMessage.getLongitude());
        new LocationTask(position).execute();
    }

    /**
     * Builds one LatLng per log entry, in list order, so the drawn path follows the order in which
     * points were logged. The list must be non-null here.
     */
    private void showMapPathWatermark() {
        List<LogEntry> logEntries = summaryMessage.getLogEntries();
        List<LatLng> pathPoints = new ArrayList<LatLng>();
        for (LogEntry logEntry : logEntries) {
            LatLng point = new LatLng(logEntry.getLatitude(), logEntry.getLongitude());
            pathPoints.add(point);
        }
        SummaryMapPathView mapPathView = contentView.findViewById(R.id.mapPathView);
        mapPathView.drawPath(pathPoints);
    }

    /**
     * Fills the speed panel's first slot with max speed and its second with average speed, each
     * converted from the track's unit to the display unit. When a value is NaN or not positive,
     * its text and unit keep whatever the layout defines.
     */
    private void setupSpeedValues(View rootView) {
        View speedLayout = rootView.findViewById(R.id.speed_layout);
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();

        TextView maxSpeedHeader =  speedLayout.findViewById(R.id.firstHeader);
        maxSpeedHeader.setText(R.string.value_header_max);
        TextView maxSpeedText =  speedLayout.findViewById(R.id.firstValue);
        TextView maxSpeedUnitText =  speedLayout.findViewById(R.id.firstUnit);

        TextView avgSpeedHeader =  speedLayout.findViewById(R.id.secondHeader);
        avgSpeedHeader.setText(R.string.value_header_average);
        TextView avgSpeedText =  speedLayout.findViewById(R.id.secondValue);
        TextView avgSpeedUnitText =  speedLayout.findViewById(R.id.secondUnit);

        String speedUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);

        // For example, a max of 12.345 in the track's unit converts to the display unit and is
        // printed with one decimal, such as "12.3".
        float speedMax = UnitConverter.convert(trackStatisticsMessage.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, (float) trackStatisticsMessage.getSpeedMax());
        if (!Float.isNaN(speedMax) && speedMax > 0f) {
            maxSpeedText.setText(String.format("%.1f", speedMax));
            maxSpeedUnitText.setVisibility(View.VISIBLE);
            maxSpeedUnitText.setText(speedUnitName);
        }

        float averageSpeed = UnitConverter.convert(trackStatisticsMessage.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, (float) trackStatisticsMessage.getSpeedAvg());
        if (!Float.isNaN(averageSpeed) && averageSpeed > 0 ) {
            avgSpeedText.setText(String.format("%.1f", averageSpeed));
            avgSpeedUnitText.setVisibility(View.VISIBLE);
            avgSpeedUnitText.setText(speedUnitName);
        }
    }

    /**
     * Fills the distance panel with downhill, uphill and total distance in its three slots; the
     * third slot's header and value are made visible here. Each value is converted to the display
     * unit and shown only when it is positive.
     */
    private void setupDistanceValues(View rootView) {
        View distanceLayout = rootView.findViewById(R.id.distance_layout);
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();

        TextView descentTotalHeader =  distanceLayout.findViewById(R.id.firstHeader);
        descentTotalHeader.setText(R.string.value_header_downhill);
        TextView descentTotalText =  distanceLayout.findViewById(R.id.firstValue);
        TextView descentTotalUnitText =  distanceLayout.findViewById(R.id.firstUnit);

        TextView ascentTotalHeader =  distanceLayout.findViewById(R.id.secondHeader);
        ascentTotalHeader.setText(R.string.value_header_uphill);
        TextView ascentTotalText =  distanceLayout.findViewById(R.id.secondValue);
        TextView ascentTotalUnitText =  distanceLayout.findViewById(R.id.secondUnit);

        TextView distanceTotalHeader =  distanceLayout.findViewById(R.id.thirdHeader);
        distanceTotalHeader.setText(R.string.value_header_total);
        distanceTotalHeader.setVisibility(View.VISIBLE);
        TextView distanceTotalText =  distanceLayout.findViewById(R.id.thirdValue);
        distanceTotalText.setVisibility(View.VISIBLE);
        TextView distanceTotalUnitText =  distanceLayout.findViewById(R.id.thirdUnit);

        descentTotalUnitText.setVisibility(View.VISIBLE);
        String distanceUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);

        float descentTotal = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, (float) trackStatisticsMessage.getDistanceDownhillTotal());
        if (descentTotal > 0) {
            descentTotalText.setText(String.format("%.1f", descentTotal));
            descentTotalUnitText.setVisibility(View.VISIBLE);
            descentTotalUnitText.setText(distanceUnitName);
        }

        float ascentTotal = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, (float) trackStatisticsMessage.getDistanceUphillTotal());
        if (ascentTotal > 0) {
            ascentTotalText.setText(String.format("%.1f", ascentTotal));
            ascentTotalUnitText.setVisibility(View.VISIBLE);
            ascentTotalUnitText.setText(distanceUnitName);
        }

        float distanceTotal = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, (float) trackStatisticsMessage.getDistanceTotal());
        if (distanceTotal > 0) {
            distanceTotalText.setText(String.format("%.1f", distanceTotal));
            distanceTotalUnitText.setVisibility(View.VISIBLE);
            distanceTotalUnitText.setText(distanceUnitName);
        }
    }

    /**
     * Fills the altitude panel with max and min altitude. Converted values are cast to int, which
     * truncates toward zero; 1834.9 becomes 1834, shown as "1,834" by %,d in an English locale.
     */
    private void setupAltitudeValues(View rootView) {
        View altitudeLayout = rootView.findViewById(R.id.altitude_layout);
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();

        TextView maxAltitudeHeader =  altitudeLayout.findViewById(R.id.firstHeader);
        maxAltitudeHeader.setText(R.string.value_header_max);
        TextView maxAltitudeText =  altitudeLayout.findViewById(R.id.firstValue);
        TextView maxAltitudeUnitText =  altitudeLayout.findViewById(R.id.firstUnit);

        TextView minAltitudeHeader =  altitudeLayout.findViewById(R.id.secondHeader);
        minAltitudeHeader.setText(R.string.value_header_min);
        TextView minAltitudeText =  altitudeLayout.findViewById(R.id.secondValue);
        TextView minAltitudeUnitText =  altitudeLayout.findViewById(R.id.secondUnit);

        String altitudeUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);

        int maxAltitude = (int) UnitConverter.convert(trackStatisticsMessage.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, trackStatisticsMessage.getAltitudeMax());
        // The raw maximum is skipped when it equals Double.MIN_VALUE. Because maxAltitude must
        // also be positive, altitudes at or below zero leave the slot as the layout defines it.
        if (trackStatisticsMessage.getAltitudeMax() != Double.MIN_VALUE && maxAltitude > 0) {
            maxAltitudeText.setText(String.format("%,d", maxAltitude));
            maxAltitudeUnitText.setVisibility(View.VISIBLE);
            maxAltitudeUnitText.setText(altitudeUnitName);
        }

        int minAltitude = (int) UnitConverter.convert(trackStatisticsMessage.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, trackStatisticsMessage.getAltitudeMin());
        // The raw minimum is skipped when it equals Double.MAX_VALUE, and likewise when the
        // converted value is not positive.
        if (trackStatisticsMessage.getAltitudeMin() != Double.MAX_VALUE && minAltitude > 0) {
            minAltitudeText.setText(String.format("%,d", minAltitude));
            minAltitudeUnitText.setVisibility(View.VISIBLE);
            minAltitudeUnitText.setText(altitudeUnitName);
        }
    }

    /**
     * Fills the vertical panel with descent, ascent and their sum, converted to the vertical
     * display unit. %.0f rounds half up, so 12.5 shows as "13".
     */
    private void setupVerticalValues(View rootView) {
        View verticalLayout = rootView.findViewById(R.id.vertical_layout);
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();
        TextView descentTotalHeader =  verticalLayout.findViewById(R.id.firstHeader);
        descentTotalHeader.setText(R.string.value_header_descent);
        descentTotalHeader.setVisibility(View.VISIBLE);

        TextView ascentTotalHeader = verticalLayout.findViewById(R.id.secondHeader);
        ascentTotalHeader.setText(R.string.value_header_ascent);
        ascentTotalHeader.setVisibility(View.VISIBLE);

        TextView totalTotalHeader = verticalLayout.findViewById(R.id.thirdHeader);
        totalTotalHeader.setText(R.string.value_header_total);
        totalTotalHeader.setVisibility(View.VISIBLE);

        TextView descentTotalText = verticalLayout.findViewById(R.id.firstValue);
        descentTotalText.setVisibility(View.VISIBLE);

        TextView ascentTotalText = verticalLayout.findViewById(R.id.secondValue);
        ascentTotalText.setVisibility(View.VISIBLE);

        TextView totalTotalText = verticalLayout.findViewById(R.id.thirdValue);
        totalTotalText.setVisibility(View.VISIBLE);

        TextView descentTotalUnitText =  verticalLayout.findViewById(R.id.firstUnit);
        TextView ascentTotalUnitText = verticalLayout.findViewById(R.id.secondUnit);
        TextView totalTotalUnitText = verticalLayout.findViewById(R.id.thirdUnit);
        String altitudeUnitName = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedVertical);

        double verticalDownTotal = UnitConverter.convert(trackStatisticsMessage.getVerticalUnitType(), Configuration.unitForDisplayedVertical, trackStatisticsMessage.getVerticalDownTotal());
        if (verticalDownTotal > 0) {
            descentTotalText.setText(String.format("%.0f", verticalDownTotal));
            descentTotalUnitText.setVisibility(View.VISIBLE);
            descentTotalUnitText.setText(altitudeUnitName);
        }

        double verticalUpTotal = UnitConverter.convert(trackStatisticsMessage.getVerticalUnitType(), Configuration.unitForDisplayedVertical, trackStatisticsMessage.getVerticalUpTotal());
        if (verticalUpTotal > 0) {
            ascentTotalText.setText(String.format("%.0f", verticalUpTotal));
            ascentTotalUnitText.setVisibility(View.VISIBLE);
            ascentTotalUnitText.setText(altitudeUnitName);
        }

        // The total is converted from the raw sum; for example, raw 300 down plus 450 up gives 750
        // before conversion.
        double verticalTotal = UnitConverter.convert(trackStatisticsMessage.getVerticalUnitType(), Configuration.unitForDisplayedVertical, trackStatisticsMessage.getVerticalDownTotal() + trackStatisticsMessage.getVerticalUpTotal());
        if (verticalTotal > 0) {
            totalTotalText.setText(String.format("%.0f", verticalTotal));
            totalTotalUnitText.setVisibility(View.VISIBLE);
            totalTotalUnitText.setText(altitudeUnitName);
        }
    }

    /**
     * Fills the misc panel with number of runs, max slope and elapsed time. The slope is shown as
     * stored, without unit conversion: its plain unit view is hidden and the superscript unit view
     * is shown instead.
     */
    private void setupMiscValues(View rootView) {
        View miscLayout = rootView.findViewById(R.id.misc_layout);
        TrackStatisticsMessage trackStatisticsMessage = summaryMessage.getTrackStatisticsMessage();
        List<LogEntry> logEntries =  summaryMessage.getLogEntries();

        TextView runsHeader = miscLayout.findViewById(R.id.firstHeader);
        runsHeader.setText(R.string.value_header_runs);
        TextView runsText = miscLayout.findViewById(R.id.firstValue);
        TextView runsUnitText = miscLayout.findViewById(R.id.firstUnit);
        runsUnitText.setVisibility(View.GONE);

        TextView maxSlopeHeader = miscLayout.findViewById(R.id.secondHeader);
        maxSlopeHeader.setText(R.string.value_header_slope_max);
        TextView maxSlopeText = miscLayout.findViewById(R.id.secondValue);
        TextView maxSlopeUnitText = miscLayout.findViewById(R.id.secondUnit);
        maxSlopeUnitText.setVisibility(View.GONE);
        TextView maxSlopeUnitSuperScriptText = miscLayout.findViewById(R.id.secondUnitSuperScript);

        TextView playTimeHeader = miscLayout.findViewById(R.id.thirdHeader);
        playTimeHeader.setText(R.string.time_header_text);
        TextView playTimeText = miscLayout.findViewById(R.id.thirdValue);

        // A run count of 0 or less leaves the runs value as the layout defines it.
        if (trackStatisticsMessage.getNumberOfRuns() > 0) {
            runsText.setText(String.format("%d", trackStatisticsMessage.getNumberOfRuns()));
        }

        double maxSlopeTotal = trackStatisticsMessage.getSlopeMax();
        if (!Double.isNaN(maxSlopeTotal)) {
            // NaN, non-positive values and an exact Double.MIN_VALUE all leave the slope slot and
            // its superscript as the layout defines them.
            if (maxSlopeTotal > 0 && Double.MIN_VALUE != maxSlopeTotal) {
                maxSlopeText.setText(String.format("%.1f", maxSlopeTotal));
                maxSlopeUnitSuperScriptText.setVisibility(View.VISIBLE);
            }
        }
        // Time is shown only with more than two entries, which already rules out an empty list. It
        // spans the first to the last entry; for example, times 1,000 and 3,601,000 give 3,600,000
        // passed to the formatter.
        if (logEntries != null && !logEntries.isEmpty() && logEntries.size() > 2) {
            long beginningTime = logEntries.get(0).getTime();
            long endTime = logEntries.get(logEntries.size() - 1).getTime();

            playTimeText.setVisibility(View.VISIBLE);
            playTimeHeader.setVisibility(View.VISIBLE);
            playTimeText.setText(getFormatedElapsedTime(endTime - beginningTime));
        }
    }

    private String getFormatedElapsedTime(long mSec) {
        return TimeUtils.formatElapsedTime(mSec);
    }

    /**
     * doInBackground only fetches the summary. Everything that touches views waits for
     * onPostExecute, which runs on the UI thread after the fetch.
     */
    private class FetchSummaryDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... voids) {
            fetchSummaryData();
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
            // The panels are filled and the share button wired only when the summary, its
            // statistics and the inflated view all exist. Otherwise the button keeps no click
            // handler.
            if (summaryMessage != null && summaryMessage.getTrackStatisticsMessage() != null && contentView != null) {
                setupSpeedValues(contentView);
                setupDistanceValues(contentView);
                setupAltitudeValues(contentView);
                setupVerticalValues(contentView);
                setupMiscValues(contentView);

                shareButton.setSelected(true);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap disables the button and starts the progress bar. Whichever path
                        // follows ends in enableShareButton once the photo or share flow finishes,
                        // is cancelled or fails.
                        disableShareButton();
                        shouldAnimateShareButtonProgress = true;
                        animateShareButtonProgress();

                        if (!isImageTaken) {
                            // Storage permission is checked only before the first photo. Without
                            // it the prompt is shown and the button re-enabled at once;
                            // onRequestPermissionsResult opens the chooser if the permission is
                            // granted.
                            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
                                enableShareButton();
                            } else {
                                takePhoto();
                            }
                        } else {
                            sharePicture();
                        }
                    }
                });
            }
        }
    }

    /**
     * Resolves a readable place name for the track's position on a background thread. When the
     * fragment is detached, or the lookup returns null, locationText stays as it was.
     */
    private class LocationTask extends AsyncTask<Void, Void, String> {

        private LatLng position;

        public LocationTask(LatLng mPosition) {
            position = mPosition;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            // getActivity() is checked because the fragment may have been detached before this
            // background step runs.
            if (getActivity() != null) {
                return Geotools.getLocationString(getActivity(), position.latitude, position.longitude);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String location) {
            // locationText is set in showLocationWatermark before this task starts, and the check
            // guards against it being null.
            if (location != null && locationText != null) {
                locationText.setVisibility(View.VISIBLE);
                locationText.setText(location);
            }
        }
    }

    /**
     * Captures shareParent, which holds the photo and its watermarks, as a bitmap on the UI thread
     * in onPreExecute. It writes the bitmap to a PNG in the background and starts the share
     * chooser in onPostExecute.
     */
    private class SharePictureTask extends AsyncTask<Void, Void, Uri> {
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            // The drawing cache must be enabled before getDrawingCache can return the rendered
            // view; onPostExecute disables it again.
            shareParent.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(shareParent.getDrawingCache());
        }

        @Override
        protected Uri doInBackground(Void... voids) {
            Uri pictureFileLocation;
            try {
                pictureFileLocation = saveSharePicture(bitmap);
            } catch (IOException e) {
                // On a write failure the error goes to Crashlytics, a short error toast is shown
                // if an activity is still attached, and null is returned so no share intent is
                // sent.
                FirebaseCrashlytics.getInstance().recordException(e);
                // Toasts must be shown from the UI thread
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.summary_share_picture_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                pictureFileLocation = null;
            }
            return pictureFileLocation;
        }

        @Override
        protected void onPostExecute(Uri pictureFileLocation) {
            // The drawing cache is disabled and the button re-enabled whether or not the save
            // succeeded, so a failed share can be retried.
            shareParent.setDrawingCacheEnabled(false);
            if (pictureFileLocation != null) {
                sendSharePictureIntent(pictureFileLocation);
            }
            enableShareButton();
        }
    }
}
