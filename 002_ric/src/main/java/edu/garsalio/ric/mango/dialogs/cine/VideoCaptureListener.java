package edu.garsalio.ric.mango.dialogs.cine;

/**
 * An interface that should be implemented if you wish to be notified when video capture ends.
 */
public interface VideoCaptureListener {
    /**
     * Called once capture stops. AbstractCine then collects the frames with endVideoCapture.
     */
    void videoCaptureEnded();
}
