/*
 * Accepts a file only when its name ends in ".py", case-sensitively, whatever its directory.
 */
package edu.garsalio.ric.mango.dialogs.script;

import java.io.File;
import java.io.FilenameFilter;

public class ScriptFilenameFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".py");
    }
}
