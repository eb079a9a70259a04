/*
 * Volume manager that can also supply a directory for temporary files.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;

import java.io.File;

public interface VolumeUser extends VolumeManager {
    File getTempDir();
}
