/*
 * Describes one surface for page export.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.visualization.surface.primitives.Surface;

public interface WebpageSurface {
    public Surface getSurface();
    public String getSurfaceName();
    public boolean isUsingColors();
}
