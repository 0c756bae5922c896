/*
 * Gives two buttons that move user profile photos from Google-hosted URIs into app storage,
 * reporting progress as text. The first button looks up one user by the typed email through
 * PersistingManager and checks the stored photo URI. If that URI is Google-hosted, it uploads the
 * photo with storeProfileImageInStorage and saves the user with the returned URI. The second
 * button reads the whole users node of Firebase Realtime Database once and applies the same check
 * to every child. It does this on a five-thread pool with a five-permit semaphore and shared
 * atomic counters, and posts every view update from a pool thread to the UI thread.
 */
package com.taltanex.sportler;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.interfaces.iDataCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no fields of its own; each full run keeps its state in locals captured by the listeners,
 * so every run starts with fresh counters.
 */
public class MigrationActivity extends AppCompatActivity {

    /**
     * Log tag for errors raised during the full migration.
     */
    static final String TAG = "MigrationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        Button migrateProfileImageButton = (Button) findViewById(R.id.btn_StartPhotoIdMigration);
        migrateProfileImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newline = System.getProperty("line.separator");

                final TextView tvStatus = (TextView) findViewById(R.id.tv_Status);
                // Clears output from an earlier lookup so only this run's steps are shown.
                tvStatus.setText(null);
                final AutoCompleteTextView actvEmail = (AutoCompleteTextView) findViewById(R.id.actv_UserToConvertEmail);
                // The email is read once here, and the callbacks below use this copy, so editing
                // the field during the lookup does not change the reported name.
                final String userEmail = actvEmail.getText().toString();

                tvStatus.append("Searching for user '" + userEmail + "'"+ newline);

