package edu.garsalio.ric.mango;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The component of one image browser tab: the tab's title and a close button. The button removes
 * the tab through the browser, so the folder stops scanning and the browser updates its path,
 * filters and preview.
 */
public class ButtonTabComponent extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final ImageBrowser browser;
	private final JTabbedPane pane;
	private final JButton closeButton;

	public ButtonTabComponent(ImageBrowser aBrowser, JTabbedPane aPane) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		browser = aBrowser;
		pane = aPane;
		setOpaque(false);

		// The title is read from the pane each time it is painted, so it follows the tab's title.
		JLabel title = new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getText() {
				int index = pane.indexOfTabComponent(ButtonTabComponent.this);

				if (index != -1)
					return pane.getTitleAt(index);

				return null;
			}
		};
		title.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		add(title);

		closeButton = new JButton("x");
		closeButton.setToolTipText("Close this tab");
		closeButton.setFocusable(false);
		closeButton.setMargin(new Insets(0, 3, 0, 3));
		closeButton.setFont(ImageBrowser.FILTER_FONT);
		closeButton.addActionListener(this);
		add(closeButton);
	}

	/**
	 * Shows or hides the close button; the title always shows.
	 */
	public void setShowButtons(boolean show) {
		closeButton.setVisible(show);
	}

	public void actionPerformed(ActionEvent ae) {
		int index = pane.indexOfTabComponent(this);

		if (index != -1)
			browser.removeTab(index);
	}
}
