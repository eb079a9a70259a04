package edu.garsalio.ric.utilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;

import sun.misc.Unsafe;

/**
 * Changes to the running JVM: its class path, its native library path, garbage collection and exit.
 * The JDK offers no public way to extend the class path or the library path once the JVM runs, so
 * these two write the JDK 17 loader's own fields (through sun.misc.Unsafe, which needs no
 * command-line option).
 */
public final class JVMUtilities {

	private JVMUtilities() {
	}

	/**
	 * Puts a jar, a zip or a folder of classes on the application class path, so that
	 * Class.forName finds the classes in it. A file already on the path is not added twice.
	 */
	public static void addFileToClassPath(File file) throws IOException {
		URL url = file.toURI().toURL();
		ClassLoader loader = ClassLoader.getSystemClassLoader();

		try {
			Unsafe unsafe = getUnsafe();
			Object classPath = unsafe.getObject(loader, unsafe.objectFieldOffset(
					Class.forName("jdk.internal.loader.BuiltinClassLoader").getDeclaredField("ucp")));
			Class<?> classPathClass = Class.forName("jdk.internal.loader.URLClassPath");
			@SuppressWarnings("unchecked")
			ArrayList<URL> path = (ArrayList<URL>) unsafe.getObject(classPath,
					unsafe.objectFieldOffset(classPathClass.getDeclaredField("path")));
			@SuppressWarnings("unchecked")
			ArrayDeque<URL> unopenedUrls = (ArrayDeque<URL>) unsafe.getObject(classPath,
					unsafe.objectFieldOffset(classPathClass.getDeclaredField("unopenedUrls")));

			// The same steps, under the same locks, as URLClassPath.addURL: the loader opens the
			// new entry the next time a class is not found in the entries before it.
			synchronized (classPath) {
				synchronized (unopenedUrls) {
					if (!path.contains(url)) {
						unopenedUrls.addLast(url);
						path.add(url);
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new IOException("Could not add " + file + " to the class path", ex);
		}
	}

	/**
	 * Adds a folder to the paths System.loadLibrary searches, and to the java.library.path
	 * property. A folder already there is not added twice.
	 */
	public static void addLibraryDir(String dir) throws IOException {
		try {
			Field field = Class.forName("jdk.internal.loader.NativeLibraries$LibraryPaths").getDeclaredField("USER_PATHS");
			Unsafe unsafe = getUnsafe();
			Object base = unsafe.staticFieldBase(field);
			long offset = unsafe.staticFieldOffset(field);
			String[] paths = (String[]) unsafe.getObjectVolatile(base, offset);

			for (String path : paths) {
				if (dir.equals(path)) {
					return;
				}
			}

			String[] newPaths = new String[paths.length + 1];
			System.arraycopy(paths, 0, newPaths, 0, paths.length);
			newPaths[paths.length] = dir;
			unsafe.putObjectVolatile(base, offset, newPaths);

			String property = System.getProperty("java.library.path");
			System.setProperty("java.library.path",
					(property == null || property.isEmpty()) ? dir : property + File.pathSeparator + dir);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new IOException("Could not add " + dir + " to the library path", ex);
		}
	}

	/**
	 * Asks the JVM to collect garbage now, after large images or buffers have been let go.
	 */
	public static void clearGarbage() {
		System.gc();
	}

	/**
	 * Ends the program at once with status 0, without the program's own closing steps (no
	 * questions, no saving); the JVM's shutdown hooks and deleteOnExit files still run.
	 */
	public static void forceExit() {
		System.exit(0);
	}

	private static Unsafe getUnsafe() throws ReflectiveOperationException {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (Unsafe) field.get(null);
	}
}
