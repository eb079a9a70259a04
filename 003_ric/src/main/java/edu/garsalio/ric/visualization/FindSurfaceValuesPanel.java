package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.OverlayManager;
import edu.garsalio.ric.utilities.ListeningTextField;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks which image to search for surface values and how far from the surface to search. The
 * image is the viewer's own image or one of its overlays, named as the overlay panel matches them.
 * When an existing surface overlay is searched again, or all of them are, only the distance can be
 * changed.
 */
public class FindSurfaceValuesPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JComboBox<String> imageBox;
	private final JTextField distance;

	public FindSurfaceValuesPanel(SurfaceRender render, SurfaceOverlay so, double searchDistance) {
		this(render, so, false, searchDistance);
	}

	public FindSurfaceValuesPanel(SurfaceRender render, SurfaceOverlay so, boolean isAll, double searchDistance) {
		MangoSurfaceViewer viewer = render.getViewer();
		OverlayManager om = viewer.getOverlayManager();

		imageBox = new JComboBox<String>();
		imageBox.addItem(viewer.toString());
		for (int ctr = 0; ctr < om.getNumInStack(); ctr++) {
			imageBox.addItem(om.getOverlay(ctr).getName());
		}

		if (so != null) {
			imageBox.setSelectedItem(so.getName());
		}
		imageBox.setEnabled((so == null) && !isAll);

		distance = new ListeningTextField("" + searchDistance, 4);
		distance.setMaximumSize(distance.getPreferredSize());

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel imageRow = new JPanel();
		imageRow.setLayout(new BoxLayout(imageRow, BoxLayout.X_AXIS));
		imageRow.add(new JLabel("Image: "));
		imageRow.add(imageBox);
		add(imageRow);
		add(Box.createVerticalStrut(5));

		JPanel distanceRow = new JPanel();
		distanceRow.setLayout(new BoxLayout(distanceRow, BoxLayout.X_AXIS));
		distanceRow.add(new JLabel("Search Distance: "));
		distanceRow.add(distance);
		distanceRow.add(Box.createHorizontalGlue());
		add(distanceRow);
	}

	public String getImageText() {
		return (String) imageBox.getSelectedItem();
	}

	public String getDistanceText() {
		return distance.getText();
	}
}
