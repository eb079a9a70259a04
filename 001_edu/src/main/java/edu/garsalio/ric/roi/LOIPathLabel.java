/*
 * Holds the text, position and measured size of one length or angle label built by
 * LOIPathIterator.
 */
package edu.garsalio.ric.roi;

public class LOIPathLabel{
    public String label;
    public int xLoc;
    public int yLoc;
    public int xSize;
    public int ySize;

    public LOIPathLabel(String label, int xLoc, int yLoc, int xSize, int ySize) {
	this.label = label;
	this.xLoc = xLoc;
	this.yLoc = yLoc;
	this.xSize = xSize;
	this.ySize = ySize;
    }


} // end LOIPathLabel
