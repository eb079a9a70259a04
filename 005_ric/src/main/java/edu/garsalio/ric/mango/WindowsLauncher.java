/*
 * Starts the application on Windows through a batch start file. If the file from PlatformTools is
 * missing, it creates the parent folders and writes a two-line script that runs java with fixed
 * memory options. The script passes its first parameter as the windows.exedir property, uses the
 * second as the jar, and forwards the rest. It then runs that file with the quoted launcher
 * directory, the quoted jar path in that directory, and the program's own arguments. Failures are
 * only printed to standard error.
 */
package edu.garsalio.ric.mango;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class WindowsLauncher {
    public static final int DEFAULT_NUM_ARGS = 3;

    /**
     * Writes the Windows start file if it is missing, then runs it with the
     * application directory, the jar and the given arguments
     */
    public static void main(String[] args) {
        try {
            final File startFile = PlatformTools.getStartFile();
            if (!startFile.exists()) {
                PrintWriter writer = null;

                try {
                    startFile.getParentFile().mkdirs();
                    startFile.createNewFile();

                    writer = new PrintWriter(new BufferedWriter(new FileWriter(startFile)));
                    writer.println("@ echo off");
                    writer.println("java -Dwindows.exedir=%1 -Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M -jar %2 %3 %4 %5 %6 %7 %8 %9");
                    writer.close();

                    // Passing false for ownerOnly marks the file executable for all users.
                    startFile.setExecutable(true, false);
                } catch (Exception ex) {
                    System.err.println("PlatformTools.doSetWindows64BitMode(): " + ex.getMessage());
                } catch (Error err) {
                    System.err.println("PlatformTools.doSetWindows64BitMode(): " + err.getMessage());
                } finally {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                        // not much else we can do
                    }
                }
            }

            String native32dir = "\"" + System.getProperty("launch4j.exedir") + "\"";
            String native32jar = "\"" + System.getProperty("launch4j.exedir") + "\\Mango.jar\"";

            // Example: two arguments give five entries: the start file, the directory, the jar,
            // then the two arguments.
            int numArgs = DEFAULT_NUM_ARGS;
            if (args != null) {
                numArgs += args.length;
            }
            String[] allArgs = new String[numArgs];
            allArgs[0] = startFile.toString();
            allArgs[1] = native32dir;
            allArgs[2] = native32jar;

            if (args != null) {
                for (int ctr = 0; ctr < args.length; ctr++) {
                    allArgs[ctr + DEFAULT_NUM_ARGS] = args[ctr];
                }
            }

            // The script forwards only %3 through %9, so at most seven of the caller's arguments
            // reach java.
            Runtime.getRuntime().exec(allArgs);
        } catch (Exception ex) {
            // no point in notifying
            System.err.println("WindowsLauncher: " + ex.getMessage());
        } catch (Error err) {
            // no point in notifying
            System.err.println("WindowsLauncher: " + err.getMessage());
        }
    }
}