                final PersistingManager persistingManager = PersistingManager.getInstance();
                // The lookup is asynchronous; both callbacks append to the same status view, and a
                // failed lookup is reported the same way as a user that does not exist.
                persistingManager.loadUserInformationByEmail(userEmail, new iDataCallback<UserInformation>() {
                    @Override
                    public void onDataReady(@NonNull final UserInformation userInformation) {
                        if(userInformation != null) {
                            tvStatus.append("User '" + userInformation.getName() + "' found..." + newline);

                            String photoUri = userInformation.getPhotoUri();
                            // Only URIs containing one of the Google photo host substrings are
                            // copied; a URI containing both googleusercontent and firebasestorage
                            // takes this branch because it is tested first.
                            if(photoUri != null && !photoUri.isEmpty() && (photoUri.contains("googleusercontent") || photoUri.contains("plus.google.com"))) {
                                tvStatus.append("Storing profile image..." + newline);
                                // The user id and old photo URI are handed to the upload, and
                                // success yields the new storage URI.
                                persistingManager.storeProfileImageInStorage(MigrationActivity.this, userInformation.getId(), photoUri, new iDataCallback<Uri>() {
                                    @Override
                                    public void onFailed(String reason) {
                                        tvStatus.append("Download failed!..." + newline);
                                    }

                                    @Override
                                    public void onDataReady(@NonNull Uri imageUri) {
                                        tvStatus.append("Updating user info..." + newline);
                                        // The record is changed and saved only after the upload
                                        // returns, so a failed download leaves the user's old URI
                                        // in place.
                                        userInformation.setPhotoUri(imageUri.toString());

                                        persistingManager.storeUserInformation(userInformation);
                                        // Clearing the email field marks success; after a failure
                                        // the field stays filled and the button can be pressed
                                        // again.
                                        actvEmail.setText(null);
                                        tvStatus.append("Done!..." + newline);
                                    }
                                });
                            } else if(photoUri != null && !photoUri.isEmpty() && photoUri.contains("firebasestorage")) {
                                tvStatus.append("User already migrated!..." + newline);
                            } else {
                                tvStatus.append("No photo to migrate!..." + newline);
                            }
                        } else {
                            tvStatus.append("User '" + userEmail + "' NOT found..." + newline);
                        }
                    }

                    @Override
                    public void onFailed(String reason) {
                        tvStatus.append("User '" + userEmail + "' NOT found..." + newline);
                    }

                });
            }
        });

        Button startMigration = (Button) findViewById(R.id.btn_StartMigration);
        startMigration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newline = System.getProperty("line.separator");

                final TextView tvStatus = (TextView) findViewById(R.id.tv_MigrationStatus);
                // Lets the long status log scroll inside the text view itself.
                tvStatus.setMovementMethod(new ScrollingMovementMethod());
                tvStatus.setText(null);

                final TextView tvMigrationCount = (TextView) findViewById(R.id.tv_MigrationCount);
                // Both counter views stay blank until the users snapshot arrives.
                tvMigrationCount.setText(null);
                final TextView tvMigrationStatusCount = (TextView) findViewById(R.id.tv_MigrationStatusCount);
                tvMigrationStatusCount.setText(null);

                final ScrollView svStatus = (ScrollView) findViewById(R.id.sv_StatusScrollView);
                tvStatus.append("Starting full migration..." + newline + newline);

                // A single read of the whole users node; every user record is loaded into one
                // snapshot before any migration starts.
                final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
                final DatabaseReference dbReference = database.child("users");

                final PersistingManager persistingManager = PersistingManager.getInstance();

                dbReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // Five threads and five permits: a task keeps its permit until its user is
                    // finished, including while an upload is pending after the worker thread has
                    // returned. At most five users are therefore in progress at once, and a sixth
                    // task blocks in acquire until one is released.
                    ExecutorService executor = Executors.newFixedThreadPool(5);
                    final Semaphore semaphore = new Semaphore(5);

                    // threadCount counts users in progress and migrationCount users finished; the
                    // four mrg counters split finished users into Done, Failed, Already migrated
                    // and No photo, matching the D, F, A and N labels.
                    final AtomicInteger migrationCount = new AtomicInteger(0);
                    final AtomicInteger threadCount = new AtomicInteger(0);
                    final AtomicInteger mrgDoneCount = new AtomicInteger(0);
                    final AtomicInteger mrgFailCount = new AtomicInteger(0);
                    final AtomicInteger mrgAlreadyCount = new AtomicInteger(0);
                    final AtomicInteger mrgNoPhotoCount = new AtomicInteger(0);


                    // Reads the counters when it runs, so a later post never shows older counts.
                    final Runnable showCounts = () -> {
                        tvMigrationCount.setText(threadCount.get() + "/" + migrationCount.get());
                        tvMigrationStatusCount.setText("D: " + mrgDoneCount.get() + " / F: " + mrgFailCount.get() + " / A: " + mrgAlreadyCount.get() + " / N: " + mrgNoPhotoCount.get());
                    };

                    // Runs directly because this listener is called on the main thread, showing
                    // 0/0 and all-zero results before any task starts.
                    showCounts.run();

                    for(final DataSnapshot child : dataSnapshot.getChildren()) {
                        // Tasks run on pool threads, so every view change below is posted to
                        // the UI thread.
                        executor.execute(() -> {
                            try {
                                // A child that maps to null is skipped without taking a permit or
                                // changing any counter.
                                final UserInformation userInformation  = child.getValue(UserInformation.class);

                                if (userInformation != null) {
                                    // An interrupt while waiting here skips the user without
                                    // counting it.
                                    semaphore.acquire();
                                    threadCount.incrementAndGet();
                                    tvMigrationCount.post(showCounts);

                                    String photoUri = userInformation.getPhotoUri();
                                    if(photoUri != null && !photoUri.isEmpty() && (photoUri.contains("googleusercontent") || photoUri.contains("plus.google.com"))) {
                                        // the upload runs on the main thread; its callback releases the permit
                                        final Handler handler = new Handler(Looper.getMainLooper());
                                        // Each callback builds its count strings when it runs, so
                                        // the numbers shown come from the counter updates made
                                        // inside that call.
                                        handler.post(() -> persistingManager.storeProfileImageInStorage(MigrationActivity.this, userInformation.getId(), photoUri, new iDataCallback<Uri>() {
                                            @Override
                                            public void onFailed(String reason) {
                                                appendText(tvStatus, ">'" + userInformation.getName() + "' ... Failed!" + newline);
                                                scrollToBottom(svStatus, tvStatus);
                                                // Finishing moves one user from in progress to
                                                // finished, for example 5/12 becomes 4/13.
                                                setText(tvMigrationCount, threadCount.decrementAndGet() + "/" + migrationCount.incrementAndGet());
                                                setText(tvMigrationStatusCount, "D: " + mrgDoneCount.get() + " / F: " + mrgFailCount.incrementAndGet() + " / A: " + mrgAlreadyCount.get() + " / N: " + mrgNoPhotoCount.get());
                                                semaphore.release();
                                            }

                                            @Override
                                            public void onDataReady(@NonNull Uri imageUri) {
                                                // The record is saved with the storage URI before
                                                // the status reports Done.
                                                userInformation.setPhotoUri(imageUri.toString());

                                                persistingManager.storeUserInformation(userInformation);
                                                appendText(tvStatus, ">'" + userInformation.getName() + "' ... Done!" + newline);
                                                scrollToBottom(svStatus, tvStatus);
                                                setText(tvMigrationCount, threadCount.decrementAndGet() + "/" + migrationCount.incrementAndGet());
                                                setText(tvMigrationStatusCount, "D: " + mrgDoneCount.incrementAndGet() + " / F: " + mrgFailCount.get() + " / A: " + mrgAlreadyCount.get() + " / N: " + mrgNoPhotoCount.get());
                                                semaphore.release();
                                            }
                                        }));
                                        // Returns without releasing the permit or touching the
                                        // counters; the upload callback does both.
                                        return;
                                    } else if(photoUri != null && !photoUri.isEmpty() && photoUri.contains("firebasestorage")) {
                                        appendText(tvStatus,">'" + userInformation.getName() + "' ... Already migrated!" + newline);
                                        mrgAlreadyCount.incrementAndGet();
                                    } else {
                                        appendText(tvStatus, ">'" + userInformation.getName() + "' ... No photo to migrate!" + newline);
                                        mrgNoPhotoCount.incrementAndGet();
                                    }
                                    // Users that need no upload finish here on the pool thread:
                                    // the counters change first, then showCounts is posted to read
                                    // them on the UI thread.
                                    scrollToBottom(svStatus, tvStatus);
                                    threadCount.decrementAndGet();
                                    migrationCount.incrementAndGet();
                                    tvMigrationCount.post(showCounts);
                                    // Frees a slot for the next task blocked in acquire.
                                    semaphore.release();
                                }
                            } catch (InterruptedException e) {
                                // An interrupt during acquire is logged and sent to Crashlytics;
                                // other queued users still run.
                                Log.e(TAG, e.getMessage(), e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                        });
                    }
                    // Accepts no further tasks but lets every queued user run; pending uploads
                    // finish on the main thread regardless of the pool.
                    executor.shutdown();
                }
                // A cancelled read is logged and reported in the status text.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, databaseError.getMessage(), databaseError.toException());
                    tvStatus.append("Reading users failed: " + databaseError.getMessage() + newline);
                }
                });
            }
        });
    }

    /**
     * Posting lets callers on any thread set text; the string is fixed when this is called.
     */
    final void setText(final TextView textView, final String text) {
        textView.post(() -> textView.setText(text));
    }

    /**
     * Same as setText but appends, keeping earlier log lines.
     */
    final void appendText(final TextView textView, final String text) {
        textView.post(() -> textView.append(text));
    }

    final void scrollToBottom(final ScrollView scrollView, final TextView textView) {
        // Uses the text view's bottom as measured when the post runs, not when it is queued.
        scrollView.post(() -> scrollView.smoothScrollTo(0, textView.getBottom()));
    }
}
