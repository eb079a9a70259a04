/*
 * Implements WebpageSurface from a surface alone, with no user choice about colors.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.Color;

public class WebpageSurfaceImpl implements WebpageSurface {
    private final Surface surface;
    
    public WebpageSurfaceImpl(Surface surface) {
        this.surface = surface;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public String getSurfaceName() {
        return surface.getName()+"_surf.surf.gii";
    }

    @Override
    public boolean isUsingColors() {
        // Applies the same rule as SurfacePanel's default check box: overlays present or a
        // non-white material color. It is worked out afresh on each call.
        return CollectionUtilities.isNotEmpty(((CompositeSurface)surface).getOverlays()) ||  !((CompositeSurface)surface).getMaterial().getColor().equals(Color.WHITE);
    }
}
