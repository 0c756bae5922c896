package com.taltanex.sportler;

import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.UserInformation;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The two deferred steps of the user migration. MigrationDataRunnableOne calls applyFirstStep
 * and MigrationDataRunnableTwo calls applySecondStep, each with the arguments it captured and in
 * the same order as its constructor. The views, counters and semaphore are the caller's shared
 * objects.
 */
public interface MigrationDataListener {
    void applyFirstStep(PersistingManager manager,
                        UserInformation information,
                        String label,
                        TextView labelView,
                        String text,
                        ScrollView scrollView,
                        TextView statusView,
                        AtomicInteger countA,
                        AtomicInteger countB,
                        TextView totalView,
                        AtomicInteger countC,
                        AtomicInteger countD,
                        AtomicInteger countE,
                        AtomicInteger countF,
                        Semaphore semaphore);

    void applySecondStep(Semaphore semaphore,
                         DataSnapshot snapshot,
                         TextView progressView,
                         AtomicInteger countA,
                         AtomicInteger countB,
                         TextView detailView,
                         AtomicInteger countC,
                         AtomicInteger countD,
                         AtomicInteger countE,
                         AtomicInteger countF,
                         PersistingManager manager,
                         TextView summaryView,
                         String name,
                         ScrollView scrollView);
}
