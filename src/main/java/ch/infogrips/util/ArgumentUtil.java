/*
 * Turns a list of command-line words into a table of named options.
 */
package ch.infogrips.util;

import java.util.Hashtable;

public class ArgumentUtil {

   /**
    * Each "-name value" pair becomes the entry name=value, the name without its "-", as callers
    * look options up by name. A later pair overrides an earlier one, and an option with no value
    * after it is left out.
    */
   public static Hashtable<String, String> getArguments(String[] argv) {
      Hashtable<String, String> args = new Hashtable<String, String>();
      // The loop stops before the last word, which cannot have a value, and takes the next word as
      // the value even if it starts with "-", so {"-a","-b","c"} gives only a=-b.
      for (int i = 0; i + 1 < argv.length; i++) {
         if (argv[i].startsWith("-")) {
            args.put(argv[i].substring(1), argv[i + 1]);
            i++;
         }
      }
      return args;
   }
}
