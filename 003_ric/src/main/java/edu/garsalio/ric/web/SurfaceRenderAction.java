/*
 * Turns the command strings of the 3D surface viewer's menus and buttons into calls on a
 * SurfaceRender, or on a MangoAppletSurfaceViewer before any surface exists.
 * actionPerformed(String) is one long if/else chain that matches commands by exact text or by
 * prefix. Prefix commands carry a shape name or a marker or line number, which is cut out of the
 * string at fixed offsets. Dialog commands wrap a panel in JOptionPaneFocusable, often with custom
 * buttons that store a result on the shared JOptionPane, and apply the panel's values only on
 * YES_OPTION. Build and abort are handled first, and other commands are dropped while a surface is
 * being created or, except for rebuild, before one is initialized. Each branch that does not
 * return ends with a surface redraw and a menu update.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.visualization.BackgroundPanel;
import edu.garsalio.ric.visualization.BuildSurfacePanel;
import edu.garsalio.ric.visualization.ColorPanel;
import edu.garsalio.ric.visualization.LightingPanel;
import edu.garsalio.ric.visualization.Marker;
import edu.garsalio.ric.visualization.MarkerLine;
import edu.garsalio.ric.visualization.OverlayPanel;
import edu.garsalio.ric.visualization.ShapeBuilder;
import edu.garsalio.ric.visualization.SurfaceColorUpdater;
import edu.garsalio.ric.visualization.SurfaceFactory;
import edu.garsalio.ric.visualization.SurfaceInfo;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceShape;
import edu.garsalio.ric.volume.Coordinate;

import java.applet.Applet;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.j3d.TriangleStripArray;
import javax.swing.AbstractAction;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import netscape.javascript.JSObject;

/**
 * Defines the action of a GUI component of the surface viewer in the MangoApplet.
 * This class handles the command of the GUI component that was selected.
 *
 * @see SurfaceRender
 */
public class SurfaceRenderAction extends AbstractAction {
    /**
     * Renderer that nearly every command acts on. Only the first constructor sets it, so it is
     * null in an action built around a viewer. Such an action can only serve "Build Surface...",
     * which returns before render is read.
     */
    private SurfaceRender        render;
    /**
     * Viewer used only by the "Build Surface..." branch, both to build the surface and to find the
     * executive that parents its dialog. Only the second constructor sets it, so it is null when
     * the action wraps a renderer.
     */
    private MangoAppletSurfaceViewer surfaceViewer;

    private static final long serialVersionUID = 1L;
    
    /**
     * SurfaceRenderAction constructor
     *
     * @param text    text to add to GUI component
     * @param aRender reference to the surface renderer
     */
    public SurfaceRenderAction(String text, SurfaceRender aRender) {
        // The text becomes the action's NAME. Swing buttons and menu items made from the action
        // show it as their label, and when no action command is set they report it as their
        // command, which is the string tested in actionPerformed(String).
        super(text);
        render = aRender;

    }
    
    /**
     * SurfaceRenderAction constructor.
     * This sets the surface viewer when the renderer is not used.
     *
     * @param text    text to add to GUI component
     * @param aViewer reference to the surface viewer
     */
    public SurfaceRenderAction(String text, MangoAppletSurfaceViewer aViewer) {
        // Same naming as the renderer form. Here render stays null, so only the build command may
        // be sent to this instance.
        super(text);
        surfaceViewer = aViewer;

    }

    /**
     * Actions that occur based on the GUI component that was selected.
     *
     * @param ae the action event that occurred
     */
    public void actionPerformed(ActionEvent ae) {
        // The command string, not the source component, picks the branch, so any component whose
        // command equals one of the strings below gets the same behavior. The string overload can
        // also be called directly without an event.
        String actionCommand = ae.getActionCommand();
        actionPerformed(actionCommand);
    }

    /**
     * Actions that occur based on the GUI component that was selected.
     *
     * @param actionCommand the action that occurred
     */
    public void actionPerformed(String actionCommand) {
        // surface viewer not created
        if (actionCommand.equals("Build Surface...")) {
            // createSurfacePanel() fills the panel before it is wrapped. The executive returned by
            // the viewer must implement JOptionPaneUser, or the cast throws ClassCastException
            // before any dialog appears.
            final BuildSurfacePanel dialog = new BuildSurfacePanel(surfaceViewer);
            dialog.createSurfacePanel();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable((JOptionPaneUser) surfaceViewer.getMangoExecutive(), dialog, "Build Options", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            // The underlying pane is final so the anonymous listeners can capture it. Each custom
            // button writes its result with setValue and then hides the pane.
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // OK closes the dialog only when the panel's zero-threshold check passes. When
                    // it fails, no value is stored and the pane stays open, so the user can change
                    // the settings or cancel.
                    if (dialog.passZeroThresholdCheck()) {
                        jop.setValue(JOptionPane.YES_OPTION);
    		            jop.setVisible(false);
                    }
                }
    		});
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    // Cancel stores CANCEL_OPTION, not YES_OPTION, and YES_OPTION is the only
	    		    // result that leads to a build below.
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
	 	    // The two custom buttons replace the pane's options, and making OK the initial value
	 	    // gives it the initial focus.
	 	    final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
	 	    
