package edu.garsalio.ric.roi.lines.display;

/**
 * Screen-pixel position and truncated text bounds of one length, angle or name label built by
 * LOIPathIterator.
 */
public class LOIPathLabel {
    
    /** The label. */
    public String label;
    /** X location of this label. */
    public int xLoc;
    /** Y location of this label. */
    public int yLoc;
    /** X size. */
    public int xSize;
    /** Y size. */
    public int ySize;
    
    public LOIPathLabel(final String aLabel, final int locX, final int locY, final int sizeX, final int sizeY) {
        label = aLabel;
        xLoc = locX;
        yLoc = locY;
        xSize = sizeX;
        ySize = sizeY;
    }
}
