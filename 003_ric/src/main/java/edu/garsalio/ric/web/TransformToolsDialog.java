/*
 * Opens a window that cannot be resized, holds the viewer's manual transform panel, carries the
 * image title and is centred over the Mango executive. The panel goes inside a bevel-bordered
 * panel whose size depends on the static miniMode flag, and that is wrapped in a 4 px empty
 * border. The panel is handed to the viewer on creation and taken back when the window closes. The
 * frame and the panel are registered as key-event sources.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.AddEditTransformPanel;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.KeyEventManager;
import edu.garsalio.ric.mango.MangoExecutive;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.TransformTools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class TransformToolsDialog extends JFrame implements TransformTools {
	private static final long serialVersionUID = 1L;

	private MangoExecutive mango;
	private MangoSliceViewer viewer;

	private AddEditTransformPanel manualPanel;
	private JPanel editPanel;
	private static boolean miniMode;

	private final static String DESCRIPTION = "Transform";

	protected static final Dimension FULL_SIZE = new Dimension(800,150), MINI_SIZE = new Dimension(550,150);
	
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	public TransformToolsDialog(MangoExecutive parent, MangoSliceViewer aViewer) {
		super();

		this.mango = parent;
		this.viewer = aViewer;

		editPanel = new JPanel();
		editPanel.setBorder(BorderFactory.createLoweredBevelBorder());

		if(miniMode)
			editPanel.setPreferredSize(MINI_SIZE);
		else
			editPanel.setPreferredSize(FULL_SIZE);
		
		JPanel editPanelOut = new JPanel();
		editPanelOut.add(editPanel);
		editPanelOut.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

		editPanel.add(manualPanel);
		viewer.setTransformManualPanel(manualPanel);

		//window listeners
		this.addWindowListener(new WindowAdapter() {	
				// Both closing and closed clear the viewer's panel reference, so it is dropped
				// whether the user closes the window or it is disposed.
				@Override
				public void windowClosing(WindowEvent we) {
					viewer.setTransformManualPanel(null);
				}

				@Override
				public void windowClosed(WindowEvent we) {
					viewer.setTransformManualPanel(null);
				}
			});

		//key listeners
		KeyEventManager.addSource(this);

		KeyEventManager.addSource(manualPanel);

		this.setTitle(DESCRIPTION + ": " + viewer.getImageTitle());

		getContentPane().add(editPanelOut, "Center");

		pack();

		setResizable(false);
		// The cast needs the executive to be an AWT Component. pack runs first so that getSize
		// returns the final size used for centring.
		setLocation(DisplayInfo.getCenterDialogLocation((Component) mango, getSize()));
		setVisible(true);

		requestFocus();
		toFront();
	}

	public JFrame getWindow() {
		return this;
	}
}
