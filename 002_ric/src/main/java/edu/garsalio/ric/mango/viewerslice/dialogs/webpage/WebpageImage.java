/*
 * Describes one image for page export: its file, display range, opacity, color tables and optional
 * parametric partner volume.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;

import java.io.File;

public interface WebpageImage {
    public double getMax();
    public double getMin();
    public File getFile();
    public double getAlpha();
    public LookupTableManager getColorTable();
    public String getColorTableName();
    public String getColorTableNameParametric(); 
    public LookupTableManager getColorTableParametric();
    public ScreenVolume getParametricPartner();
    public ScreenVolume getScreenVol();
}
