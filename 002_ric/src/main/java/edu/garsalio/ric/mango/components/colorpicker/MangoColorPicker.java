/*
 * Builds a grid of ROI color swatches, 8, 16, 32 or 64 cells, where each MangoColorIconPanel
 * reports picks to a selection listener. An optional set of text links below the grid calls the
 * extended listener's actions. The first constructor also installs one static, toolkit-wide mouse
 * listener. On any click whose source is not a MangoColorButton, it closes the popup through the
 * static popup manager and then removes itself. Every instance shares that listener and manager,
 * so the most recently built popup picker is the one that gets closed. Hovering over a link swaps
 * its colors between the menu highlight and the menu background.
 */
package edu.garsalio.ric.mango.components.colorpicker;

import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorIconPanel;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.volume.LabelManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class MangoColorPicker extends JPanel implements MouseListener {

	private final ColorManager colorManager;
	private final LabelManager labelManager;
	private final MangoColorPickerListener listener;
	private final MangoColorSelectedListener colorSelectionListener;
	private final int numColors;
	private final boolean showUnused;
	private final boolean showOptions;
	private JLabel editLabels;
	private JLabel moreColorsLabels;
	private JLabel roiInspectorLabel;
	
	// Registers color picker popup listener for when clicking anywhere other
	// than a color button.
	private static AWTEventListener awtEventListener;
	/**
	 * The manager whose popup the shared listener closes. Each setPopupManager call replaces it,
	 * and it is read only when a click arrives.
	 */
	private static MangoColorPickerPopupManager popupManager;
	private static void registerPopup() {
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Global AWT listeners are skipped when sandboxed, so there, outside clicks do not close
		// the popup. Any existing listener is removed first, so building several pickers leaves
		// just one registered.
		if (!Platform.isSandboxed()) {
			if (awtEventListener != null) {
				tk.removeAWTEventListener(awtEventListener);
			}
			awtEventListener = new AWTEventListener() {
				public void eventDispatched(AWTEvent e) {
					if (!(e.getSource() instanceof MangoColorButton) && e instanceof MouseEvent) {
						MouseEvent me = (MouseEvent)e;
						if (me.getID() == MouseEvent.MOUSE_CLICKED) {
							popupManager.closeColorPickerPopup();
							// The listener removes itself after closing, so a later popup needs
							// another setPopupManager call to close on outside clicks again.
							unregisterPopup();
						}
					}
				}
			};
			tk.addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK);
		}
	}
	/**
	 * Stores the manager before registering, because the listener reads this static field each
	 * time it fires.
	 */
	private synchronized static void setPopupManager(MangoColorPickerPopupManager popupManager) {
		MangoColorPicker.popupManager = popupManager;
		registerPopup();
	}
	private static void unregisterPopup() {
		if (!Platform.isSandboxed()) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			tk.removeAWTEventListener(awtEventListener);
			awtEventListener = null;
		}
	}
	// end awtEventListener
	
	// fields
	private static final long serialVersionUID = 1L;
	/**
	 * Hover colors for the link labels, read once from the look-and-feel defaults when the class
	 * loads.
	 */
	public static final Color ARMED = (Color) UIManager.getDefaults().get("Menu.selectionBackground");
	public static final Color BACKGROUND = (Color) UIManager.getDefaults().get("Menu.background");
	public static final int COLORS_16 = 16;
	public static final int COLORS_16_COLS = 8;
	public static final int COLORS_16_ROWS = 2;
	public static final int COLORS_32 = 32;
	public static final int COLORS_32_COLS = 8;
	public static final int COLORS_32_ROWS = 4;
	public static final int COLORS_64 = 64;
	public static final int COLORS_64_COLS = 8;
	public static final int COLORS_64_ROWS = 8;
	public static final int COLORS_8 = 8;
	public static final int COLORS_8_COLS = 8;
	public static final int COLORS_8_ROWS = 1;
	public static final int FONT_SIZE = 11;
	public static final int PADDING = 4;
	
	/**
	 * Popup-style picker that shows every color and the option links. MangoColorPickerListener
	 * extends MangoColorSelectedListener, so the same object also receives swatch picks.
	 */
	public MangoColorPicker(ColorManager colorManager, MangoColorPickerListener listener, MangoColorPickerPopupManager popupManager,
			LabelManager labelManager, int numColors){
		
		// initialize fields
		this.colorManager = colorManager;
		this.listener = listener;
		this.colorSelectionListener = listener;
		this.labelManager = labelManager;
		this.numColors = numColors;
		
		// Validation runs before setPopupManager, so an unsupported count such as 24 throws
		// without touching the shared listener.
		if(numColors != COLORS_8 && numColors != COLORS_16 && numColors != COLORS_32 && numColors != COLORS_64){
			throw new IllegalArgumentException();
		}
		
		this.showUnused = true;
		this.showOptions = true;
		
		setPopupManager(popupManager);
		
		// create components
		createUI();
		
	}
	
	/**
	 * Embedded-style picker with no option links and no popup registration. The listener stays
	 * null, and mouseClicked, which uses it, is attached only to links this form never creates.
	 */
	public MangoColorPicker(ColorManager colorManager, MangoColorSelectedListener listener, LabelManager labelManager, 
			int numColors, boolean showUnused){
		
		// initialize fields
		this.colorManager = colorManager;
		this.listener = null;
		this.colorSelectionListener = listener;
		this.labelManager = labelManager;
		this.numColors = numColors;
		
		if(numColors != COLORS_8 && numColors != COLORS_16 && numColors != COLORS_32 && numColors != COLORS_64){
			throw new IllegalArgumentException();
		}
		
		this.showUnused = showUnused;
		this.showOptions = false;
		
		// create components
		createUI();
		
	}
	
	/**
	 * Only the three option labels have this object as mouse listener, so the cast holds. Identity
	 * comparison picks which listener action runs.
	 */
	public void mouseClicked(MouseEvent me) {
		JLabel label = (JLabel) me.getSource();
		if (label == editLabels) {
			listener.editColorLabels();
		}else if (label == moreColorsLabels) {
			listener.addMoreColors();
		}else if (label == roiInspectorLabel) {
            listener.openInspector();
        }
	}
	
	/**
	 * The labels are opaque, so swapping the background shows as a highlight.
	 */
	public void mouseEntered(MouseEvent me) {
		((JLabel)me.getSource()).setBackground(ARMED);
		((JLabel)me.getSource()).setForeground(Color.WHITE);
	}
	
	public void mouseExited(MouseEvent me) {
		((JLabel)me.getSource()).setBackground(BACKGROUND);
		((JLabel)me.getSource()).setForeground(Color.BLACK);
	}
	
	public void mousePressed(MouseEvent me) {
		
	}
	
	public void mouseReleased(MouseEvent me) {
		
	}
	
	// private class methods
	
	private void createUI(){
		
		// create main panel
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// create color picker panel
		JPanel colorPickerPanel = new JPanel();
		// Rows times columns always equals numColors, for example 32 gives 4 rows of 8. The zero
		// defaults are never used, because the constructors reject other counts.
		int cols = 0;
		int rows = 0;
		
		if(numColors == COLORS_8){
			rows = COLORS_8_ROWS;
			cols = COLORS_8_COLS;
		}else if(numColors == COLORS_16){
			rows = COLORS_16_ROWS;
			cols = COLORS_16_COLS;
		}else if(numColors == COLORS_32){
			rows = COLORS_32_ROWS;
			cols = COLORS_32_COLS;
		}else if(numColors == COLORS_64){
			rows = COLORS_64_ROWS;
			cols = COLORS_64_COLS;
		}
		
		colorPickerPanel.setLayout(new GridLayout(rows, cols, PADDING, PADDING));
		
		// The argument is numColors/8, for example 2 for 16 colors. The returned list must hold at
		// least rows*cols entries, or get throws.
		Vector<ROIColor> colorSet = ROIColor.getColorsDisplayOrder(numColors/8);
		
		// add MangoColorIconPanel components to the color picker panel
		for(int ctrR=0; ctrR<rows; ctrR++){
			for(int ctrC=0; ctrC<cols; ctrC++){
				// Row-major position in display order, for example row 2, column 3 of an 8-wide
				// grid gives 19. It indexes both the color list and the default label order.
				int color = ctrR*cols+ctrC;
				ROIColor roiColor = colorSet.get(color);
				MangoColorIconPanel colorPanel = new MangoColorIconPanel(colorManager, colorSelectionListener,
						roiColor, labelManager.getLabel(roiColor.getIndex(), 
								ROIDefaultLabels.getDefaultLabelDisplayOrder(color, numColors)), showUnused);
				colorPanel.setUseButtonBorder(true);
				// When showUnused is false, colors the manager reports as unused are shown
				// disabled.
				colorPanel.setEnabled(colorManager.isUsed(roiColor.getIndex()) || showUnused);

				colorPickerPanel.add(colorPanel);
			}
		}
		
		mainPanel.add(colorPickerPanel);
		
		if(showOptions){
			
			// add padding
			mainPanel.add(Box.createVerticalStrut(PADDING));
			
			// add edit labels link
			editLabels = new JLabel("<html><center>Edit color labels...</center></html>", SwingConstants.CENTER);
			editLabels.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
			editLabels.addMouseListener(this);
			editLabels.setOpaque(true);
			
			JPanel editLabelsPanel = new JPanel();
			editLabelsPanel.setLayout(new BoxLayout(editLabelsPanel, BoxLayout.X_AXIS));
			editLabelsPanel.add(editLabels);
			
			mainPanel.add(editLabelsPanel);
			
			// add add more colors link
			moreColorsLabels = new JLabel("<html><center>Add more colors...</center></html>", SwingConstants.CENTER);
			moreColorsLabels.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
			moreColorsLabels.addMouseListener(this);
			moreColorsLabels.setOpaque(true);
			
			JPanel moreLabelsPanel = new JPanel();
			moreLabelsPanel.setLayout(new BoxLayout(moreLabelsPanel, BoxLayout.X_AXIS));
			moreLabelsPanel.add(moreColorsLabels);
			
			// The more-colors link is always built but is added only when fewer than 64 colors are
			// shown.
			if(numColors < COLORS_64){
				mainPanel.add(moreLabelsPanel);
			}
			
			// add ROI inspector link
            roiInspectorLabel = new JLabel("<html><center>Find and select ROIs...</center></html>", SwingConstants.CENTER);
            roiInspectorLabel.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
            roiInspectorLabel.addMouseListener(this);
            roiInspectorLabel.setOpaque(true);
            
            JPanel roiInspectorPanel = new JPanel();
            roiInspectorPanel.setLayout(new BoxLayout(roiInspectorPanel, BoxLayout.X_AXIS));
            roiInspectorPanel.add(roiInspectorLabel);
            
            mainPanel.add(roiInspectorPanel);
		
		}
		
		// add padding
		mainPanel.setBackground(BACKGROUND);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
		
		// add panel to MangoColorPicker
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(mainPanel);
		
		// add border
		if(!Platform.MAC){
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
		}
		
	}
	
}
