package edu.garsalio.ric.roi.lines;

import edu.garsalio.ric.roi.lines.display.LOIShape;

/**
 * Callbacks for changes to LOI shapes. A shape gets its listener through setListenerAndUser, which
 * is how pasted shapes are wired to the pasting manager.
 */
public interface LineListener {

    /**
     * Method when Segment has been added.
     *
     * @param lineOfInterest The Line of Interest
     */
    public void shapeAdded(final LOIShape lineOfInterest);

    /**
     * Method when Segment has been changed.
     *
     * @param lineOfInterest The Line of Interest
     */
    public void shapeChanged(final LOIShape lineOfInterest);

    /**
     * Method when Line of Interest has been deleted.
     *
     * @param lineOfInterest The Line of Interest
     */
    public void shapeDeleted(final LOIShape lineOfInterest);

    /**
     * Method when Line of Interest label has changed.
     *
     * @param lineOfInterest The Line of Interest
     */
    public void shapeLabelChanged(final LOIShape lineOfInterest);

    /**
     * Method called when a shape is selected.
     */
    public void shapeSelectionChanged();
}
