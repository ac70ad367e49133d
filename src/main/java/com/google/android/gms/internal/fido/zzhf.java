package com.google.android.gms.internal.fido;

import java.util.List;
import java.util.function.Function;

/**
 * Converts a zzdd into a zzhl, copying each flag with its typed value.
 */
final class zzhf implements Function {
   static final zzhf zza = new zzhf();

   @Override
   public final Object apply(Object input) {
      zzdd source = (zzdd)input;
      zzhk builder = zzhl.zzi();
      // A null input gives an empty zzhl, not an error.
      if(source == null) {
         return (zzhl)builder.zzn();
      } else {
         for(zzdf flag : (List<zzdf>)source.zzf()) {
            zzhm flagBuilder = zzhn.zzh();
            flagBuilder.zza(flag.zza());
            int type = flag.zzq();
            // Types 1 through 5 pick which value is copied; zzq is treated as one-based.
            switch(type - 1) {
            case 0:
               flagBuilder.zzb(flag.zzb());
               break;
            case 1:
               flagBuilder.zzc(flag.zzd());
               break;
            case 2:
               flagBuilder.zzd(flag.zze());
               break;
            case 3:
               flagBuilder.zze(flag.zzf());
               break;
            case 4:
               flagBuilder.zzf(flag.zzg());
               break;
            default:
               // Type 0 throws a NullPointerException; any other unknown type throws
               // IllegalStateException.
               if(type == 0) {
                  throw null;
               }

               throw new IllegalStateException("No known flag type");
            }

            zzhn built = (zzhn)flagBuilder.zzn();
            builder.zze(built);
         }

         builder.zzc(source.zze());
         builder.zza(source.zza());
         builder.zzd(source.zzg());
         // The zzd value is copied only when zzb reports that it is present.
         if(source.zzb()) {
            builder.zzb(source.zzd());
         }

         return (zzhl)builder.zzn();
      }
   }

   private zzhf() {
   }
}
