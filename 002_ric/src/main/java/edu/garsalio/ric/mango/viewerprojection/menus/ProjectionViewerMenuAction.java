/*
 * Handles the projection menu commands for one viewer, choosing the behavior by comparing the
 * event's action command with the string constants, which are also passed to super as each
 * action's name. Most branches forward straight to the viewer. The options branch opens a modal
 * dialog around ProjectionDialog, which previews changes on the viewer's own options while it is
 * open. On close, the branch either keeps the dialog's values and records a script call, or
 * restores a copy taken before the dialog opened.
 */
package edu.garsalio.ric.mango.viewerprojection.menus;

import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.viewerprojection.ProjectionViewer;
import edu.garsalio.ric.mango.viewerprojection.core.Projection;
import edu.garsalio.ric.mango.viewerprojection.dialogs.cine.CineProjection;
import edu.garsalio.ric.mango.viewerprojection.dialogs.modal.ProjectionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Class to handle menu item events
 */
public class ProjectionViewerMenuAction extends AbstractAction {
	private final ProjectionViewer projView;

	private static final long serialVersionUID = 1;

	public final static String PROJECTION_ANIMATE = "Animate";
	public final static String PROJECTION_VIDEO = "Create Video...";
	public final static String PROJECTION_SNAPSHOT = "Create Snapshot...";
	public final static String PROJECTION_OPTIONS = "Options...";

	public final static String WINDOW_MAXIMIZE = "Maximize";
	public final static String WINDOW_MINIMIZE = "Minimize";
	public final static String WINDOW_STICKY = "Stick to Slice Viewer";
	public final static String WINDOW_ZOOM_IN = "Zoom In";
	public final static String WINDOW_ZOOM_OUT = "Zoom Out";

	public ProjectionViewerMenuAction(String command, ProjectionViewer projView) {
		super(command);

		this.projView = projView;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();

		// A command that matches none of the constants is ignored.
		if (actionCommand.equals(PROJECTION_OPTIONS)) {
			showOptionsDialog();
		} else if (actionCommand.equals(PROJECTION_ANIMATE)) {
			// Flips the flag first, then starts or stops according to the new value; for example,
			// false becomes true and startAnimating runs.
			projView.getOptions().setAnimating(!projView.getOptions().isAnimating());

			if (projView.getOptions().isAnimating()) {
				projView.startAnimating();
			} else {
				projView.stopAnimating();
			}
		} else if (actionCommand.equals(WINDOW_MAXIMIZE)) {
			projView.selectWindowMenuOptionMaximize();
		} else if (actionCommand.equals(WINDOW_MINIMIZE)) {
			projView.selectWindowMenuOptionMinimize();
		} else if (actionCommand.equals(WINDOW_ZOOM_IN)) {
			projView.selectWindowMenuOptionZoomIn();
		} else if (actionCommand.equals(WINDOW_ZOOM_OUT)) {
			projView.selectWindowMenuOptionZoomOut();
		} else if (actionCommand.equals(WINDOW_STICKY)) {
			projView.setWindowMenuOptionStick(!projView.isSticky());
		} else if (actionCommand.equals(PROJECTION_VIDEO)) {
			// Both dialogs are constructed only for their effect; this class keeps neither object.
			new CineProjection(projView.getViewer(), projView);
		} else if (actionCommand.equals(PROJECTION_SNAPSHOT)) {
			new Snapshot(projView.getViewer(), projView);
		}
	}

	private void showOptionsDialog() {
		// The dialog receives the viewer's own options object, so its previews overwrite those
		// options while it is open.
		final ProjectionDialog dialog = new ProjectionDialog(projView, projView.getOptions());

		final MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(projView.getFrame(), dialog, "Projection Options", JOptionPane.DEFAULT_OPTION);
		final JOptionPane jop = jopf.getJOptionPane();

		JButton buttonOk = new JButton("OK");
		// Custom buttons replace the pane's default ones; OK and Cancel each set the pane's value
		// and then hide it.
		buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});

		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				jop.setValue(JOptionPane.CANCEL_OPTION);
				jop.setVisible(false);
			}
		});

		JButton buttonDefault = new JButton("Default");
		// Default resets the fields and previews them without closing the pane.
		buttonDefault.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dialog.setToDefault();
			}
		});

		Object[] options = {buttonOk, buttonCancel, buttonDefault};

		jopf.setOptions(options);
		jopf.setInitialValue(buttonOk);

		// The copy must be taken before show, because the dialog's previews change the viewer's
		// options in place. If min was 0 and the user entered 50 and then cancelled, this copy
		// restores 0.
		Projection projOptions = new Projection(projView.getOptions());
		int selection = jopf.show();
		if (selection == JOptionPane.OK_OPTION) {
			Projection dialogOptions = dialog.getOptions();

			// Only OK records a scripted setOptions call, carrying the color table, min and max;
			// the animation flag is not recorded.
			projView.recordAction("setOptions", new String[] {ScriptUtils.convertString(dialogOptions.getColorTable()), String.valueOf(dialogOptions.getMin()), String.valueOf(dialogOptions.getMax())}, true);
			projOptions = dialogOptions;
		}

		// Runs on every exit path: OK applies the dialog's values, while Cancel or closing
		// reapplies the copy taken before the dialog, which undoes any previews.
		projView.getOptions().setOptions(projOptions);
		projView.updateColorTable(projOptions.getColorTable());
		projView.updateDisplay();
	}
}
