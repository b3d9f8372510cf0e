/*
 * Tells whether a path names an existing regular file.
 */
package ch.infogrips.util;

import java.io.File;

public class FileUtil {

   /**
    * Only a regular file counts, so a directory named as a body or an attachment is reported as
    * missing instead of failing later when it is read.
    */
   public static boolean fileExists(String name) {
      // A relative name is resolved against the process's working directory.
      return new File(name).isFile();
   }
}
