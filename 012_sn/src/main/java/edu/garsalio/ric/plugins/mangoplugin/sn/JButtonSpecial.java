package edu.garsalio.ric.plugins.mangoplugin.sn;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/** An extension of javax.swing.JToggleButton that only changes its border upon a press.
 * 
 * The purpose of this button is that the border does not appear pressed unless the button is toggled.
 * 
 */
public class JButtonSpecial extends JToggleButton {
	private static final long serialVersionUID = 1L;
	
	private static final Border BORDER_PRESSED = BorderFactory.createLoweredBevelBorder();
	private static final Border BORDER_NORMAL = BorderFactory.createEtchedBorder();

	/** Sole constructor.
	 * 
	 * @param label Text of button.
	 * @param d Preferred size.
	 */
	public JButtonSpecial(String label, Dimension d) {
		super(label);
		doSpecialStuff(d);
	}
	
	/** Helper method, adds the mouse listener and sets proper size.
	 *
	 * @param d Preferred size.
	 */
	private void doSpecialStuff(Dimension d) {
		//set borders
		setBorder(BORDER_NORMAL);
		
		//make button "special"
		setRolloverEnabled(true);
		// With no filled content area and no opacity, a press paints no pressed background, so
		// only the border shows the toggled state.
		setContentAreaFilled(false);
		setOpaque(false);
		
		//add mouse listener
		addMouseListener(new MouseAdapter() {
			// The border is set only when the mouse is released, so toggling by keyboard or by
			// calling setSelected leaves the border as it was.
			public void mouseReleased(MouseEvent e) {
				if (isSelected()) {
					setBorder(BORDER_PRESSED);
				} else {
					setBorder(BORDER_NORMAL);
				}
			}
		});
		
		//set size
		setPreferredSize(d);
		// Minimum and maximum are pinned to the preferred size so a BoxLayout cannot stretch or
		// shrink the button.
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
	}

}
