package edu.garsalio.ric.roi;

/**
 * The name older viewers and the older ROI clipboard use for an entity that uses an ROI clipboard.
 * It is the same interface as {@link edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser}, which
 * declares its copyCompleted and pasteCompleted methods, so a user of either name is a user of the
 * clipboard in roi.mask.clipboard as well.
 */
public interface ROIClipboardUser extends edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser {

}
