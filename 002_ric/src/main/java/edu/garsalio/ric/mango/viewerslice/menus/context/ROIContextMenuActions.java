/*
 * A Swing action bound to one ROI color that, when fired from a context menu, picks an operation
 * on that ROI by the event's action command and carries it out through the slice viewer. The
 * viewer, listener and color are fixed at construction and shared by every operation. Analyze,
 * convex hull, dilate, erode and shrink wrap each start a new thread, while delete, edit label and
 * move run on the calling thread. Every operation except move then notifies the listener, so for
 * threaded operations the listener hears back before the work is done; unmatched commands do
 * nothing.
 */
package edu.garsalio.ric.mango.viewerslice.menus.context;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.Solid;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ROIContextMenuActions.
 */
public class ROIContextMenuActions extends AbstractAction {

    /**
     * The listener.
     */
    private final ContextMenuListener listener;

    /**
     * The viewer.
     */
    private final SliceViewer viewer;

    /**
     * The color.
     */
    private final int color;

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Constant ACTION_ANALYZE.
     */
    public final static String ACTION_ANALYZE = "Analyze";

    /**
     * The Constant ACTION_CONVEX_HULL.
     */
    public final static String ACTION_CONVEX_HULL = "Convex Hull";

    /**
     * The Constant ACTION_DELETE.
     */
    public final static String ACTION_DELETE = "Delete";

    /**
     * The Constant ACTION_DILATE.
     */
    public final static String ACTION_DILATE = "Dilate";

    /**
     * The Constant ACTION_EDIT_LABEL.
     */
    public final static String ACTION_EDIT_LABEL = "Edit Label...";

    /**
     * The Constant ACTION_ERODE.
     */
    public final static String ACTION_ERODE = "Erode";

    /**
     * The Constant ACTION_MOVE.
     */
    public final static String ACTION_MOVE = "Move...";

    /**
     * The Constant ACTION_SHRINK_WRAP.
     */
    public final static String ACTION_SHRINK_WRAP = "Shrink Wrap";

    /**
     * The Constant DEFAULT_KERNEL_SIZE.
     */
    public static final int DEFAULT_KERNEL_SIZE = 3;

    /**
     * The Constant MASKS.
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

    /**
     * Instantiates a new ROI context menu actions.
     *
     * @param viewer the viewer
     * @param listener the listener
     * @param color the color
     * @param actionName the action name
     */
    @SuppressWarnings("boxing")
    protected ROIContextMenuActions(final SliceViewer viewer, final ContextMenuListener listener, final int color,
            final String actionName) {
        // When a menu item is built from this action with no explicit action command, Swing uses
        // this name as the command, so the name must equal one of the ACTION_ constants for
        // actionPerformed to match it.
        super(actionName);
        this.viewer = viewer;
        this.listener = listener;
        // The color is also used as the index into MASKS, so it must lie within that array's range
        // or the mask-based operations throw.
        this.color = color;
    }

    /* (non-Javadoc)
     * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent ae) {
        // The command is compared with equals on this value, so it must be non-null; the first
        // constant it matches decides the operation.
        final String actionCommand = ae.getActionCommand();
        if (actionCommand.equals(ROIContextMenuActions.ACTION_ANALYZE)) {
            doAnalyze();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_DELETE)) {
            doDelete();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_EDIT_LABEL)) {
            doEditLabel();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_DILATE)) {
            doDilate();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_ERODE)) {
            doErode();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_SHRINK_WRAP)) {
            doShrinkWrap();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_CONVEX_HULL)) {
            doConvexHull();
        } else if (actionCommand.equals(ROIContextMenuActions.ACTION_MOVE)) {
            doMove();
        }
    }

    /**
     * Do move.
     */
    private void doMove() {
        // The solid is read before the mask is cleared below, and its size and roundness shape the
        // new ROI added at the end.
        final Solid solid = viewer.getROIManager().getSolid(color);
        viewer.selectCoordinate();
        viewer.setRoiColor(color);
        viewer.getROIManager().clear(MASKS[color], false, true);
        // The two flags are complements, so exactly one is true: a non-round solid passes true
        // then false, a round one false then true.
        viewer.doActionAddShapeROI(solid.getSize(), !solid.isRound(), solid.isRound());
    }

