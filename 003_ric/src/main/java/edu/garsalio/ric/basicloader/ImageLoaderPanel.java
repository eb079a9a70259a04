/*
 * Shows each image path as a clickable row in a vertical list and records which row is chosen.
 * setLabels must run before any mouse press, because mousePressed walks the labels array. A single
 * press highlights the pressed row, clears the highlight on every other row and stores its index.
 * The second press of a double-click fires the load button instead, which setLoadButton must have
 * supplied.
 */
package edu.garsalio.ric.basicloader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageLoaderPanel extends JPanel implements MouseListener{
	private JLabel[] labels;
	private JButton loadButton;
	private int selectedIndex;
	
	private static final long serialVersionUID = 1L;
	
	public static final Color SELECTED_COLOR = new Color(177,222,255);
	public static final Color BACKGROUND_COLOR= Color.WHITE;
	
	public static final int MIN_WIDTH = 300;
	public static final int MAX_WIDTH = 600;
	
	public void setLabels(String[] images) {
		// Selection resets to the first entry even though no row is highlighted yet, so
		// getSelectedIndex returns 0 until the user presses a row.
		selectedIndex=0;
		removeAll();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if(images != null) {
			labels=new JLabel[images.length];
			for(int ctr=0;ctr<images.length;ctr++) {
				labels[ctr]=new JLabel(images[ctr]);
				labels[ctr].addMouseListener(this);
				labels[ctr].setOpaque(true);
				labels[ctr].setBackground(BACKGROUND_COLOR);
				labels[ctr].setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
				// Each row is as tall as its preferred height and between 300 and 600 pixels wide.
				// It is wrapped in its own horizontal box so the vertical BoxLayout respects these
				// limits.
				labels[ctr].setMinimumSize(new Dimension(MIN_WIDTH,labels[ctr].getPreferredSize().height));
				labels[ctr].setMaximumSize(new Dimension(MAX_WIDTH,labels[ctr].getPreferredSize().height));
				JPanel panel =new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
				panel.add(labels[ctr]);
				add(panel);
			}
		}
	}
	public void mouseClicked(MouseEvent me) {}
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {
		Object source=me.getSource();
		for(int ctr=0;ctr<labels.length;ctr++) {
			if(source==labels[ctr]) {
				// On a double-click the first press has already selected this row, so the load
				// button acts on it. The other rows are still reset to the background colour.
				if(me.getClickCount()==2)
					loadButton.doClick();
				else {
					labels[ctr].setBackground(SELECTED_COLOR);
					selectedIndex=ctr;
				}
			}
			else {
				labels[ctr].setBackground(BACKGROUND_COLOR);
			}
		}
	}
	public void mouseReleased(MouseEvent me) {}
	
	public void setLoadButton(JButton aButton) {
		loadButton=aButton;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
}
