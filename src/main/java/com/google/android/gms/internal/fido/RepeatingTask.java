package com.google.android.gms.internal.fido;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runnable that runs a task and then schedules itself again on the same executor.
 */
final class RepeatingTask implements Runnable {
   final Runnable task;
   final ScheduledExecutorService executor;
   final long zzc;
   final TimeUnit zzd;

   RepeatingTask(RepeatingTaskOwner owner, Runnable task, ScheduledExecutorService executor, long delay, TimeUnit unit) {
      this.task = task;
      this.executor = executor;
      this.zzc = delay;
      this.zzd = unit;
      Objects.requireNonNull(owner);
   }

   @Override
   public final void run() {
      // If the task throws, the reschedule below is skipped and the cycle stops.
      this.task.run();
      long delay = this.zzc;
      TimeUnit unit = this.zzd;
      // Reschedules itself after every run.
      TaskScheduler.schedule(this.executor.schedule(this, delay, unit));
   }
}
