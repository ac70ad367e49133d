/*
 * Supplies the path of a shared flag file under the phenotype base directory of the request
 * context, joined with File.separator.
 */
package com.google.android.gms.internal.fido;

import java.io.File;
import java.util.function.Supplier;

final class SharedFlagFilePath implements Supplier {
   private final RequestContext requestContext;
   private final String fileName;

   // Builds <base>/phenotype/shared/<name>.pb
   @Override
   public final Object get() {
      String base = String.valueOf(PhenotypeFiles.baseDirectory(this.requestContext.getContext()));
      String separator1 = File.separator;
      String separator2 = File.separator;
      String separator3 = File.separator;
      int baseLength = String.valueOf(base).length();
      int length1 = String.valueOf(separator1).length();
      int length2 = String.valueOf(separator2).length();
      // The constants are the lengths of "phenotype" (9) and "shared" (6), and 3 is for ".pb".
      // Example: with base "/data/x" and name "f", the capacity is 7+1+9+1+6+1+1+3 = 29, the exact
      // length of "/data/x/phenotype/shared/f.pb".
      int prefixLength = baseLength + length1 + 9 + length2 + 6 + String.valueOf(separator3).length();
      String fileName = this.fileName;
      StringBuilder path = new StringBuilder(prefixLength + String.valueOf(fileName).length() + 3);
      path.append(base);
      path.append(separator1);
      path.append("phenotype");
      path.append(separator2);
      path.append("shared");
      path.append(separator3);
      path.append("");
      path.append(fileName);
      path.append(".pb");
      return path.toString();
   }

   /**
    * The flag and name arguments are ignored, and only requestContext and fileName are kept.
    */
   SharedFlagFilePath(boolean flag, RequestContext requestContext, String name, String fileName) {
      this.requestContext = requestContext;
      this.fileName = fileName;
   }
}
