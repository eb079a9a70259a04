package edu.garsalio.ric.roi;

import java.nio.ByteBuffer;

/**
 * Used and selected ROIs are each reported as a single byte, so one call can flag at most eight.
 */
public interface ROIMaskManager {
	public void replaceROIMaskValue(int x, int y, int z, byte value);

	public void addROIMaskValue(int x, int y, int z, byte adjustByte);

	public byte getROIMaskValue(int x, int y, int z);
	
	public void roiMaskOperationCompleted();
	
	public void roiMaskOperationCompleted(String msg);

	public byte getUsedROIs();

	public byte getSelectedROIs();

	public ByteBuffer getROIMaskBuffer();
}
