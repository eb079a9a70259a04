package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;

/**
 * Handles change events for a {@link Volume}.
 * 
 */
public interface VolumeListener {

    /**
     * Take an action when a volume transform is loaded.
     *
     */
    void volumeTransformLoaded();

    /**
     * Take an action after a volume is changed.
     * 
     */
    void volumeChanged();

    /**
     * Take an action after the properties of a volume are modified.
     * 
     * @param volume The volume that changed.
     * 
     * @param select Whether the volume should be selected.
     */
    void volumeChanged(Volume volume, boolean select);

    /**
     * Take an action after volume data is loaded.
     * 
     * @param viewportIndex The viewport index.
     */
    void volumeDataLoaded(int viewportIndex);

    /**
     * Take an action after a volume is loaded.
     * 
     * @param loaded If true then the volume data was loaded successfully, if false then the volume
     *            failed load.
     */
    void volumeLoaded(boolean loaded);

    /**
     * Take an action after a volume operation has completed.
     * 
     * @param success If true then the operation completed successfully.
     * 
     * @param oldVolume The old volume.
     */
    void volumeOperationCompleted(boolean success, Volume oldVolume);

    /**
     * Take an action after the range of the volume changed event.
     * 
     * @param volume
     * 
     * @param range
     * 
     * @param fireTimepointChangedEvent Indicates whether to fire a timepoint changed event.
     */
    void volumeRangeChanged(Volume volume, Object range, boolean fireTimepointChangedEvent);

    /**
     * Take an action after metadata for a volume is reloaded.
     * 
     * @param reloaded If true then the volume data was reloaded successfully, if false then the
     *            volume failed reload.
     */
    void volumeReloaded(boolean reloaded);

    /**
     * Take an action after the volume has been reverted to its saved state.
     * 
     * @param reverted If true then the volume data was reverted successfully, if false then the
     *            volume failed revert.
     */
    void volumeRevertedToSaved(boolean reverted);

    /**
     * Take an action after a volume is saved.
     * 
     * @param previousVolume The volume before saving.
     * 
     * @param success If true then the volume was saved successfully, if false then the volume
     *            failed save.
     * 
     * @param saveAs If true then the volume was saved with a new filename.
     * 
     * @param progressBar The progressBar associated with the saving of Volume.
     * 
     * @param currentVolume The volume after saving.
     * 
     * @param closeAfter Indicates whether to close after saving.
     * 
     * @param keepTempFiles Indicates whether to keep temporary files.
     */
    void volumeSaved(Volume previousVolume, boolean success, boolean saveAs, ProgressBar progressBar,
            Volume currentVolume, boolean closeAfter, boolean keepTempFiles);

    /**
     * Take an action after the volume's time point has changed.
     * 
     * @param volume
     */
    void volumeTimepointChanged(Volume volume);

    /**
     * Take an action after the volume's transform has changed.
     * 
     * @param volume
     */
    void volumeTransformChanged(Volume volume);
}
