/*
 * Wraps one call to outer.applyFirstStep in a Runnable so it can be handed to a thread, executor
 * or handler and run later. The constructor stores each argument in a final field, and run()
 * passes them all back in the same order with nothing added. The six counters and the semaphore
 * are shared objects, not copies, so whatever applyFirstStep does to them is seen by every other
 * holder of the same instances.
 */
package com.taltanex.sportler;

import android.widget.ScrollView;
import android.widget.TextView;

import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.UserInformation;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no logic of its own; any exception thrown by applyFirstStep goes straight to the thread
 * that calls run().
 */
public final class MigrationDataRunnableOne implements Runnable {
  public final MigrationDataListener outer;

  public final PersistingManager manager;

  public final UserInformation information;

  public final String label;

  public final TextView labelView;

  public final String text;

  public final ScrollView scrollView;

  public final TextView statusView;

  /**
   * Several fields share a type (three TextViews and so on), so swapping two constructor arguments
   * still compiles but routes each value to the wrong parameter of applyFirstStep.
   */
  public final AtomicInteger countA;

  public final AtomicInteger countB;

  public final TextView totalView;

  public final AtomicInteger countC;

  public final AtomicInteger countD;

  public final AtomicInteger countE;

  public final AtomicInteger countF;

  /**
   * Passed through unchanged; acquiring or releasing it is left entirely to applyFirstStep.
   */
  public final Semaphore semaphore;

  public MigrationDataRunnableOne(MigrationDataListener outer,
                                  PersistingManager manager,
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
                                  Semaphore semaphore) {
    this.outer = outer;
    this.manager = manager;
    this.information = information;
    this.label = label;
    this.labelView = labelView;
    this.text = text;
    this.scrollView = scrollView;
    this.statusView = statusView;
    this.countA = countA;
    this.countB = countB;
    this.totalView = totalView;
    this.countC = countC;
    this.countD = countD;
    this.countE = countE;
    this.countF = countF;
    this.semaphore = semaphore;
  }

  @Override
  public final void run() {
    // Argument order here must match the parameter order of applyFirstStep exactly.
    outer.applyFirstStep(manager,
                         information,
                         label,
                         labelView,
                         text,
                         scrollView,
                         statusView,
                         countA,
                         countB,
                         totalView,
                         countC,
                         countD,
                         countE,
                         countF,
                         semaphore);
  }
}
