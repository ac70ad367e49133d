/*
 * Supplies a Boolean that tells whether this process's memory-state importance marks it as
 * reapable. It logs the importance it reads.
 */
package com.google.android.gms.internal.fido;

import android.app.ActivityManager;
import android.util.Log;

import java.util.function.Supplier;

final class ProcessReaperCheck implements Supplier {
   static final ProcessReaperCheck INSTANCE = new ProcessReaperCheck();

   // Returns true when the process importance is IMPORTANCE_CACHED (400) or above.
   @Override
   public final Object get() {
      ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
      boolean reapable = false;

      readState: {
         try {
            // If reading the memory state throws, the labeled break jumps straight to returning
            // false, so a failed read never marks the process reapable.
            ActivityManager.getMyMemoryState(info);
         } catch (RuntimeException e) {
            Log.w("PhenotypeProcessReaper", "Failed to retrieve memory state, not killing process.", e);
            break readState;
         }

         int importance = info.importance;
         // The extra 17 characters of capacity match the length of the "Memory state is: " prefix.
         StringBuilder message = new StringBuilder(String.valueOf(importance).length() + 17);
         message.append("Memory state is: ");
         message.append(importance);
         Log.i("PhenotypeProcessReaper", message.toString());
         if(info.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
            reapable = true;
         }
      }

      return new Boolean(reapable);
   }

   private ProcessReaperCheck() {
   }
}
