package edu.garsalio.ric.mango.dialogs.modal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.garsalio.ric.cli.TinyImages;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.plugins.mangoplugin.layout.GenerateLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plugin jar chosen in the plugin manager is moved into the plugin folder, registered as a
 * plugin, and listed by the manager. The jar names its class in its manifest; in this JVM the
 * class itself comes from the class path, as the build makes the real plugin jars after the tests.
 */
class PluginManagerDialogTest {

	@Test
	void installsAndListsPlugin(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("mango-layout-test.jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("MangoPlugin-Class", GenerateLayout.class.getName());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();

		assertTrue(Mango.addPlugin(jar, true));
		assertFalse(jar.exists());
		assertTrue(new File(Platform.getPluginDir(), jar.getName()).exists());
		assertNotNull(Mango.findPlugin(GenerateLayout.PLUGIN_NAME));

		JTable table = TinyImages.find(new PluginManagerDialog(null), JTable.class).get(0);
		List<String> names = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++)
			names.add(PluginManagerDialog.getPluginName(table.getValueAt(row, 0)));
		assertTrue(names.contains(GenerateLayout.PLUGIN_NAME), names.toString());
	}
}
