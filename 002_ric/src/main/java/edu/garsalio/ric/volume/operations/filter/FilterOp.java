package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;

/**
 * Class that is used to perform filtering operations to the data.
 */
public class FilterOp {
    private final VolumeManager volumeManager;
    private final VolumeListener listener;

    /**
     *
     * @param user VolumeManager instance that allows interaction with the data.
     * @param listener VolumeListener notified when an operation changes the volume.
     */
    public FilterOp(VolumeManager user,
                    VolumeListener listener) {
        this.volumeManager = user;
        this.listener = listener;
    }

    /**
     * Method which filters using a standard filter.
     * @param filter AbstractFilter instance with all the appropriate parameters defined.
     * @param buffer FilterBuffer holding the working buffers used by the filter.
     */
    public void processFilter(final AbstractFilter filter, final FilterBuffer buffer) {
        // The filter runs on its own thread, so this returns before filtering ends. Completion
        // reaches callers only through the listener, and the boolean from runFilter is dropped.
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A null volume selects the base volume. The viewer is refreshed and all
                // timepoints are filtered.
                runFilter(filter, null, buffer, true, false);
            }
        }, "FilterOp.processFilter() Thread");

        workThread.start();
    }

    /**
     * Method which filters using a rank filter.
     * @param filter AbstractFilterRank instance with all the appropriate parameters defined.
     * @param buffer FilterBuffer holding the working buffers used by the filter.
     */
    public void processRankFilter(final AbstractFilterRank filter, final FilterBuffer buffer) {
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runRankfilter(filter, buffer);
            }
        },  "FilterOp.processRankFilter() Thread");

        workThread.start();
    }

    /**
     * Method that filters the data. This is the method the thread will call.
     * @param filter AbstractFilter instance with all the appropriate parameters defined.
     * @param vol The Volume to operate on, or null to use the base volume.
     * @param buffer FilterBuffer that contains the bufferFirst and bufferSecond.
     * @param updateViewer If true, the viewer will be updated
     * @param doCurrentTimepointOnly If true, only a single timepoint is filtered
     */
    public boolean runFilter(AbstractFilter filter, Volume vol, FilterBuffer buffer, boolean updateViewer, boolean doCurrentTimepointOnly) {
        Volume volume;
        if (vol == null)
            volume = (Volume)volumeManager.getBaseVolume();
        else
            volume = vol;

        // The volume is marked dirty before filtering, and only when the viewer will be refreshed.
        if (updateViewer)
            volume.setImageDirty(true);

        // The in-progress flag covers only the bounds setup and the filtering. It is cleared
        // before any listener is told of the change.
        volume.setOperationInProgress(true);
        ImageDimensions id = volume.getImageDimensions();

        // limit the filter to one timepoint when only the current one is requested
        if (doCurrentTimepointOnly)
            filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), 1);
        else
            filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());

        // Bounds and the volume manager are handed over first, so normalize() and filter() both
        // run with them already set.
        filter.setUser(volumeManager);


        if (filter.isNormalize())
            filter.normalize();

        filter.filter(buffer);

        volume.setOperationInProgress(false);

        // When updateViewer is false no listener is called, so nothing outside learns of the
        // change from this method.
        if (updateViewer) {
            // Tell any Components using the volume that it has changed:
            listener.volumeChanged();

            // Tell any Components using the volume that an operation has completed:
            listener.volumeOperationCompleted(true, volume);
        }

        // Always returns true, whatever the filter did.
        return true;
    }

    /**
     * Method that filters the data. This is the only method the thread will call.
     * @param filter AbstractFilterRank instance with all the appropriate parameters defined.
     * @param buffer FilterBuffer that contains the bufferFirst and bufferSecond.
     */
    public void runRankfilter(AbstractFilterRank filter, FilterBuffer buffer) {
        // Unlike runFilter, this always uses the base volume and all timepoints, always notifies
        // the listener, and attaches a progress meter to the filter.
        Volume volume = (Volume)volumeManager.getBaseVolume();
        volume.setImageDirty(true);
        volume.setOperationInProgress(true);
        ImageDimensions id = volume.getImageDimensions();

        filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());
        filter.setProgressBar(volumeManager.makeProgressMeter());

        filter.filter(buffer);

        volume.setOperationInProgress(false);

        // Tell any Components using the volume that it has changed:
        listener.volumeChanged();

        // Tell any Components using the volume that an operation has completed:
        listener.volumeOperationCompleted(true, volume);
    }
}
