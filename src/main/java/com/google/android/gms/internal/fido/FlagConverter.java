/*
 * Maps an ApiSnapshot to a StoredFlags message. Each flag becomes a StoredFlag with its name and
 * the one value field its type selects. Four further snapshot fields are then copied across after
 * the flag list. The class is a stateless singleton exposed as a Function.
 */
package com.google.android.gms.internal.fido;

import java.util.List;
import java.util.function.Function;

/**
 * Converts an ApiSnapshot into StoredFlags, copying each flag with its typed value.
 */
final class FlagConverter implements Function {
   static final FlagConverter INSTANCE = new FlagConverter();

   @Override
   public final Object apply(Object input) {
      ApiSnapshot source = (ApiSnapshot)input;
      StoredFlagsBuilder builder = StoredFlags.newBuilder();
      // A null input gives empty StoredFlags, not an error.
      if(source == null) {
         return builder.build();
      } else {
         for(ApiFlag flag : source.getFlags()) {
            StoredFlagBuilder flagBuilder = StoredFlag.newBuilder();
            flagBuilder.setName(flag.getName());
            int type = flag.getType();
            // Types 1 through 5 pick which value is copied; the type is one-based.
            switch(type - 1) {
            case 0:
               flagBuilder.setLongValue(flag.getLongValue());
               break;
            case 1:
               flagBuilder.setBooleanValue(flag.getBooleanValue());
               break;
            case 2:
               flagBuilder.setDoubleValue(flag.getDoubleValue());
               break;
            case 3:
               flagBuilder.setStringValue(flag.getStringValue());
               break;
            case 4:
               flagBuilder.setBytesValue(flag.getBytesValue());
               break;
            default:
               // Type 0 throws a NullPointerException through throw null, and any type above 5
               // throws IllegalStateException. Either way the whole conversion fails with no
               // partial result.
               if(type == 0) {
                  throw null;
               }

               throw new IllegalStateException("No known flag type");
            }

            StoredFlag built = (StoredFlag)flagBuilder.build();
            builder.addFlag(built);
         }

         builder.zzc(source.zze());
         builder.zza(source.zza());
         builder.zzd(source.zzg());
         // This fourth field is copied only when zzb() is true and is otherwise left unset.
         if(source.zzb()) {
            builder.zzb(source.zzd());
         }

         return builder.build();
      }
   }

   private FlagConverter() {
   }
}