            // Only YES_OPTION builds the surface. A failure inside buildSurface is printed to
            // standard error with a "Build Surface:" prefix and not rethrown.
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                try {
                    surfaceViewer.buildSurface(dialog.getBuildParameters());
                } catch(Exception ex) {
                    System.err.println("Build Surface: " + ex.getMessage());
                }
            }
            // This return is required because in this instance render may be null, and falling
            // through would reach render.isCreating(). It also skips the final redraw and menu
            // update.
            return;
        } else if (actionCommand.equals("Abort Processing")) {
        	// Abort is tested before the isCreating() guard below, so it is the one renderer
        	// command that still gets through while a build is running.
        	render.setAsKilled();
            return;
        }
        // if the surface is being built, don't allow anything else
        else if (render.isCreating()) {
            // Every later command, including rebuild, is dropped while a surface is being created.
            // This return also skips the final updateSurface() and updateMenu().
            return;
        }
        // rebuild the current surface
        else if (actionCommand.equals("Rebuild Surface...")) {
            // Rebuild sits before the isInitialized() guard, so it runs even when no surface has
            // been built yet. The panel comes from the renderer's viewer, the dialog is parented
            // on the surface viewer frame, and it keeps the JOptionPaneFocusable's own buttons
            // rather than custom ones.
            final BuildSurfacePanel dialog = new BuildSurfacePanel(render.getViewer());
            dialog.createSurfacePanel();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Build Options", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            int selection = jopf.show();
            // isCreating() is tested again after the dialog closes, so a rebuild is not started on
            // top of a build that began while the dialog was open. Failures print with a "Rebuild
            // Surface:" prefix. Unlike the first build, this branch does not return, so the final
            // refresh still runs.
            if (selection == JOptionPane.YES_OPTION && !render.isCreating()) {
                try {
                    render.buildSurface(dialog.getBuildParameters());
                } catch (Exception ex) {
                    System.err.println("Rebuild Surface: " + ex.getMessage());
                }
            }
        }
        // surface is not built yet
        else if (!render.isInitialized()) {
            // The commands below all need a built surface. Before initialization they are ignored
            // and the final refresh is skipped.
            return;
        }
        // the position panel is selected
        else if (actionCommand.equals("Position")) {
            // This and the display toggles that follow read the current flag and write its
            // inverse, so sending the same command twice restores the original state.
            render.setShowingInfoPanel(!render.isShowingInfoPanel());
        }
        // the show main slice plane is selected
        else if (actionCommand.equals("Main Slice Plane")) {
            // show main slice plane
            render.setShowingMainPlane(!render.isShowingMainPlane());
            // update current view plane
            render.updateActivePlaneViews();
        }
        // the show all slice planes is selected
        else if (actionCommand.equals("All Slice Planes")) {
            // show all slice planes
            render.setShowingAllPlanes(!render.isShowingAllPlanes());
            // update current view plane
            render.updateActivePlaneViews();
        }
        // the show cut planes is selected
        else if (actionCommand.equals("Cut Planes")) {
            // show all cut planes
            render.setShowingCutPlanes(!render.isShowingCutPlanes());
            // update the view planes
            render.updateActivePlaneViews();
        }
        // the show all cut planes is selected
        else if (actionCommand.equals("All Cut Planes")) {
            // turn all cut planes off when all are in use, otherwise turn them all on
            if (render.isUsingAxialCutPlane() && render.isUsingCoronalCutPlane() && render.isUsingSagittalCutPlane()) {
                // All three cut planes must already be on for this command to turn them off. With
                // any one off, it turns all three on: for example, axial and coronal on with
                // sagittal off leaves all three on and the inside of the surface shown.
                render.setUsingAllCutPlanes(false);
            } else {
                // show all cut planes
                render.setUsingAllCutPlanes(true);
                // Turning the cut planes on also shows the surface's inside, as the single-plane
                // commands do. Turning them off leaves that flag as it was.
                render.setShowingSurfaceInternal(true);
            }
            // These are the same three updates, in the same order, as each single cut-plane
            // command: plane views, model clips, then textures.
            render.updateActivePlaneViews();
            render.updateModelClips();
            render.updateTextures();
        }
        // the axial cut plane is selected
        else if (actionCommand.equals("Axial Cut Plane")) {
            // use the axial cut plane
            render.setUsingAxialCutPlane(!render.isUsingAxialCutPlane());
            // if any cut plane is used, show the surface as internal
            if (render.isUsingAxialCutPlane()) {
                // Internal display is forced on only when this toggle turned the plane on. Turning
                // the plane off never clears it, even when no cut plane remains in use.
                render.setShowingSurfaceInternal(true);
            }
            // update the surface
            render.updateActivePlaneViews();
            // Clips and textures are refreshed after every toggle, in either direction, so the
            // model follows the new set of active cut planes.
            render.updateModelClips();
            render.updateTextures();
        }
        // the coronal cut plane is selected
        else if (actionCommand.equals("Coronal Cut Plane")) {
            // use the coronal cut plane
            render.setUsingCoronalCutPlane(!render.isUsingCoronalCutPlane());
            // if any cut plane is used, show the surface as internal
            if (render.isUsingCoronalCutPlane()) {
                render.setShowingSurfaceInternal(true);
            }
            // update the surface
            render.updateActivePlaneViews();
            render.updateModelClips();
            render.updateTextures();
        }
        // the sagittal cut plane is selected
        else if (actionCommand.equals("Sagittal Cut Plane")) {
            // use the sagittal cut plane
            render.setUsingSagittalCutPlane(!render.isUsingSagittalCutPlane());
            // if any cut plane is used, show the surface as internal
            if (render.isUsingSagittalCutPlane()) {
                render.setShowingSurfaceInternal(true);
            }
            // update the surface
            render.updateActivePlaneViews();
            render.updateModelClips();
            render.updateTextures();
        }
        // the sticky choice is selected
        else if (actionCommand.equals("Stick to Slice Viewer")) {
            // Only a change to sticky sends state: the viewer's doSticky is called with this
            // renderer at once. Turning sticky off sends nothing.
            render.setSticky(!render.isSticky());
            // send the sticky information
            if (render.isSticky()) {
                render.getViewer().doSticky(render);
            }
        }
        // the maximize choice is selected
        else if (actionCommand.equals("Maximize")) {
            // The window commands act on the surface viewer frame directly and change no renderer
            // flags, though the final updateSurface() still runs after them.
            render.getSurfaceViewerFrame().maximize();
        }
        // the zoom in choice is selected
        else if (actionCommand.equals("Zoom In")) {
            render.getSurfaceViewerFrame().incrementSize();
        }
        // the zoom out choice is selected
        else if (actionCommand.equals("Zoom Out")) {
            render.getSurfaceViewerFrame().decrementSize();
        }
        // the minimize choice is selected
        else if (actionCommand.equals("Minimize")) {
            // Iconifies the frame through the standard AWT Frame state constant rather than a
            // method of the frame.
            render.getSurfaceViewerFrame().setState(java.awt.Frame.ICONIFIED);
        }
        // the get info choice is selected
        else if (actionCommand.equals("Get Info")) {
            // The info window is cached on the frame. The first request creates it and stores it
            // with setInfo. Later requests reuse it, refresh it with updateInfo() and make it
            // visible again.
            SurfaceInfo si = render.getSurfaceViewerFrame().getInfo();
            if (si == null) {
                si = new SurfaceInfo(render);
                render.getSurfaceViewerFrame().setInfo(si);
            } else {
                si.updateInfo();
                si.setVisible(true);
            }
        }
        // the save position choice is selected
        else if (actionCommand.equals("Save Position")) {
            // Save, go-to-saved and reset all delegate to the renderer; the saved view is held
            // there, not in this action.
            render.savePosition();
        }
        // go to saved position
        else if (actionCommand.equals("Go To Saved Position")) {
            render.gotoSavedPosition();
        }
        // reset the position of the surface to its original view point
        else if (actionCommand.equals("Reset Position")) {
            render.resetPosition();
        }
        // the lighting choice is selected
        else if (actionCommand.equals("Lighting...")) {
            // get the current lighting parameters
            final LightingPanel dialog = new LightingPanel(render.getAmbient(),
                                                           render.getDiffuse(),
                                                           render.getEmissive(),
                                                           render.getSpecular(),
                                                           render.getShininess(),
                                                           render.getPolygonType());
            // The panel is seeded with the renderer's current ambient, diffuse, emissive,
            // specular, shininess and polygon type, so Cancel leaves them untouched and OK writes
            // back whatever the panel then holds.
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Lighting Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
            // Default resets the panel's fields but stores no value and leaves the pane open. The
            // defaults reach the renderer only if OK is pressed afterwards.
            JButton buttonDefault = new JButton("Default");
            buttonDefault.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dialog.setToDefault();
                }
            });
	 	    final Object[] options = {buttonOk, buttonCancel, buttonDefault};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // The five lighting values are applied in one call and the polygon type in a
                // separate one, both only on OK.
                render.setLightingParameters(dialog.getAmbient(),
                                           dialog.getDiffuse(),
                                           dialog.getEmissive(),
                                           dialog.getSpecular(),
                                           dialog.getShininess());
                render.setPolygonType(dialog.getPolygonType());
             }
        }
        // the shape lighting options is selected
        else if (actionCommand.startsWith("Shapes Lighting")) {
            // "Shapes Lighting" is 15 characters, and substring(17) drops two more, so exactly two
            // separator characters must sit between the prefix and the shape name. For example,
            // "Shapes Lighting: A" yields "A", which is then looked up among the renderer's added
            // shapes.
            String name = actionCommand.substring(17);
            SurfaceShape addedShape = render.getAddedShape(name);
            // get the current shape lighting parameters
            final LightingPanel dialog = new LightingPanel(addedShape.getAmbient(),
                                                     addedShape.getDiffuse(),
                                                     addedShape.getEmissive(),
                                                     addedShape.getSpecular(),
                                                     addedShape.getShininess(),
                                                     addedShape.getPolygonType());
            // Same OK/Cancel/Default layout as the surface lighting dialog, but it is seeded from,
            // and writes back to, the named shape instead of the renderer.
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Lighting Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
            JButton buttonDefault = new JButton("Default");
            buttonDefault.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dialog.setToDefault();
                }
            });
	 	    final Object[] options = {buttonOk, buttonCancel, buttonDefault};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // Applied to this shape only; the main surface's lighting is unchanged.
                addedShape.setLightingParameters(dialog.getAmbient(),
                	                           dialog.getDiffuse(),
                	                           dialog.getEmissive(),
                	                           dialog.getSpecular(),
                	                           dialog.getShininess());
                addedShape.setPolygonType(dialog.getPolygonType());
             }
        }
        // the background choice is selected
        else if (actionCommand.equals("Background...")) {
            // Color3f.get() converts the current and default background colors to java.awt.Color
            // for the panel, which also receives the renderer.
            final BackgroundPanel dialog = new BackgroundPanel(render,
                                                               render.getBackgroundColor().get(),
                                                               render.getDefaultBackgroundColor().get());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Backgound Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
	 	    final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // The panel's AWT color is turned back into a Color3f. updateSurface() redraws
                // right away, before the general refresh at the end of the method.
                render.setBackgroundColor(new Color3f(dialog.getColor()));
                // update the surface
                render.updateSurface();
            }
        }
        // the color choice is selected
        else if (actionCommand.equals("Color...")) {
            // get the current color parameters
            final ColorPanel dialog = new ColorPanel(render,
                                               render.getColor().get(),
                                               Color.WHITE,
                                               render.isUsingTransparency(),
                                               render.isSmoothShading());
            // The color panel starts from the surface's current color, with white as its default
            // and the current transparency and smooth-shading flags.
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Color Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
             buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
            });
            final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // set the new color, transparency value, and shading to use
                render.setColor(new Color3f(dialog.getColor()));
                // Color, transparency and smooth shading are applied together, and only on OK.
                render.setTransparency(dialog.isUsingTransparency());
                render.setUseSmoothShading(dialog.isNiceShade());
                // update the vertex colors
                if (!render.isIgnoringVertexColors() && render.getSurfaceOverlays().size() > 0) {
                    // Vertex colors are recomputed only when the renderer does not ignore them and
                    // at least one overlay is on the surface. The geometry is cast to
                    // TriangleStripArray, and SurfaceColorUpdater rewrites its colors inside Java
                    // 3D's updateData callback. The color data comes from getColorRefFloat() when
                    // SurfaceRender.isJava3D_3_1() is true, and from getColorRefBuffer()
                    // otherwise.
                    if (SurfaceRender.isJava3D_3_1()) {
                        ((TriangleStripArray)render.getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(render,
                            ((TriangleStripArray)render.getShape3D().getGeometry()).getColorRefFloat(),
                             render.getSurfaceOverlays(), render.getColor()));
                    } else {
                        ((TriangleStripArray)render.getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(render,
                                                                                        ((TriangleStripArray)render.getShape3D().getGeometry()).getColorRefBuffer(),
                                                                                        render.getSurfaceOverlays(),
                                                                                        render.getColor()));
                    }
                }
            }
        }
        // overlay options choice is selected
        else if (actionCommand.equals("Overlay...")) {
            // This dialog has no Cancel, and the result of show() is never read, so whatever the
            // panel did to the renderer stands however the pane is closed.
            final OverlayPanel dialog = new OverlayPanel(render);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Overlay Options", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
    		});	 	            
            // Update All calls searchAllSurfaceOverlays() on the panel without storing a value or
            // closing the pane.
            JButton buttonUpdate = new JButton("Update All...");
            buttonUpdate.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dialog.searchAllSurfaceOverlays();
                }
            });
            Object[] options = null;
            // Update All is offered only with a real viewer and at least one surface overlay. With
            // a dummy viewer or no overlays, the dialog shows OK alone.
            if (!render.usesDummyViewer() && render.getSurfaceOverlays().size() > 0) {
                options = new Object[] {buttonOk, buttonUpdate};
            } else {
                options = new Object[] {buttonOk};
            }
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
	    
            jopf.show();
        }
        // the shape overlay choice is selected
        else if (actionCommand.startsWith("Shapes Overlay")) {
            // "Shapes Overlay" is 14 characters, and substring(16) likewise skips a two-character
            // separator before the shape name.
            String name = actionCommand.substring(16);
            SurfaceShape addedShape = render.getAddedShape(name);
            final OverlayPanel dialog = new OverlayPanel(render, addedShape);
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Overlay Options", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("Ok");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
    		});	 	            
            // Add Overlay calls addOverlay() on the panel built for this shape and keeps the pane
            // open. As with the surface overlay dialog, the result of show() is not checked.
            JButton buttonAdd = new JButton("Add Overlay...");
            buttonAdd.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    dialog.addOverlay();
                }
            });
            Object[] options = {buttonOk, buttonAdd};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
        
            jopf.show();
        }
        // the shapes colors options choice is selected
        else if (actionCommand.startsWith("Shapes Color")) {
            // "Shapes Color" is 12 characters, and substring(14) skips a two-character separator.
            // Unlike the surface color dialog, the shape's own default color replaces white as the
            // panel's default.
            String name = actionCommand.substring(14);
            SurfaceShape addedShape = render.getAddedShape(name);
            // get the current color parameters
            final ColorPanel dialog = new ColorPanel(render,
                                               addedShape.getColor().get(),
                                               addedShape.getDefaultColor().get(),
                                               addedShape.isUsingTransparency(),
                                               addedShape.isSmoothShading());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Color Options", JOptionPane.DEFAULT_OPTION);            
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
	 	    final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // set the new color to use
                addedShape.setColor(new Color3f(dialog.getColor()));
                addedShape.setTransparency(dialog.isUsingTransparency());
                addedShape.setUseSmoothShading(dialog.isNiceShade());
                // update the vertex colors
                if (!addedShape.isIgnoringVertexColors() && addedShape.getSurfaceOverlays().size() > 0) {
                    // Same vertex-color recomputation as for the surface, but using the shape's
                    // geometry, overlays and color; the updater still receives the renderer.
                    if (SurfaceRender.isJava3D_3_1()) {
                        ((TriangleStripArray)addedShape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(render,
                            ((TriangleStripArray)addedShape.getShape().getGeometry()).getColorRefFloat(),
                             addedShape.getSurfaceOverlays(), addedShape.getColor()));
                    } else {
                        ((TriangleStripArray)addedShape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(render,
                                                                                        ((TriangleStripArray)addedShape.getShape().getGeometry()).getColorRefBuffer(),
                                                                                        addedShape.getSurfaceOverlays(),
                                                                                        addedShape.getColor()));
                    }
                }
            }
        }
        // add an overlay as a shape choice as selected
        else if (actionCommand.equals("Add Overlay as Shape...")) {
            // BuildSurfacePanel is set up in its overlay form with createOverlayPanel() and keeps
            // the dialog's own buttons.
            BuildSurfacePanel dialog = new BuildSurfacePanel(render.getViewer());
            dialog.createOverlayPanel();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Add Overlay as Shape", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            int selection = jopf.show();
                if (selection == JOptionPane.YES_OPTION) {
                try {
                    // The overlay is fetched by the index chosen in the panel. A new
                    // SurfaceFactory, made from the renderer, a fresh ShapeBuilder, the viewer's
                    // volume and the build parameters, then builds a shape with the chosen name
                    // and solid color. Failures print with an "Add Overlay as Shape:" prefix.
                    ScreenVolume overlay = render.getViewer().getOverlayManager().getOverlay(dialog.getOverlayIndex());
                    SurfaceFactory factory = new SurfaceFactory(render, new ShapeBuilder(), render.getViewer().getVolume(), dialog.getBuildParameters());
                    factory.createOverlaySurface(overlay, dialog.getShapeName(), dialog.getSolidColor());
                } catch (Exception ex) {
                    System.err.println("Add Overlay as Shape: " + ex.getMessage());
                }
            }
        }
        // add current ROI as a shape as selected
        else if (actionCommand.equals("Add ROI as Shape...")) {
            BuildSurfacePanel dialog = new BuildSurfacePanel(render.getViewer());
            // Same flow as adding an overlay, but with the ROI form of the panel.
            dialog.createROIPanel();
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Add ROI as Shape", JOptionPane.DEFAULT_OPTION);
            dialog.setDialog(jopf);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                try {
                    // The factory builds from the viewer's ROI manager and the ROI number picked
                    // in the panel. Here a failure also prints its stack trace.
                    SurfaceFactory factory = new SurfaceFactory(render, new ShapeBuilder(), render.getViewer().getVolume(), dialog.getBuildParameters());
                    factory.createROISurface(render.getViewer().getROIManager(), dialog.getROINum(), dialog.getShapeName(), dialog.getSolidColor());
                } catch(Exception ex) {
                    System.err.println("Add ROI as Shape: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // the hide shape options choice is selected
        else if (actionCommand.startsWith("Shapes Hide")) {
            // "Shapes Hide" is 11 characters, and substring(13) skips a two-character separator.
            // The named shape's visibility is toggled and the shapes menu updated.
            String name = actionCommand.substring(13);
            SurfaceShape addedShape = render.getAddedShape(name);
            addedShape.setVisible(!addedShape.isVisible());
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the remove shape options choice is selected
        else if (actionCommand.startsWith("Shapes Remove")) {
            // "Shapes Remove" is 13 characters, and substring(15) skips two. The shape is removed
            // by name with no confirmation.
            String name = actionCommand.substring(15);
            render.removeShape(name);
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the hide all added shapes choice is selected
        else if (actionCommand.equals("Hide All")) {
            Collection<SurfaceShape> shapes = render.getAddedShapes();
            Collection<Marker> markers = render.getMarkers();
            Collection<MarkerLine> markerLines = render.getMarkerLines();
                    
            // determine if all shapes are already hidden
            boolean allHidden = true;
            // allHidden starts true and is ANDed with "not visible" for every shape, marker and
            // marker line. It stays true only if all are hidden, which includes the case where
            // there are none.
            Iterator<SurfaceShape> itShapes = shapes.iterator();
            while (itShapes.hasNext()) {
                SurfaceShape shape = itShapes.next();
                allHidden &= !shape.isVisible();
            }
            Iterator<Marker> itMarkers = markers.iterator();
            while (itMarkers.hasNext()) {
                Marker marker = itMarkers.next();
                allHidden &= !marker.isVisible();
            }
            Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
            while (itMarkerLines.hasNext()) {
                MarkerLine marker = itMarkerLines.next();
                allHidden &= !marker.isVisible();
            }
                    
            // hide/show all shapes
            itShapes = shapes.iterator();
            while (itShapes.hasNext()) {
                SurfaceShape shape = itShapes.next();
                shape.setVisible(allHidden);
            }
            itMarkers = markers.iterator();
            while (itMarkers.hasNext()) {
                Marker marker = itMarkers.next();
                marker.setVisible(allHidden);
            }
            itMarkerLines = markerLines.iterator();
            while (itMarkerLines.hasNext()) {
                MarkerLine marker = itMarkerLines.next();
                marker.setVisible(allHidden);
            }
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the remove all added shapes choice is selected
        else if (actionCommand.equals("Remove All")) {
            // The confirmation is parented on render.getFrame(). On Yes, shapes, markers and
            // marker lines are removed in that order. The shapes menu is updated even when the
            // answer is No.
            int value = JOptionPane.showConfirmDialog(render.getFrame(), "Remove all shapes?", "", JOptionPane.YES_NO_OPTION);
            if (value == JOptionPane.YES_OPTION) {
                render.removeAllShapes();
                render.removeAllMarkers();
                render.removeAllMarkerLines();
            }
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the hide surface choice is selected
        else if (actionCommand.startsWith("Surface")) {
            // hide surface
            render.setShowingSurface(!render.isShowingSurface());
        }
        // the show slices choice is selected
        else if (actionCommand.startsWith("Slices")) {
            // show slices
            render.setShowingTextures(!render.isShowingTextures());
        }
        // the show shapes choice is selected
        else if (actionCommand.startsWith("Shapes")) {
            // show shapes
            render.setShowingShapes(!render.isShowingShapes());
        }
        // the show orientation choice is selected
        else if (actionCommand.equals("Orientation")) {
            // The bare "Surface", "Slices" and "Shapes" tests above are prefixes, so they must
            // stay after every more specific command that starts with those words. "Shapes Hide A"
            // is caught earlier, while any other text beginning with "Shapes" lands in the plain
            // toggle.
            render.setOrientationVisible(!render.isOrientationVisible());
        }
        // the show crosshairs choice is selected
        else if (actionCommand.equals("Crosshairs")) {
            // The getter isShowingCrosshairs() and the setter setCrosshairsVisible() are a
            // matching pair for this toggle, despite their different names.
            render.setCrosshairsVisible(!render.isShowingCrosshairs());
        }
        else if (actionCommand.indexOf("Get More Plugins...") != -1) {
            // Matches when the text appears anywhere in the command, not only at its start.
            // BrowserLauncher then opens a fixed page.
            BrowserLauncher.openURL("http://plugins.example/download.html");
        }
        // the marker goto choice is selected
        else if (actionCommand.startsWith("Goto:")) {
            // "Goto:" is 5 characters, and substring(6) drops one more. The marker number is then
            // the text between the next two spaces: "Goto: Marker 3 (x)" gives "Marker 3 (x)",
            // then "3 (x)", then "3". Without a space after the number, substring throws, and a
            // non-numeric token makes parseInt throw NumberFormatException.
            String markerStr = actionCommand.substring(6);
            markerStr = markerStr.substring(markerStr.indexOf(" ") + 1);
            markerStr = markerStr.substring(0, markerStr.indexOf(" "));
            int number = Integer.parseInt(markerStr);
            Marker marker = render.getMarker(number);
            javax.vecmath.Point3d point = marker.getPoint();
            // The marker's 3D point is converted to a volume coordinate and made the viewer's
            // current coordinate. The surface is then refreshed through the viewer, and again
            // through render at the end of the method.
            Coordinate coor = render.convertPointToCoordinate(point);
            render.getViewer().setCurrentCoordinate(coor, true, -1);
            render.getViewer().updateSurface();
        }
        // adding a point at the current coordinate takes no action here
        else if (actionCommand.startsWith("Add Point at Current Coordinate")) {
        }
        // the remove all markers is selected
        else if (actionCommand.startsWith("Remove All Markers")) {
            // Only markers are removed here, unlike "Remove All", which also clears shapes and
            // marker lines. This branch does not update the shapes menu.
            int value = JOptionPane.showConfirmDialog(render.getFrame(), "Remove all markers?", "", JOptionPane.YES_NO_OPTION);
            if (value == JOptionPane.YES_OPTION) {
                render.removeAllMarkers();
            }
        }
        // add all current ROI points as markers is selected
        else if (actionCommand.startsWith("Add All ROI Points")) {
            render.addAllROIPoints();
        }
        // the marker color change is selected
        else if (actionCommand.startsWith("Markers Color")) {
            // "Markers Color" is 13 characters, and substring(15) skips two. The marker number is
            // then taken from between the next two spaces, as for "Goto:".
            String name = actionCommand.substring(15);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int number = Integer.parseInt(name);
            Marker marker = render.getMarker(number);
            // The marker's current color serves as both the initial and the default color of the
            // panel.
            final ColorPanel dialog = new ColorPanel(render,
                                               marker.getColor(),
                                               marker.getColor());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Color Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
       	    final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            // On OK the new color is set on the marker itself; no geometry update follows beyond
            // the final refresh.
            if (selection == JOptionPane.YES_OPTION) {
                // set the new color to use
                marker.setColor(dialog.getColor());
            }
        }
        // change the hide marker flag
        else if (actionCommand.startsWith("Markers Hide")) {
            // "Markers Hide" is 12 characters, and substring(14) skips two before the number is
            // parsed. One marker's visibility is toggled and the shapes menu updated.
            String name = actionCommand.substring(14);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int number = Integer.parseInt(name);
            Marker marker = render.getMarker(number);
            marker.setVisible(!marker.isVisible());
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the remove marker choice is selected
        else if (actionCommand.startsWith("Markers Remove")) {
            // "Markers Remove" is 14 characters, and substring(16) skips two. removeMarker is
            // passed true as its second argument.
            String name = actionCommand.substring(16);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int number = Integer.parseInt(name);
            render.removeMarker(number,true);
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // the draw marker line choice is selected
        else if (actionCommand.startsWith("Line:")) {
        	// get the number of the first marker
            String startStr = actionCommand.substring(6, actionCommand.indexOf("|"));
            // The first number lies between offset 6 and the "|", the second after it, and each is
            // the text between the first two spaces of its part. "Line: Marker 1 (a)|Marker 2 (b)"
            // gives 1 and 2. Without a "|", indexOf returns -1 and substring throws.
            startStr = startStr.substring(startStr.indexOf(" ") + 1);
            startStr = startStr.substring(0, startStr.indexOf(" "));
            int startNum = Integer.parseInt(startStr);
            // get the number of the second marker
            String endStr = actionCommand.substring(actionCommand.indexOf("|") + 1);
            endStr = endStr.substring(endStr.indexOf(" ") + 1);
            endStr = endStr.substring(0, endStr.indexOf(" "));
            int endNum = Integer.parseInt(endStr);
            Marker start = render.getMarker(startNum);
            Marker end = render.getMarker(endNum);
            javax.vecmath.Point3d startPoint = start.getPoint();
            javax.vecmath.Point3d endPoint = end.getPoint();
            // The line takes its color from the start marker, converted to the renderer's color
            // index. It is added with the renderer's user transform and null as its third
            // argument.
            int color = render.getColorIndex(start.getColor());
            // add the line
            MarkerLine ml = render.addMarkerLine(new javax.vecmath.Point3d[] { startPoint, endPoint }, color, null, render.getUserTransform());
            // when shapes are synced, add the line in the slice viewer
            if (render.isSyncingShapes()) {
                // When shapes are synced with the slice viewer, the new line is also added there
                // as an ROI line.
                render.addROILineInSliceViewer(ml);
            }
        }
        // the draw marker line on the surface choice is selected
        else if (actionCommand.startsWith("Line Surface:")) {
        	// get the number of the first marker
            String startStr = actionCommand.substring(14, actionCommand.indexOf("|"));
            // Same two-part parsing as "Line:", starting at offset 14, one past the 13-character
            // "Line Surface:" prefix.
            startStr = startStr.substring(startStr.indexOf(" ") + 1);
            startStr = startStr.substring(0, startStr.indexOf(" "));
            int startNum = Integer.parseInt(startStr);
            // get the number of the second marker
            String endStr = actionCommand.substring(actionCommand.indexOf("|") + 1);
            endStr = endStr.substring(endStr.indexOf(" ") + 1);
            endStr = endStr.substring(0, endStr.indexOf(" "));
            int endNum = Integer.parseInt(endStr);
            // drawSurfaceLine is given the two markers and null as its third argument; no slice
            // viewer sync happens here.
            Marker start = render.getMarker(startNum);
            Marker end = render.getMarker(endNum);
            // draw the line on the surface
            render.drawSurfaceLine(start, end, null);
        }
        // the goto next point on the marker line choice is selected
        else if (actionCommand.startsWith("Goto Next:")) {
            // "Goto Next:" is 10 characters, and substring(11) skips one more. Here the number
            // selects a marker line, not a marker.
            String markerStr = actionCommand.substring(11);
            markerStr = markerStr.substring(markerStr.indexOf(" ") + 1);
            markerStr = markerStr.substring(0, markerStr.indexOf(" "));
            int num = Integer.parseInt(markerStr);
            MarkerLine ml = render.getMarkerLine(num);
            int numPoints = ml.getNumPoints();
            // The viewer's current coordinate is converted to a 3D point and matched against the
            // line's points with findNearPoint, which gives -1 when no point is near.
            Point3d currentLoc = render.convertCoordinateToPoint(render.getViewer().getCurrentCoordinate(null, null, null, false, true));
            int containsPoint = ml.findNearPoint(currentLoc);
            Point3d gotoPoint = null;
            if (containsPoint != -1) {
                // The modulo wraps from the last point back to the first: on a 4-point line at
                // index 3, (3 + 1) % 4 = 0. When the current location is on no point, the walk
                // starts at point 0.
                gotoPoint = ml.getPoints()[(containsPoint + 1) % numPoints];
            } else {
                gotoPoint = ml.getPoints()[0];
            }
            Coordinate coor = render.convertPointToCoordinate(gotoPoint);
            render.getViewer().setCurrentCoordinate(coor, true, -1);
            render.getViewer().updateSurface();
        }
        // add a marker line to another line option choice is selected
        else if (actionCommand.startsWith("Line To Line:")) {
            // "Line To Line:" is 13 characters, and substring(14, "|") takes the first part. The
            // first number names a marker line and the second a marker.
            String startStr = actionCommand.substring(14, actionCommand.indexOf("|"));
            startStr = startStr.substring(startStr.indexOf(" ") + 1);
            startStr = startStr.substring(0, startStr.indexOf(" "));
            int startNum = Integer.parseInt(startStr);
            String endStr = actionCommand.substring(actionCommand.indexOf("|") + 1);
            endStr = endStr.substring(endStr.indexOf(" ") + 1);
            endStr = endStr.substring(0, endStr.indexOf(" "));
            int endNum = Integer.parseInt(endStr);
            MarkerLine line = render.getMarkerLine(startNum);
            int numPoints = line.getNumPoints();
            Marker point = render.getMarker(endNum);
            // The new segment starts at the line's last point, index numPoints - 1, so the line is
            // extended. The slice viewer's ROI line is then updated with the same two points.
            javax.vecmath.Point3d startPoint = line.getPoints()[numPoints - 1];
            javax.vecmath.Point3d endPoint = point.getPoint();
            // add the second marker as the last point on the marker line
            line.addLineSegment(startPoint, endPoint);
            render.updateROILineInSliceViewer(startPoint, endPoint, line);
        }
        // add a marker line to the current coordinate
        else if (actionCommand.startsWith("Line To Current Coordinate")) {
            // "Line To Current Coordinate" is 26 characters, and substring(26) keeps everything
            // after it. The marker number is the text between the first and second spaces of that
            // remainder.
            String markerStr = actionCommand.substring(26);
            markerStr = markerStr.substring(markerStr.indexOf(" ") + 1);
            markerStr = markerStr.substring(0, markerStr.indexOf(" "));
            int number = Integer.parseInt(markerStr);
            Marker marker = render.getMarker(number);
            javax.vecmath.Point3d currentLoc = render.convertCoordinateToPoint(render.getViewer().getCurrentCoordinate(null, null, null, false, true));
            // samePlane is computed from the two volume coordinates before the line is added. When
            // findLinePlane returns -1, the line stays only in the 3D view, even while shapes are
            // synced.
            boolean samePlane = render.findLinePlane(render.convertPointToCoordinate(currentLoc), render.convertPointToCoordinate(marker.getPoint())) != -1;
            // add a line from the marker to the current coordinate
            MarkerLine ml = render.addMarkerLine(new javax.vecmath.Point3d[] { marker.getPoint(), currentLoc }, render.getColorIndex(marker.getColor()), null, render.getUserTransform());
            // when shapes are synced and the line is on a slice, add it in the slice viewer
            if (render.isSyncingShapes() && samePlane) {
                render.addROILineInSliceViewer(ml);
            }
        }
        // add the current coordinate as the last point on a marker line choice is selected
        else if (actionCommand.startsWith("Line Line To Current Coordinate")) {
            // "Line Line To Current Coordinate" is 31 characters, and substring(31) keeps what
            // follows. The number selects a marker line, parsed the same way.
            String markerStr = actionCommand.substring(31);
            markerStr = markerStr.substring(markerStr.indexOf(" ") + 1);
            markerStr = markerStr.substring(0, markerStr.indexOf(" "));
            int num = Integer.parseInt(markerStr);
            MarkerLine line = render.getMarkerLine(num);
            int numPoints = line.getNumPoints();
            javax.vecmath.Point3d currentLoc = render.convertCoordinateToPoint(render.getViewer().getCurrentCoordinate(null, null, null, false, true));
            // The current coordinate is appended after the line's last point. Unlike "Line To
            // Current Coordinate", there is no same-plane test before the slice viewer is updated.
            javax.vecmath.Point3d startPoint = line.getPoints()[numPoints - 1];
            // add the current coordinate as the last point on the marker line
            line.addLineSegment(startPoint, currentLoc);
            render.updateROILineInSliceViewer(startPoint, currentLoc, line);
        }
        // the marker line color change is selected
        else if (actionCommand.startsWith("Line Color")) {
            // "Line Color" is 10 characters, and substring(12) skips two. The same two-button
            // color dialog as for a marker is used, with the line's color as both initial and
            // default.
            String name = actionCommand.substring(12);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int num = Integer.parseInt(name);
            MarkerLine marker = render.getMarkerLine(num);
            final ColorPanel dialog = new ColorPanel(render,
                                               marker.getColor(),
                                               marker.getColor());
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(render.getSurfaceViewerFrame(), dialog, "Color Options", JOptionPane.DEFAULT_OPTION);
            final JOptionPane jop = jopf.getJOptionPane();
            JButton buttonOk = new JButton("OK");
            buttonOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
		            jop.setValue(JOptionPane.YES_OPTION);
                    jop.setVisible(false);
                }
            });
            JButton buttonCancel = new JButton("Cancel");
            buttonCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
	    		    jop.setValue(JOptionPane.CANCEL_OPTION);
    		        jop.setVisible(false);
                }
    		});	 	            
       	    final Object[] options = {buttonOk, buttonCancel};
	 	    jopf.setOptions(options);
	 	    jopf.setInitialValue(buttonOk);
            int selection = jopf.show();
            if (selection == JOptionPane.YES_OPTION) {
                // set the new color to use
                marker.setColor(dialog.getColor());
            }
        }
        // change the hide marker line flag
        else if (actionCommand.startsWith("Line Hide")) {
            // "Line Hide" is 9 characters, and substring(11) skips two. One marker line's
            // visibility is toggled and the shapes menu updated.
            String name = actionCommand.substring(11);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int num = Integer.parseInt(name);
            MarkerLine marker = render.getMarkerLine(num);
            marker.setVisible(!marker.isVisible());
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // remove the marker line option choice is selected
        else if (actionCommand.startsWith("Line Remove")) {
            // "Line Remove" is 11 characters, and substring(13) skips two. removeMarkerLine is
            // passed true, like removeMarker.
            String name = actionCommand.substring(13);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int number = Integer.parseInt(name);
            render.removeMarkerLine(number, true);
            render.getSurfaceViewerFrame().updateShapesMenu();
        }
        // add all current ROI lines option chosen
        else if (actionCommand.startsWith("Add All ROI Lines")) {
            render.addAllROILines();
        }
        // measure the volume of the surface
        else if (actionCommand.startsWith("Measure Surface Volume")) {
            // The plain and cut-away labels share this prefix; the cut-away form is chosen when
            // "Cut-away" appears anywhere in the command.
            boolean isCutAway = actionCommand.indexOf("Cut-away") != -1;
            render.measureSurfaceVolume(isCutAway);
        }
        // measure the area of the surface
        else if (actionCommand.startsWith("Measure Surface Area")) {
            boolean isCutAway = actionCommand.indexOf("Cut-away") != -1;
            render.measureSurfaceArea(isCutAway);
        }
        // measure the volume of the shape
        else if (actionCommand.startsWith("Measure Shape Volume")) {
            // "Measure Shape Volume" is 20 characters, and substring(22) skips a two-character
            // separator before the shape name.
            String name = actionCommand.substring(22);
            SurfaceShape addedShape = render.getAddedShape(name);
            render.measureShapeVolume(addedShape);
        }
        // measure the area of the shape
        else if (actionCommand.startsWith("Measure Shape Surface Area")) {
            // "Measure Shape Surface Area" is 26 characters, and substring(28) skips two before
            // the name.
            String name = actionCommand.substring(28);
            SurfaceShape addedShape = render.getAddedShape(name);
            render.measureShapeArea(addedShape);
        }
        else if (actionCommand.startsWith("Measure Shape All")) {
            // "Measure Shape All" is 17 characters, and substring(19) skips two. Area is measured,
            // then volume.
            String name = actionCommand.substring(19);
            SurfaceShape addedShape = render.getAddedShape(name);
            render.measureShapeArea(addedShape);
            render.measureShapeVolume(addedShape);
        }
        // the measure line choice is selected
        else if (actionCommand.startsWith("Line Measure")) {
            // "Line Measure" is 12 characters, and substring(14) skips two. The line number is
            // then taken from between the next two spaces.
            String name = actionCommand.substring(14);
            name = name.substring(name.indexOf(" ") + 1);
            name = name.substring(0, name.indexOf(" "));
            int number = Integer.parseInt(name);
        	MarkerLine ml = render.getMarkerLine(number);
        	render.measureLine(ml);
        }
        // measure the volume under each cut plane combination
        else if (actionCommand.equals("Measure Surface All")) {
            // The flag is true when any one of the three cut planes is in use.
            boolean isUsingCutPlanes = render.isUsingAxialCutPlane() ||
                                       render.isUsingCoronalCutPlane() ||
                                       render.isUsingSagittalCutPlane();
            render.measureSurfaceVolumeAndArea(isUsingCutPlanes);
        }
        // measure all shape and lines choice is selected
        else if (actionCommand.equals("Measure All")) {
            // Every shape gets area then volume, in collection order, and then every marker line
            // is measured. Empty collections measure nothing.
            Collection<SurfaceShape> shapes = render.getAddedShapes();
            Collection<MarkerLine> markerLines = render.getMarkerLines();
            // iterate through all shapes
            Iterator<SurfaceShape> itShapes = shapes.iterator();
            while (itShapes.hasNext()) {
            	SurfaceShape addedShape = itShapes.next();
	            render.measureShapeArea(addedShape);
	            render.measureShapeVolume(addedShape);
            }
            // iterate through all lines
            Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
            while (itMarkerLines.hasNext()) {
            	MarkerLine ml = itMarkerLines.next();
            	render.measureLine(ml);
            }
        }
        else if (actionCommand.equals("Switch To DirectX")) {
            try {
                // JSObject.getWindow is looked up by reflection and invoked as a static method,
                // first with the executive cast to Applet.
                JSObject win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, (java.applet.Applet)render.getViewer().getMangoExecutive());
                String[] args = {"java3dRenderMode", PlatformSpecificSafe.JAVA3D_RENDER_D3D, "365"};
                // If that yields null, each applet in the executive's applet context is tried
                // until one returns a window. This path requires the executive to be a JApplet.
                if (win == null) {
                    Enumeration<Applet> en = ((JApplet)render.getViewer().getMangoExecutive()).getAppletContext().getApplets();
                    while (en.hasMoreElements()) {
                        Applet applet = en.nextElement();
                        if ((win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet)) != null) {
                            break;
                        }
                    }
                }
                // The page's JavaScript setCookie function is called with the render-mode name,
                // the Direct3D constant and a third string. If no window was found, win is still
                // null here, and the resulting exception falls into the catch below.
                win.call("setCookie", args);
            } catch(Throwable ex) {
                // Catching Throwable means errors from a missing or failing JavaScript bridge are
                // reported alongside ordinary exceptions; all are printed with a stack trace and
                // not rethrown.
                System.err.println("setCookie(): " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        else if (actionCommand.equals("Switch To OpenGL")) {
            try {
                JSObject win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, (java.applet.Applet)render.getViewer().getMangoExecutive());
                // Same lookup and call as the DirectX branch, with the OpenGL render-mode constant
                // instead.
                String[] args = {"java3dRenderMode", PlatformSpecificSafe.JAVA3D_RENDER_OGL, "365"};
                if (win == null) {
                    Enumeration<Applet> en = ((JApplet)render.getViewer().getMangoExecutive()).getAppletContext().getApplets();
                    while (en.hasMoreElements()) {
                        Applet applet = en.nextElement();
                        if ((win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet)) != null) {
                            break;
                        }
                    }
                }
                win.call("setCookie", args);
            } catch(Throwable ex) {
                System.err.println("setCookie(): " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        
        // Reached by every command that did not return early, including rebuild and any text that
        // matched no branch. The surface is redrawn first, and then the frame's menu is updated to
        // follow the new state.
        render.updateSurface();
        render.getSurfaceViewerFrame().updateMenu();
    }
}
