package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;

public interface ImageListener {

    /**
     * Provide notification when an image is saved.
     */
    public void imageSaved(boolean isSaveImplemented,
            boolean changed,
            ProgressBar progressBar,
            Volume volume,
            boolean saved,
            boolean isGIFUpdate);

    /**
     * Provide notification when the image is reverted to its saved state.
     */
    public void imageRevertedToSaved(boolean changed);

    /**
     * Provide notification when volume data has been loaded
     */
    public void volumeDataLoaded(int frame);
}
