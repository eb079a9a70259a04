/*
 * Implements WebpageImage straight from a volume's current state, with no widgets. Each value is
 * read from the volume when the getter is called, so it follows any later change to the volume.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;

import java.io.File;

public class WebpageImageImpl implements WebpageImage {
    private final ScreenVolume screenVolume;
    private final ScreenVolume parametricPartner;
    
    public WebpageImageImpl(ScreenVolume screenVolume) {
        this.screenVolume = screenVolume;
        // With no partner, getParametricPartner returns null.
        this.parametricPartner = null;
    }
    
    public WebpageImageImpl(ScreenVolume screenVolume, ScreenVolume parametricPartner) {
        this.screenVolume = screenVolume;
        this.parametricPartner = parametricPartner;
    }

    @Override
    public double getMax() {
        // Uses the volume's dynamic screen range, not the screen min and max that ImagePanel
        // starts from.
        return screenVolume.getDynamicScreenMax();
    }

    @Override
    public double getMin() {
        return screenVolume.getDynamicScreenMin();
    }

    @Override
    public File getFile() {
        // The file is built from the volume's URI.
        return new File(screenVolume.getURI());
    }

    @Override
    public double getAlpha() {
        // The 0–255 alpha integer becomes 0.0–1.0; for example, 128 gives about 0.502.
        return screenVolume.getAlphaInteger()/255.0;
    }

    @Override
    public LookupTableManager getColorTable() {
        return screenVolume.getLookupTableManager();
    }

    @Override
    public String getColorTableName() {
        return screenVolume.getLookupTableManager().getName();
    }
    
    @Override
    public String getColorTableNameParametric() {
        // Reads the partner's current color table directly rather than building a new one.
        return parametricPartner.getLookupTableManager().getName();
    }
    
    @Override
    public LookupTableManager getColorTableParametric() {
        return parametricPartner.getLookupTableManager();
    }
    
    @Override
    public ScreenVolume getParametricPartner() {
        return parametricPartner;
    }
    
    @Override
    public ScreenVolume getScreenVol() {
        return screenVolume;
    }
}
