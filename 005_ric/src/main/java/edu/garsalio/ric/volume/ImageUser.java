/*
 * Callbacks to a volume's user: save, revert and load results, data loaded per timepoint, an
 * isBeingKilled check, and access to the user's work buffers.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.ProgressBar;

import java.nio.ByteBuffer;

public interface ImageUser {

    public void imageSaved(boolean success, boolean overwriteReadableHeader, ProgressBar progressBar, Volume readableVolume, boolean silent);

    public void imageRevertedToSaved(boolean success);

    public void imageLoaded(boolean success);

    public boolean isBeingKilled();

    public ByteBuffer[] getWorkBuffers();

    public void volumeDataLoaded(int timepoint);
}
