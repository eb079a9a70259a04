/*
 * Shows one surface's name with an "Include Colors" check box and reports the surface, its file
 * name and the box's state through WebpageSurface. The box's default comes from the surface's
 * overlays and material color, and the user can change it before isUsingColors reads it.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Surface;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SurfacePanel extends JPanel implements WebpageSurface {
    private JCheckBox surfaceColors;
    private final CompositeSurface surface;
    private final static long serialVersionUID = 1L;
    
    public SurfacePanel(CompositeSurface surface) {
        this.surface = surface;
        
        createUI();
    }

    @Override
    public Surface getSurface() {
        return surface;
    }
    
    @Override
    public String getSurfaceName() {
        // A surface named "lh" gives "lh_surf.surf.gii".
        return surface.getName()+"_surf.surf.gii";
    }

    @Override
    public boolean isUsingColors() {
        return surfaceColors.isSelected();
    }
    
    private void createUI() {
        JLabel nameLabel = new JLabel(surface.getName());
        surfaceColors = new JCheckBox("Include Colors");
        // Pre-checked when the surface has any overlay or its material color is not white.
        surfaceColors.setSelected(CollectionUtilities.isNotEmpty(surface.getOverlays()) ||  !surface.getMaterial().getColor().equals(Color.WHITE));
        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalStrut(4));
        panel.add(nameLabel);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(surfaceColors);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(panel);
    }
}
