package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.InvalidHeaderException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

///
/// Calls plugin main methods.
///
///
public class Proxy implements Utility {
    public static final String USAGE_MESSAGE = "This is a proxy program to call plugin main methods.";

    ///
    /// Displays usage information.
    ///
    ///
    public static void displayUsage() {
        AppLogger.error(new Proxy().getUsage());
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            CLIUtils.prepUtilityProgram();
            CLIUtils.addAllPlugins();
            // Plugins copy their native libraries into this folder before loading them.
            FileUtilities.mkdirs(Platform.getLibDir());
            JVMUtilities.addLibraryDir(Platform.getLibDir().toString());

            if (args.length > 0) {
                // args[0] must be a fully qualified class name. All later arguments are forwarded
                // to that class.
                Class<?> cls = Class.forName(args[0]);
                // The class needs an accessible no-argument constructor. Otherwise the resulting
                // exception is logged below.
                Object obj = cls.newInstance();
                // The target must have a public doOperation(MangoContext, String[]), or be a
                // ScriptablePlugin, which runs in its script form below. Otherwise this gives
                // NoSuchMethodException.
                Method meth = null;
                try {
                    meth = cls.getMethod("doOperation", MangoContext.class, String[].class);
                } catch (NoSuchMethodException ex) {
                    if (!(obj instanceof ScriptablePlugin) || args.length < 2)
                        throw ex;
                }
                // Drops the class name, so ["a.B", "x", "y"] becomes ["x", "y"]. With only a class
                // name, the array is empty, not null.
                String[] argsNew = new String[args.length - 1];
                for(int ctr = 0; ctr < argsNew.length; ctr++)
                    argsNew[ctr] = args[ctr + 1];
                
                Context ctx = Context.getContext();
                // A scriptable plugin runs on a volume manager of the image named first; the
                // arguments after it are the plugin's script arguments.
                if (meth != null)
                    meth.invoke(obj, ctx, argsNew);
                else
                    ((ScriptablePlugin) obj).doOperation(ctx, ctx.makeNewVolumeManager(argsNew[0]), true, Arrays.copyOfRange(argsNew, 1, argsNew.length));
            }
            else
                displayUsage();
        }
        catch (IOException ex) {
            AppLogger.error(ex);
        }
        catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
        catch (ClassNotFoundException ex) {
            AppLogger.error(ex);
        }
        catch (InstantiationException ex) {
            AppLogger.error(ex);
        }
        catch (IllegalAccessException ex) {
            AppLogger.error(ex);
        }
        catch (SecurityException ex) {
            AppLogger.error(ex);
        }
        catch (NoSuchMethodException ex) {
            AppLogger.error(ex);
        }
        catch (IllegalArgumentException ex) {
            AppLogger.error(ex);
        }
        catch (InvocationTargetException ex) {
            // Exceptions thrown inside doOperation arrive wrapped here. Every failure is only
            // logged, and main returns normally.
            AppLogger.error(ex);
        }
    }

    /**
     * Returns usage information.
     * 
     * @return Usage information.
     */
    public String getUsage() {
        return USAGE_MESSAGE;
    }

    /**
     * Returns command-line name.
     * 
     * @return Command-line name.
     */
    public String getCommandLineName() {
        // This utility has no command-line name.
        return null;
    }
}
