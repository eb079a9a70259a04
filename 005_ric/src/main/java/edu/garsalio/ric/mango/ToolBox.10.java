package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSlider;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import edu.garsalio.ric.volume.Coordinate;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

public class ToolBox extends JFrame implements MangoToolBox,
                                               ActionListener,
                                               ProgressBarListener,
											   FrameHeaderPanelUser,
                                               PopupMenuListener,
                                               KeyListener,
											   MenuListener,
                                               MThumbSliderUser,
                                               JSliderSpecialUser {


	private final Mango mango;
	private JMenuItem filePreviewFolder;

    private JButton  coordinatesButton;
    private JButton  roiButton;
    private JButton  roiEditButton;
    private JButton  overlayButton;
    private JButton  voiButton;
    private JButton  cameraButton;
    private JButton  transformButton;
    private JLabel   mouseX;
    private JLabel   mouseY;
    private JLabel   mouseZ;
    private JLabel   mouseValue;
    private JLabel   labelsTD1;
    private JLabel   labelsTD2;
    private JLabel   labelsTD3;
    private JLabel   labelsTD4;
    private JTextField textFieldMin;
    private JTextField textFieldMax;
    private MThumbSlider slider;

    private DisplayNumberFormatter numberFormatter;
    private  DisplayNumberFormatter valueFormatter;
    protected OrthogonalViewer currentViewer;
    private ToolBoxState          currentState;

    /* popup menus */
    private JPopupMenu           popupOverlay;

    private final Coordinate      currentCoor=new Coordinate();
    private final Vector<ToolBoxAssociated> associatedWindows = new Vector<ToolBoxAssociated>();
    private double             globalScreenMin;
    private double             globalScreenMax;
    private double             globalScreenRatio;
    private int                xLoc;
    private int                yLoc;
    private int                zLoc;
    private int                mousePlane;
    private int                coordinateType;

	/**
	 * whether to use global min and max for all overlays, or use separate ranges
	 * for each overlay we are viewing
	 */
	protected boolean         global;
	protected boolean			fixedRange=true;

    private Atlas              currentAtlas;

    private static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Index 0 holds the normal icon and index 1 the pressed icon.
     */
    public static final ImageIcon[] ICON_CAMERA                = new ImageIcon[]{
        new ImageIcon(ToolBox.class.getResource("images/icon_camera.gif")),
        new ImageIcon(ToolBox.class.getResource("images/icon_camera_pressed.gif"))};

    /**
     * Both states use the same image.
     */
    public static final ImageIcon[] ICON_TRANSFORM_NONE                = new ImageIcon[]{
        new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png")),
        new ImageIcon(ToolBox.class.getResource("images/icon_no_transform.png"))};

    public static final Color POPUP_MENU_ITEM_COLOR = new Color(235, 235, 235);


    public void updateTransformButton() {
       reconcileTransformButton();
    }

    public double getScreenMin() {
        // In global mode every overlay shares one display range; otherwise the current screen
        // volume's own range is used.
        if (global)
            return globalScreenMin;
        else
            return currentState.screenVol.getScreenMin();
    }

    public double getScreenMax() {
        if (global)
            return globalScreenMax;
        else
            return currentState.screenVol.getScreenMax();
    }

    public void setEnabledItems(boolean b, boolean sliceViewer) {
        // Coordinates, ROI and camera depend only on b; the remaining controls also need a slice
        // viewer.
        coordinatesButton.setEnabled(b);
        roiButton.setEnabled(b);
        cameraButton.setEnabled(b);
        roiEditButton.setEnabled(b&&sliceViewer);
        overlayButton.setEnabled(b&&sliceViewer);
        voiButton.setEnabled(b&&sliceViewer);
        transformButton.setEnabled(b&&sliceViewer);
        textFieldMin.setEnabled(b&&sliceViewer);
        textFieldMax.setEnabled(b&&sliceViewer);
        // A logical volume always gets a disabled slider, whatever b is.
        if (currentState !=null && currentState.screenVol!=null && currentState.screenVol.isLogical())
        	slider.setEnabled(false, false);
        else
        	slider.setEnabled(b&&sliceViewer, true);
    }

    public void setMouseLabelInfoIncrement(int i, int inc) {
        // The step applies only to the plane currently under the mouse. Plane 0 moves z, 1 moves y
        // and 2 moves x. While the mouse is out of bounds, mousePlane is -1 and only i==3
        // refreshes the labels, without moving.
        if (i==mousePlane) {
            if (i==0)
                zLoc+=inc;
            else if (i==1)
                yLoc+=inc;
            else if (i==2)
                xLoc+=inc;
            updateLabels();
        } else if (i==3) {
            updateLabels();
        }
    }

    public void updateLabels() {
        try {
        	boolean worldMode=isWorldMode();
        	boolean MMmode=isMMMode();
        	boolean MMoverlayMode=currentState.screenVol.isMMmode();
        	boolean indexTransformMode=currentState.screenVol.isIndexTransformMode();
        	boolean worldTransformMode=currentState.screenVol.isWorldTransformMode();

			// if world or MM mode, then must translate 'current voxel' to world coordinate first
			if (worldMode || MMmode) {
			    // xLoc, yLoc and zLoc stay voxel indices; only currentCoor holds the converted
			    // position shown in the labels.
			    currentCoor.setValues(xLoc, yLoc, zLoc);
			    // The same Coordinate is passed as both source and target, so the voxel indices
			    // set above are converted in place.
			    currentViewer.getCurrentCoordinate(currentCoor, currentCoor);

			    double xPos=currentCoor.xDbl;
			    double yPos=currentCoor.yDbl;
			    double zPos=currentCoor.zDbl;

			    // World mode samples the voxel value from offsets to the image origin, scaled by
			    // the base volume's voxel size. The x offset is xLoc minus the origin, but y and z
			    // are the origin minus the location, so those two axes run opposite to x. For
			    // example, with an x origin of 90, xLoc 100 and x size 2, the x argument is 20;
			    // with a y origin of 100, yLoc 110 and y size 2, the y argument is -20.
			    if (worldMode) // world space: mm
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.getVolume().
			                getVoxelValueAtCoordinate((
			                        xLoc-currentViewer.screenVol.originImage.xInt)*
			                        currentState.baseVol.getVolume().getXSize(),
			                        (currentViewer.screenVol.originImage.yInt-yLoc)*
			                        currentState.baseVol.getVolume().getYSize(),
			                        (currentViewer.screenVol.originImage.zInt-zLoc)*
			                        currentState.baseVol.getVolume().getZSize(), worldTransformMode)
			        );
			    else if (MMoverlayMode)
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.getVolume().getVoxelValueAtMM(xLoc*currentState.baseVol.getVolume().getXSize(),
			                yLoc*currentState.baseVol.getVolume().getYSize(),
			                zLoc*currentState.baseVol.getVolume().getZSize(),
			                currentState.screenVol.getMMmodeTransformIndex()!=-1,
			                currentState.screenVol.getMMmodeTransformIndex())
			        );
			    else
			        formatLabels(xPos, yPos, zPos, currentViewer.volumeWillBeReloaded?0:
			            currentState.screenVol.
			                getVolume().getVoxelValueAtIndex(xLoc, yLoc, zLoc, indexTransformMode));

			    // update atlas labels (flag 8 selects the atlas coordinate display)
			    if (((coordinateType & 8)!=0) && currentAtlas!=null) {
			        String[] s = currentAtlas.getLabel(xPos, yPos, zPos);
			        if(s!=null){
			        	// Atlas entries 1 and 2 go to labelsTD3 and labelsTD2 in that crossed
			        	// order, the same order formatAtlasLabels uses. Entries past the fourth
			        	// are ignored, and a null result leaves the previous labels in place.
			        	if (s.length>0) labelsTD1.setText(validateLabel(s[0], 0, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>1) labelsTD3.setText(validateLabel(s[1], 1, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>2) labelsTD2.setText(validateLabel(s[2], 2, currentAtlas.getMaxReturnedLabels()));
			            if (s.length>3) labelsTD4.setText(validateLabel(s[3], 3, currentAtlas.getMaxReturnedLabels()));
			        }
			    }
			} else {
                // Outside world and MM mode the labels show the raw voxel indices.
                if (MMoverlayMode)
                    formatLabels(xLoc, yLoc, zLoc, currentViewer.volumeWillBeReloaded?0:
                        currentState.screenVol.getVolume().getVoxelValueAtMM(xLoc*currentState.baseVol.getVolume().getXSize(),
                            yLoc*currentState.baseVol.getVolume().getYSize(),
                            zLoc*currentState.baseVol.getVolume().getZSize(),
                            currentState.screenVol.getMMmodeTransformIndex()!=-1,
                            currentState.screenVol.getMMmodeTransformIndex())
                    );
                else
                    formatLabels(xLoc, yLoc, zLoc, currentViewer.volumeWillBeReloaded?0:
                        currentState.screenVol.
                            getVolume().getVoxelValueAtIndex(xLoc, yLoc, zLoc, indexTransformMode));
            }
        } catch(Exception e){
            // Any failure while reading coordinates or values prints the error and shows -1 for
            // all three positions and the value. The atlas labels are left unchanged.
            System.out.println(e.getMessage());e.printStackTrace();formatLabels(-1.0,-1.0,-1.0, -1.0);
        }
    }

	// returns one line of up to 45 characters, or a line of 23 or fewer chars
    private String validateLabel(String label, int ctr, int maxLabels) {
        // An empty label becomes a single space rather than "". For one or two labels, each is cut
        // to 45 characters. For three, entries 0 to 2 are cut to 23 and any later entry to 45. For
        // four or more, every entry is cut to 23. For example, a 30-character label with maxLabels
        // 4 keeps its first 23 characters.
        int row0width=23;
    	int oneRowWidth=45;
        int length=label.length();
        if (length==0)
        	return " ";
        	
        if (maxLabels<=2) {
        	if (length>oneRowWidth)
        		label=label.substring(0, oneRowWidth);
        
        } else if (maxLabels==3) {
        	if (ctr<=2) {
	        	if (length>row0width)
	        		label=label.substring(0, row0width);
        	} else
        		if (length>oneRowWidth)
        			label=label.substring(0, oneRowWidth);
        	
        } else {
 			if (length>row0width)
        		label=label.substring(0, row0width);
 		}
    	
    	return label;
    }

    /**
     * Format text labels with the given position and no value.
     */
    public void formatLabels(double x, double y, double z) {
        mouseX.setText(numberFormatter.format(x));
        mouseY.setText(numberFormatter.format(y));
        mouseZ.setText(numberFormatter.format(z));
        mouseValue.setText("");
    }
    public void formatLabels(double x, double y, double z, double v) {
        mouseX.setText(numberFormatter.format(x));
        mouseY.setText(numberFormatter.format(y));
        mouseZ.setText(numberFormatter.format(z));
        mouseValue.setText(valueFormatter.format(v));
    }

    public void formatAtlasLabels(String s[]) {
        if (s!=null){
            if (s.length>0)
            	labelsTD1.setText(s[0]);
            if (s.length>1)
            	labelsTD3.setText(s[1]);
            if (s.length>2)
            	labelsTD2.setText(s[2]);
            if (s.length>3)
            	labelsTD4.setText(s[3]);
        }
    }

    public void setMouseLabelInfo(ScreenSlice aScreenSlice, Point current, boolean isIn) {
        // Maps the 2D screen point onto voxel indices for each plane. The axis the plane cuts
        // through takes the viewer's current slice number.
        mousePlane=aScreenSlice.getSliceDirection();
        if (isIn) {
            if (mousePlane==0) {
                xLoc=current.x;
                yLoc=current.y;
                zLoc=currentViewer.getAxialSliceNumber();
            } else if (mousePlane==1) {
                xLoc=current.x;
                yLoc=currentViewer.getCoronalSliceNumber();
                zLoc=current.y;
            } else {
                xLoc=currentViewer.getSagittalSliceNumber();
                yLoc=current.x;
                zLoc=current.y;
            }
            updateLabels();
        } else
            updateMouseLabelOutOfBounds();
    }

    public void updateMouseLabelOutOfBounds() {
        updateMouseLabelOutOfBounds(false);
    }

    public void updateMouseLabelOutOfBounds(boolean updateCount) {
        // Resetting mousePlane to -1 makes later increments ignored until the mouse re-enters a
        // slice. updateCount selects "0" over blank text.
        mousePlane=-1;
        if (updateCount) {
            mouseX.setText("0");
            mouseY.setText("0");
            mouseZ.setText("0");
            mouseValue.setText("0");
        } else {
            mouseX.setText("");
            mouseY.setText("");
            mouseZ.setText("");
            mouseValue.setText("");
        }

        labelsTD1.setText(" ");
        labelsTD2.setText(" ");
        labelsTD3.setText(" ");
        labelsTD4.setText(" ");
    }

    public void associateWindow(final ToolBoxAssociated window) {
        associatedWindows.add(window);
        window.getWindow().addWindowListener(new WindowAdapter(){
            // A window the user closes is dropped from the list before the focus state is
            // recomputed.
            public void windowClosing(final WindowEvent we) {
                associatedWindows.remove(window);
                updateFocusState();
            }
        });
    }

    public void disposeAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            tempWindow.setVisible(false);
            tempWindow.dispose();
        }
        // The list is cleared explicitly because disposing a window does not fire windowClosing,
        // so the listener added in associateWindow does not remove it.
        associatedWindows.removeAllElements();
    }

    public Point getNextAssociatedWindowLocation(Window nextWindow) {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        int rightMost  = (int)this.getLocation().x;
        int southMost  = (int)this.getLocation().y;

        // the only associated window is placed below the toolbox
        if (associatedWindows.size() -1  == 0) {
            Point p = new Point(rightMost, (southMost + (int) this.getSize().height +20));
            return p;
        }

        // The largest x and the largest y are taken independently and may come from different
        // windows. For example, a toolbox at (100,50) with windows at (300,400) and (500,200)
        // gives (512,412).
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            Point loc = tempWindow.getLocation();
            if (loc.x > rightMost)
                rightMost = loc.x;
            if (loc.y > southMost)
                southMost = loc.y;
        }
        Point nextLoc = new Point(rightMost+12, southMost+12);
        Dimension nextDim = nextWindow.getSize();

        // If the new window's bottom-right corner would not be a valid screen location, it is
        // centred on the toolbox instead.
        if (!DisplayInfo.isValidLocation(new Point(nextLoc.x+nextDim.width, nextLoc.y+nextDim.height)))
            nextLoc = DisplayInfo.getCenterDialogLocation(this, nextDim);

        return nextLoc;
    }

    public void minimizeAllAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            if (tempWindow instanceof Frame){
                ((Frame)tempWindow).setState(Frame.ICONIFIED);
            }
        }
    }

    public void bringToFrontAllAssociatedWindows() {
        Enumeration<ToolBoxAssociated> en = associatedWindows.elements();
        while (en.hasMoreElements()) {
            Window tempWindow = en.nextElement().getWindow();
            if (tempWindow instanceof Frame){
                ((Frame)tempWindow).setState(Frame.NORMAL);
            }
            tempWindow.toFront();
        }
    }

    public void keyTyped(KeyEvent ke) {}
    public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode()==KeyEvent.VK_Q) {
            // Ctrl+Q quits only on Windows and Unix. Ctrl+O there, or Cmd+O on Mac, opens a file,
            // and Alt+O opens the image browser. Holding Shift blocks both O actions, and F1 opens
            // the user guide.
            if (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))
                (new ViewerMenuAction(mango)).actionPerformed("Quit");
        } else if (ke.getKeyCode()==KeyEvent.VK_O) {
            if (!ke.isShiftDown() && ((ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) ||
                    (ke.isMetaDown() && PlatformSpecificSafe.isMac))) {

                (new ViewerMenuAction(mango)).openFile();
            } else if (!ke.isShiftDown() && ((ke.isAltDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) ||
                    (ke.isAltDown() && PlatformSpecificSafe.isMac))) {
                (new ViewerMenuAction(mango)).openImageBrowser();
            }
        } else if (ke.getKeyCode()==KeyEvent.VK_F1){
            (new ViewerMenuAction(mango)).openUserGuide();
        }
    }

    public void keyReleased(KeyEvent ke) {}

    protected void setImageBrowserItem(boolean on){
        if(on)
            filePreviewFolder.setText("Hide Image Browser");
        else
            filePreviewFolder.setText("Show Image Browser");
    }

    public void updateImageBrowserItem(){
        // "Hide" is offered only when the browser is visible and not iconified.
        if(Mango.imageBrowser.isVisible() && Mango.imageBrowser.getState()==JFrame.NORMAL)
            filePreviewFolder.setText("Hide Image Browser");
        else
            filePreviewFolder.setText("Show Image Browser");
    }

    private JSliderSpecial makeTransparencySlider(ScreenVolume aScreenVol, JMenu alphaMenu) {
        // Transparency runs from 0 to 100 and snaps to multiples of 10.
        final JSliderSpecial aSlider = new JSliderSpecial(aScreenVol, 0, 0, 100, aScreenVol.getTransparency(), alphaMenu, this);
        aSlider.setMajorTickSpacing(10);
        aSlider.setSnapToTicks(true);
        aSlider.setBackground(Constants.BACKGROUND_COLOR);
        aSlider.setPreferredSize(new Dimension(50, 40));
        aSlider.setFocusable(false);
        aSlider.setBorder(BorderFactory.createEmptyBorder(16,8,8,8));
        aSlider.setEnabled(true);
        aSlider.setBackground(Color.WHITE);
        return aSlider;
    }

    private void addLUTMenuItems (JMenu lutMenu, ScreenVolume aScreenVol, int index) {
        String currentLUT = aScreenVol.lutManager.getName();
        boolean isBase=aScreenVol.isBaseImage();
        JCheckBoxMenuItem checkBoxMenuItem;
        String[] luts=mango.getAllLUTNames();

        for (int ctr=0; ctr < luts.length; ctr++) {
        	String lutName=luts[ctr];
            boolean isLogical = (lutName.indexOf("Logical")!=-1);

            checkBoxMenuItem = new JCheckBoxMenuItem(lutName);
            // The action command has the form "LUT <index> [<name>]", for example "LUT 2 [name]",
            // so the handler can recover both the volume index and the table name.
            checkBoxMenuItem.setActionCommand("LUT "+index+" [" + lutName + "]");
            checkBoxMenuItem.addActionListener(this);
            checkBoxMenuItem.setFont(MENU_FONT);
            // A named table is checked only when the volume is not in logical mode, so at most one
            // of it and the "Logical" item is checked.
            checkBoxMenuItem.setSelected(lutName.equals(currentLUT) && !aScreenVol.isLogical());
            // Tables whose names contain "Logical" are left out for the base image. Separators go
            // before table positions 3, 8, 11 and 16, and before the last entry when there are
            // more names than built-in types.
            if (!isBase || !isLogical) {
                if (ctr==3 || ctr==8 || ctr==11 || ctr==16) {
                    lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
                } else if (luts.length>LookupTableManager.typeNames.length && ctr==luts.length-1) {
                    lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
                }
                lutMenu.add(checkBoxMenuItem);
            }
        }
        if (!isBase) {
            checkBoxMenuItem = new JCheckBoxMenuItem("Logical");
            checkBoxMenuItem.setActionCommand("LUT "+index+" [" + "Logical" + "]");
            checkBoxMenuItem.addActionListener(this);
            checkBoxMenuItem.setFont(MENU_FONT);
            checkBoxMenuItem.setSelected(aScreenVol.isLogical());

            lutMenu.add(new JToolBar.Separator(new Dimension(0,8)));
            lutMenu.add(checkBoxMenuItem);
        }
    }

    private  JMenu getOverlayTransformMenu(int index){
        JMenu xformMenu = new JMenu("Transform");
        xformMenu.setFont(MENU_FONT);
        JCheckBoxMenuItem item;

        item = new JCheckBoxMenuItem("None");
        item.setFont(MENU_FONT);
        item.addActionListener(this);
        // The action command text differs from the item labels; handlers match on these command
        // strings.
        item.setActionCommand("Reset Transform "+index);
        xformMenu.add(item);
        JCheckBoxMenuItem talItem = new JCheckBoxMenuItem("Talairach to MNI");
        talItem.setFont(MENU_FONT);
        talItem.addActionListener(this);
        talItem.setActionCommand("Transform to Talairach "+index);
        xformMenu.add(talItem);
        JCheckBoxMenuItem mniItem = new JCheckBoxMenuItem("MNI to Talairach");
        mniItem.setFont(MENU_FONT);
        mniItem.addActionListener(this);
        mniItem.setActionCommand("Transform to MNI "+index);
        xformMenu.add(mniItem);

        // Index 0 means the viewer's own screen volume and 1 or more means overlay index-1. If no
        // volume is found, all three items stay unchecked.
        index--;
        ScreenVolume aScreenVol=null;
        if (index==-1)aScreenVol = currentViewer.screenVol;
        else aScreenVol = currentViewer.getOverlayManager().getOverlay(index);

        if(aScreenVol!=null){
        	talItem.setSelected(aScreenVol.getVolume().isTalairachToMNITransform());
        	mniItem.setSelected(aScreenVol.getVolume().isMNIToTalairachTransform());
        	item.setSelected(aScreenVol.getVolume().isIdentityTransform());
        } else {
        	talItem.setSelected(false);
        	mniItem.setSelected(false);
        	item.setSelected(false);
        }
        return xformMenu;
    }

    public Color getPopupMenuItemColor() {
        return POPUP_MENU_ITEM_COLOR;
    }

	public ImageIcon[] getIconCamera()    { return ICON_CAMERA;    }
	public ImageIcon[] getIconROIs()      { return ICON_ROIS;      }
	public ImageIcon[] getIconTransform() { return ICON_TRANSFORM; }
	public ImageIcon[] getIconNoTransform() { return ICON_TRANSFORM_NONE; }

	/**
	 * @param in the globalScreenRatio
	 */
	public void setGlobalScreenRatio(double in) {
		this.globalScreenRatio = in;
	}

	/**
	 * @return the globalScreenRatio
	 */
	public double getGlobalScreenRatio() {
		return this.globalScreenRatio;
	}

	public boolean isUsingFixedTimeseriesRange(){
		return fixedRange;
	}

	public javax.swing.JPopupMenu getPopupOverlay(){ return popupOverlay;}

	public void updateTransformPopupMenu(){
    }

	class InputDialogPanel extends JPanel{
		private final JTextField result;
		private final JLabel label;

		private static final long serialVersionUID = 1L;

		public InputDialogPanel(String labelStart, String resultStart){

			// The field is four columns wide; the panel reads as "<labelStart> <field> of Voxel
			// Value".
			result = new ListeningTextField(resultStart, 4);

			label = new javax.swing.JLabel(labelStart +" ");
			add(label);
			add(result);

			add(new javax.swing.JLabel("of Voxel Value"));
			setBorder(BorderFactory.createEmptyBorder(12,0,0,0));
		}

		public String getResult(){
			return result.getText();
		}
	}

}
