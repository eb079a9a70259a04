package edu.garsalio.ric.mango.dialogs.cine;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * An interface for a class that captures the screen as images.
 */
public interface VideoCaptureManager {
    /**
     * videoFps is the capture rate. The listener is notified when capture ends.
     */
    void startVideoCapture(int videoFps, VideoCaptureListener listener);
    /**
     * The caller owns the returned frames. AbstractCine clears them after writing.
     */
    Vector<BufferedImage> endVideoCapture();
    Dimension getVideoFrameDimensions();
}
