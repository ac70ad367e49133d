package com.google.android.gms.internal.fido;

import java.util.concurrent.Callable;

/**
 * Callable that passes the flags to the writer and returns null.
 */
final class StoreFlagsTask implements Callable {
   private final StoredFlags flags;
   private final FlagFileWriter writer;

   StoreFlagsTask(FlagFileWriter writer, StoredFlags flags) {
      this.writer = writer;
      this.flags = flags;
   }

   @Override
   public final Object call() {
      this.writer.write(this.flags);
      return null;
   }
}
