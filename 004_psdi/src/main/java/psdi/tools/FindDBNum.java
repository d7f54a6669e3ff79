/*
 * Ant task that finds the highest numbered upgrade script for a version and stores it in a project
 * property as V<version>-<number>. execute requires a version, resolves dir against the project
 * base directory, and passes it with the locale "en" to determineDBBuild. That method lists
 * matching files in two subdirectories and keeps the largest trailing number.
 */
package psdi.tools;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class FindDBNum extends Task {
   private String property;
   private String dir;
   private String version;

   public void setProperty(String property) {
      this.property = property;
   }

   public void setDir(String dir) {
      this.dir = dir;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void execute() throws BuildException {
      if(version == null) {
         throw new BuildException("No version set.");
      }
      
      String vers = determineDBBuild(new File(this.getProject().getBaseDir(), dir), "en", version);
      this.log("DB version is "+vers, Project.MSG_VERBOSE);
      this.getProject().setProperty(property, vers);      
   }
   
   static String determineDBBuild(File rootDir, String locale, String version) {
      final String base = "V"+version;
      FilenameFilter filter = new FilenameFilter() {
         public boolean accept(File d, String s) {
            // Only the numbered scripts, V<version>_<digits>.<ext>.
            return s.matches(base + "_\\d+\\.\\w+");
         }
      };
      // list returns null when a directory does not exist, so either list may be absent and the
      // other is then used alone.
      String[] localeScripts = new File(rootDir, '/'+locale+"/script").list(filter);
      String[] sourceScripts = new File(rootDir, "/src/psdi/script/"+locale).list(filter);
      
      String[] scripts;
      if(localeScripts != null) {
         if(sourceScripts != null) {            
            scripts = new String[localeScripts.length + sourceScripts.length];
            // merge both script lists
            System.arraycopy(localeScripts, 0, scripts, 0, localeScripts.length);
            System.arraycopy(sourceScripts, 0, scripts, localeScripts.length, sourceScripts.length);
         } else {
            scripts = localeScripts;
         }
      } else if(sourceScripts != null) {
         scripts = sourceScripts;
      } else {
         // Thrown only when both directories are missing; if they exist but hold no matching
         // files, the loop does nothing and the result ends in -1.
         throw new IllegalStateException("No db scripts were found for "+base);
      }
      
      long max = -1;
      
      // highest number after the last '_' in the script file names
      for(int i=0; i<scripts.length; i++) {
         String s = scripts[i].replace('\\','/');
         s = s.substring(s.lastIndexOf('/')+1);
         s = s.substring(0, s.lastIndexOf('.'));
         // For V7500_27.java the path and extension are stripped to V7500_27, and the digits after
         // the last underscore give 27; the filter ensures these are digits.
         long l = Long.parseLong(s.substring(s.lastIndexOf('_')+1));
         max = l>max ? l : max;
      }
      
      // For example, version 7500 with scripts numbered 3 and 27 yields V7500-27.
      return base+'-'+max;
   }
}
