/*
 * Shows a snapping horizontal slider for choosing a frame of a ProjectionViewer and keeps the
 * slider and viewer in step in both directions. updateProjectionManager sizes the slider to the
 * viewer's frame count and places its knob. stateChanged sends user moves back to the viewer and
 * stops its animation. The freezeState flag stops the slider events raised by the update itself
 * from reaching the viewer.
 */
package edu.garsalio.ric.mango.viewerprojection.components.projectionmanager;

import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectionManager extends JPanel implements ChangeListener {
    private static final long serialVersionUID = 1L;

    private final ProjectionViewer viewer;
    private JSlider slider;
    private boolean initialized;
    private boolean freezeState;

    public ProjectionManager(ProjectionViewer viewer) {
        this.viewer = viewer;
        createUI();
    }

    private void createUI() {
        slider = new JSlider();
        slider.setPaintTicks(true);
        slider.setSnapToTicks(true);
        slider.addChangeListener(this);

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(slider);
    }

    public void updateProjectionManager() {
        freezeState = true;
        int num = viewer.getNumFrames();
        slider.setMaximum(num - 1);
        // More than 25 frames gets major ticks every 5 and minor ticks every 1, so 40 frames marks
        // 0, 5, ..., 35; otherwise each frame is a major tick.
        if(num > 25) {
            slider.setMajorTickSpacing(5);
            slider.setMinorTickSpacing(1);
        } else {
            slider.setMajorTickSpacing(1);
        }
        
        if(initialized) {
        	// The modulo keeps a stored index inside 0..num-1 when the frame count has shrunk or the
        	// index has turned below 0. For example, index 30 with 24 frames shows 6, and -1 shows 23.
        	slider.setValue(Math.floorMod(viewer.getProjectionIndex(), num));
        } else {
            initialized = true;
        	slider.setValue(0);	
        }        
        freezeState = false;
    }

    public void stateChanged(ChangeEvent ce) {
        // Any user move stops the animation, even one that lands on the current index.
        if(!freezeState) {
            if(viewer.getProjectionIndex() != slider.getValue()) {
                viewer.setProjectionIndex(slider.getValue());
            }
            viewer.stopAnimatingQuietly();
        }
    }
    
    public boolean isInitialized() {
    	return initialized;
    }
    
    public void setInitialized(boolean initialized) {
    	this.initialized = initialized;
    }
}
