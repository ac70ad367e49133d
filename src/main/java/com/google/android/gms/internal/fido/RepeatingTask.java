/*
 * Runs a task, then schedules itself again on the same executor with the same delay and unit.
 */
package com.google.android.gms.internal.fido;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class RepeatingTask implements Runnable {
   final Runnable task;
   final ScheduledExecutorService executor;
   final long delay;
   final TimeUnit unit;

   RepeatingTask(RepeatingTaskOwner owner, Runnable task, ScheduledExecutorService executor, long delay, TimeUnit unit) {
      this.task = task;
      this.executor = executor;
      this.delay = delay;
      this.unit = unit;
      // The owner is only null-checked, never stored.
      Objects.requireNonNull(owner);
   }

   @Override
   public final void run() {
      // If the task throws, the exception propagates before rescheduling, so the repetition stops.
      this.task.run();
      // Reschedules itself after every run.
      TaskScheduler.schedule(this.executor.schedule(this, this.delay, this.unit));
   }
}
