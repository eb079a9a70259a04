package edu.garsalio.ric.roi;

/**
 *
 * Hold LOI information that can be pasted elsewhere. There are two modes: (1) The VOI mode which pastes every slice of all three slice directions,
 * scaling positions and slice numbers by the size ratio between the copied and the pasting managers. (2) The single slice mode which pastes the copied
 * slice into the current slice of the current slice direction, scaled by the x and y size ratio.
 * 
 * Pasted LOIs are assigned the user of the pasting manager.
 *
 */
public class LOIClipboard {
	private LOIManager axialManagerCopied, coronalManagerCopied, sagittalManagerCopied;
	private LOIShape[] axialShapes, coronalShapes, sagittalShapes; // Each slice direction has an array of [slice#] = LOIShape.
	private int pasteColor;
	
	private int copiedSliceDirection, copiedSliceNum;
	private boolean isVOIMode;

	/**
	 * Prepares the clipboard with the selected contents of the managers for when paste is called.
	 */
	public void copy(LOIManager axialManager, LOIManager coronalManager, LOIManager sagittalManager, boolean voiMode) {
		axialManagerCopied = axialManager;
		coronalManagerCopied = coronalManager;
		sagittalManagerCopied = sagittalManager;
		
		axialShapes = axialManager.getAllSelectedClone();
		coronalShapes = coronalManager.getAllSelectedClone();
		sagittalShapes = sagittalManager.getAllSelectedClone();
		
		// The slice direction and number are read only from the axial manager.
		copiedSliceDirection = axialManager.getMainSliceDirection();
		copiedSliceNum = axialManager.getMainSliceNumber();
		isVOIMode = voiMode;
	}
	
	/**
	 * Return a byte where each bit represents a specific color got in the clipboard.
	 */
	public byte getCopyMask() {
		byte copyMask = 0;
		
		if (axialShapes != null) {
			for (int ctr = 0; ctr < axialShapes.length; ctr++) {
				for (LOIShape currentLOI = axialShapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
					// The compound assignment narrows to byte, so only colors 0 to 7 set a bit;
					// any higher color leaves the mask unchanged.
					copyMask |= 1 << currentLOI.getColor();
				}
			}
		}
		if (coronalShapes != null) {
			for (int ctr = 0; ctr < coronalShapes.length; ctr++) {
				for (LOIShape currentLOI = coronalShapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
					copyMask |= 1 << currentLOI.getColor();
				}
			}
		}
		if (sagittalShapes != null) {
			for (int ctr = 0; ctr < sagittalShapes.length; ctr++) {
				for (LOIShape currentLOI = sagittalShapes[ctr]; currentLOI != null; currentLOI = currentLOI.getNext()) {
					copyMask |= 1 << currentLOI.getColor();
				}
			}
		}
		
		return copyMask;
	}
	