    /**
     * Do analyze.
     */
    private void doAnalyze() {
        final Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The ROI is looked up when the thread runs, not when the menu item was chosen.
                viewer.runStat(viewer.getROIManager().getROI(color));
            }
        });
        workThread.start();
        // Called right after start, so the listener is notified while statistics may still be
        // running.
        notifyListener();
    }

    /**
     * Do convex hull.
     */
    private void doConvexHull() {
        final Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                viewer.doConvexHull(viewer.getROIManager().getROI(color), false);
            }
        });
        workThread.start();
        notifyListener();
    }

    /**
     * Do delete.
     */
    private void doDelete() {
        // Runs synchronously on the thread that delivered the event, unlike the threaded
        // operations.
        viewer.doDeleteROI(viewer.getROIManager().getROI(color), false);
        notifyListener();
    }

    /**
     * Do dilate.
     */
    private void doDilate() {
        final Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The mode is checked inside the thread at run time, and the same
                // DEFAULT_KERNEL_SIZE is used in both branches.
                if (viewer.isMultiSliceMode()) {
                    viewer.doDilate3D(DEFAULT_KERNEL_SIZE, MASKS[color]);
                } else {

                    final int statsDirection = viewer.getMainSliceDirection();
                    final int statsCurrentSlice = viewer.getMainSliceNumber();

                    // Arguments go slice number first, then direction, which is the reverse of the
                    // order passed to doShrinkWrap2D.
                    viewer.doDilate2D(statsCurrentSlice, statsDirection, DEFAULT_KERNEL_SIZE, MASKS[color]);
                }

            }
        });
        workThread.start();
        notifyListener();
    }

    /**
     * Do edit label.
     */
    private void doEditLabel() {
        String currentName = viewer.getROIManager().getLabel(color, null);
        // A null or whitespace-only label becomes an empty string, so the dialog opens with an
        // empty field.
        if (StringUtils.isBlank(currentName)) {
            currentName = "";
        }
        // With no selection values, the dialog shows a text field and returns null when cancelled.
        final String name = (String) JOptionPane.showInputDialog(viewer.getViewerContainer(), "Enter New Label", "",
                JOptionPane.PLAIN_MESSAGE, null, null, currentName);
        // On cancel the label is left unchanged, but the listener is still notified below.
        if (name != null) {
            viewer.setLabel(viewer.getROIManager().getROI(color), name);
            viewer.labelChanged();
        }
        notifyListener();
    }

    /**
     * Do erode.
     */
    private void doErode() {
        final Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (viewer.isMultiSliceMode()) {
                    // The 3D path takes no slice; only the 2D path reads the main slice direction
                    // and number.
                    viewer.doErode3D(DEFAULT_KERNEL_SIZE, MASKS[color]);
                } else {

                    final int statsDirection = viewer.getMainSliceDirection();
                    final int statsCurrentSlice = viewer.getMainSliceNumber();

                    viewer.doErode2D(statsCurrentSlice, statsDirection, DEFAULT_KERNEL_SIZE, MASKS[color]);
                }
            }
        });
        workThread.start();
        notifyListener();
    }

    /**
     * Do shrink wrap.
     */
    private void doShrinkWrap() {
        final Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (viewer.isMultiSliceMode()) {
                    // The screen minimum is read from the current screen volume when the thread
                    // runs, and the color is passed both as a mask and as its index.
                    viewer.doShrinkWrap3D(viewer.getCurrentScreenVolume().getScreenMin(), MASKS[color], color,
                            false);
                } else {
                    final int statsDirection = viewer.getMainSliceDirection();
                    final int statsCurrentSlice = viewer.getMainSliceNumber();

                    // Direction comes before slice number here, unlike the dilate and erode 2D
                    // calls.
                    viewer.doShrinkWrap2D(statsDirection, statsCurrentSlice,
                            viewer.getCurrentScreenVolume().getScreenMin(), MASKS[color], color, false);
                }
            }
        });
        workThread.start();
        notifyListener();
    }

    /**
     * Notify listener.
     */
    private void notifyListener() {
        // A null listener is allowed; in that case nothing is notified.
        if (listener != null) {
            listener.contextMenuItemSelected();
        }
    }
}
