/*
 * Keeps up to 64 slice viewers in step by copying one viewer's state to every other registered
 * viewer. The copied state can be the current coordinate with its slice direction, the main slice
 * position, the series timepoint, or the zoom factor. Free slots are null entries in a fixed
 * array, and each sync loop skips the nulls and the viewer the change came from. The type and zoom
 * fields are only stored and returned here.
 */
package edu.garsalio.ric.mango.viewerslice;

import edu.garsalio.ric.volume.Coordinate;

public class SliceViewerSyncer
{
	private final SliceViewer[] viewers = new SliceViewer[SliceViewerSyncer.MAX_NUM];

	private int type = SliceViewerSyncer.TYPE_NONE;

	private boolean zoom;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_MAIN = 1;
	public static final int TYPE_VIEWER = 2;
	public static final int MAX_NUM = 64;

	/**
	 * Fills the first empty slot; when all 64 are taken the viewer is silently not added, and
	 * adding the same viewer twice uses two slots.
	 */
	public void addViewer(SliceViewer viewer)
	{
		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] == null)
			{
				viewers[ctr] = viewer;
				break;
			}
		}
	}

	/**
	 * Scans every slot instead of stopping at the first match, so a viewer added twice is fully
	 * removed.
	 */
	public void removeViewer(SliceViewer viewer)
	{
		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] == viewer) viewers[ctr] = null;
		}
	}

	public void sync(SliceViewer viewer, Coordinate coor, int labelType)
	{
		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] != null)
			{
				if (viewers[ctr] != viewer)
				{
					viewers[ctr].setCurrentCoordinate(coor, labelType);
					viewers[ctr].setMainSliceDirection(viewer.getMainSliceDirection());
				}
			}
		}
	}

	public void syncMain(SliceViewer viewer, int labelType)
	{
		int xLoc = viewer.getMainScreenSlice().getCurrentX();
		int yLoc = viewer.getMainScreenSlice().getCurrentY();

		double xPos = xLoc * viewer.getMainScreenSlice().getXSize();
		double yPos = yLoc * viewer.getMainScreenSlice().getYSize();

		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] != null)
			{
				if (viewers[ctr] != viewer)
				{
					// Label type 0 sends voxel indices; any other type sends positions scaled by
					// voxel size, so index 10 with a size of 0.5 becomes 5.0.
					if (labelType == 0) viewers[ctr].setMainCoordinate(xLoc, yLoc);
					else viewers[ctr].setMainCoordinate(xPos, yPos);
				}
			}
		}
	}

	public void syncSeries(SliceViewer viewer, int seriesPoint)
	{
		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] != null)
			{
				// Viewers with their own overlay timeseries keep their timepoint; the rest change
				// base volume timepoint, redraw and retitle.
				if (viewers[ctr] != viewer && !viewers[ctr].hasOverlayTimeseries())
				{
					viewers[ctr].getBaseVolume().setCurrentTimepoint(seriesPoint);
					viewers[ctr].updateViewer();
					viewers[ctr].updateWindowTitle();
				}
			}
		}
	}

	public void syncZoom(SliceViewer viewer)
	{
		double zoomFactor = viewer.getZoomFactor();

		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] != null)
			{
				if (viewers[ctr] != viewer)
				{
					// Only this method resets each target's zoom location before copying the
					// factor; syncZoomLocation copies the factor alone.
					viewers[ctr].setZoomLocation();
					viewers[ctr].setZoomFactor(zoomFactor, false);
					viewers[ctr].setZoomFactorPrevious(zoomFactor);
				}
			}
		}
	}

	public void syncZoomLocation(SliceViewer viewer)
	{
		double zoomFactor = viewer.getZoomFactor();

		for (int ctr = 0; ctr < SliceViewerSyncer.MAX_NUM; ctr++)
		{
			if (viewers[ctr] != null)
			{
				if (viewers[ctr] != viewer)
				{
					viewers[ctr].setZoomFactor(zoomFactor, false);
					viewers[ctr].setZoomFactorPrevious(zoomFactor);
				}
			}
		}
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isZoom()
	{
		return zoom;
	}

	public void setZoom(boolean zoom)
	{
		this.zoom = zoom;
	}
}