	/**
	 * Paste data into managers. If the VOI mode, then all managers are scaled. Otherwise, the copied slice is pasted into the current slice.
	 */
	public void paste(LOIManager axialManager, LOIManager coronalManager, LOIManager sagittalManager) {
		if (isVOIMode) {
			// The x and y ratios come from the axial managers, the z ratio from the y size of the coronal managers.
			double ratioX = axialManagerCopied.getXSize() / axialManager.getXSize();
			double ratioY = axialManagerCopied.getYSize() / axialManager.getYSize();
			double ratioZ = coronalManagerCopied.getYSize() / coronalManager.getYSize();
			
			for (int ctr = 0; ctr < axialShapes.length; ctr++) {
				// Axial slices are stacked along z, so the index is scaled by ratioZ and rounded.
				// With ratioZ 0.5, slice 5 goes to Math.round(2.5) = 3. Indices at or beyond the
				// pasting slice count are skipped, and two copied slices can land on the same
				// index.
				int sliceToPaste = (int)Math.round(ctr * ratioZ);
				if (sliceToPaste < axialManager.getSlices()) {
					pasteShapes(axialShapes[ctr], axialManager, sliceToPaste, ratioX, ratioY, pasteColor);
				}
			}
			
			// Coronal slices are stacked along y, so shapes are scaled in x and z.
			for (int ctr = 0; ctr < coronalShapes.length; ctr++) {
				int sliceToPaste = (int)Math.round(ctr * ratioY);
				if (sliceToPaste < coronalManager.getSlices()) {
					pasteShapes(coronalShapes[ctr], coronalManager, sliceToPaste, ratioX, ratioZ, pasteColor);
				}
			}
			
			// Sagittal slices are stacked along x, so shapes are scaled in y and z.
			for (int ctr = 0; ctr < sagittalShapes.length; ctr++) {
				int sliceToPaste = (int)Math.round(ctr * ratioX);
				if (sliceToPaste < sagittalManager.getSlices()) {
					pasteShapes(sagittalShapes[ctr], sagittalManager, sliceToPaste, ratioY, ratioZ, pasteColor);
				}
			}
		} else {
			// Paste to the current slicing direction.
			int pastingSliceDirection = axialManager.getMainSliceDirection();
			int pastingSliceNum = axialManager.getMainSliceNumber();
			
			// Get the shapes to paste.
			LOIShape[] shapes = null;
			double copiedX, copiedY;
			// 0 means axial and 1 coronal; any other value is treated as sagittal.
			if (this.copiedSliceDirection == 0) {
				shapes = axialShapes;
				copiedX = axialManagerCopied.getXSize();
				copiedY = axialManagerCopied.getYSize();
			} else if (this.copiedSliceDirection == 1) {
				shapes = coronalShapes;
				copiedX = coronalManagerCopied.getXSize();
				copiedY = coronalManagerCopied.getYSize();
			} else {
				shapes = sagittalShapes;
				copiedX = sagittalManagerCopied.getXSize();
				copiedY = sagittalManagerCopied.getYSize();
			}
			
			LOIManager manager = null;
			double pasteX, pasteY;
			if (pastingSliceDirection == 0) {
				manager = axialManager;
				pasteX = axialManager.getXSize();
				pasteY = axialManager.getYSize();
			} else if (pastingSliceDirection == 1) {
				manager = coronalManager;
				pasteX = coronalManager.getXSize();
				pasteY = coronalManager.getYSize();
			} else {
				manager = sagittalManager;
				pasteX = sagittalManager.getXSize();
				pasteY = sagittalManager.getYSize();
			}
			
			// The slice number was taken from the axial manager at copy time and indexes the array
			// of the copied direction.
			pasteShapes(shapes[this.copiedSliceNum], manager, pastingSliceNum, copiedX / pasteX, copiedY / pasteY, pasteColor);
		}
	}
	
	private static void pasteShapes(LOIShape shapes, LOIManager pastingManager, int pastingSlice, double ratioX, double ratioY, int pasteColor) {
		if (shapes != null) {
			LOIShape pastingShapes = new LOIShape(shapes, ratioX, ratioY);
			pastingShapes.setSlice(pastingSlice);
			pastingShapes.setSelectedState(false); // The first pasted shape is not selected.
			pastingShapes.setUser(pastingManager.getUser());
			// A negative paste color keeps each shape's copied color. The field starts at 0, so
			// pasted shapes get color 0 until a setter is called.
			if (pasteColor >= 0) {
				pastingShapes.setColor(pasteColor);
			}
			
			LOIShape pastingShapesCurrent = pastingShapes;
			// The head was copied above, so the loop copies only its successors. Each copy is
			// appended to the new chain in the same order.
			for (LOIShape currentLOI = shapes; currentLOI.getNext() != null; currentLOI = currentLOI.getNext()) {
				LOIShape tempLOI = new LOIShape(currentLOI.getNext(), ratioX, ratioY);
				tempLOI.setSlice(pastingSlice);
				tempLOI.setSelectedState(false);
				tempLOI.setUser(pastingManager.getUser());
				pastingShapesCurrent.setNext(tempLOI);
				pastingShapesCurrent = pastingShapesCurrent.getNext();
				if (pasteColor >= 0) {
					pastingShapesCurrent.setColor(pasteColor);
				}
			}
			
			// Only the head is added; the rest of the chain is reached through it.
			pastingManager.addLOI(pastingShapes);
		}
	}
	
	public void setPasteColor(int aColor) {
		pasteColor = aColor;
	}
	
	public void setPasteColorAsCopyColor() {
		pasteColor = -1;
	}
	
	public boolean hasContents() {
		return axialShapes != null; // Only check for this because all the rest of the shapes SHOULD be there.
	}
	
	public void reset() {
		sagittalShapes = null;
		coronalShapes = null;
		axialShapes = null;
	}
	
	/**
	 * Returns true if the clipboard has contents to paste.
	 */
	public boolean canPaste() {
		return hasContents();
	}
}
