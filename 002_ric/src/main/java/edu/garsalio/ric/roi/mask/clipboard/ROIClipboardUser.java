package edu.garsalio.ric.roi.mask.clipboard;

/**
 * An entity that uses an ROI clipboard.
 */
public interface ROIClipboardUser {

    /**
     * Notifies the user that the copy is complete.
     *
     * @param status whether the copy succeeded
     * @param info a message describing the result
     */
    void copyCompleted(boolean status, String info);

    /**
     * Notifies the user that the paste is complete.
     *
     * @param status whether the paste succeeded
     * @param info a message describing the result
     */
    void pasteCompleted(boolean status, String info);

}
