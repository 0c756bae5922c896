/*
 * Wraps one call to outer.applySecondStep in a Runnable so it can run later or on another thread,
 * carrying a Firebase DataSnapshot along with the views, counters and manager that step needs. The
 * constructor copies each argument into a final field, and run() forwards them in the same order.
 * The counters, semaphore and views are shared references, so any changes the step makes are
 * visible to the code that created them.
 */
package com.taltanex.sportler;

import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.taltanex.sportler.managers.PersistingManager;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The parameter order differs from MigrationDataRunnableOne, with the semaphore and snapshot
 * first, so the two classes cannot be built with the same argument list.
 */
public final class MigrationDataRunnableTwo implements Runnable {
  public final MigrationDataListener outer;

  public final Semaphore semaphore;

  public final DataSnapshot snapshot;

  public final TextView progressView;

  /**
   * Because six AtomicIntegers and three TextViews sit side by side, transposed arguments compile
   * silently; keep the constructor order aligned with applySecondStep.
   */
  public final AtomicInteger countA;

  public final AtomicInteger countB;

  public final TextView detailView;

  public final AtomicInteger countC;

  public final AtomicInteger countD;

  public final AtomicInteger countE;

  public final AtomicInteger countF;

  public final PersistingManager manager;

  public final TextView summaryView;

  public final String name;

  public final ScrollView scrollView;

  public MigrationDataRunnableTwo(MigrationDataListener outer,
                                  Semaphore semaphore,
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
                                  ScrollView scrollView) {
    this.outer = outer;
    this.semaphore = semaphore;
    this.snapshot = snapshot;
    this.progressView = progressView;
    this.countA = countA;
    this.countB = countB;
    this.detailView = detailView;
    this.countC = countC;
    this.countD = countD;
    this.countE = countE;
    this.countF = countF;
    this.manager = manager;
    this.summaryView = summaryView;
    this.name = name;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    // run() adds nothing to the call, so any exception from applySecondStep goes to the calling
    // thread.
    outer.applySecondStep(semaphore,
                          snapshot,
                          progressView,
                          countA,
                          countB,
                          detailView,
                          countC,
                          countD,
                          countE,
                          countF,
                          manager,
                          summaryView,
                          name,
                          scrollView);
  }
}
