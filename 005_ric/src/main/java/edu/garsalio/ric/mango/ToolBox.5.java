package edu.garsalio.ric.mango;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * Floating tool window that drives the current viewer's coordinate type, overlay choice and
 * transform, and keeps the other viewers in step.
 */
public class ToolBox extends JFrame implements MangoToolBox,ActionListener,ProgressBarListener,
	FrameHeaderPanelUser,PopupMenuListener,KeyListener,MenuListener,
	MThumbSliderUser,JSliderSpecialUser
{
	private final Mango mango;
	
	private JPanel mainPanel;
	private JPanel mainPanelSub;

	private JPanel labelsPanel;
	private JPanel topPanel;
	
	private JButton coordinatesButton;
	private JButton transformButton;
	
	protected OrthogonalViewer currentViewer;
	
	private ToolBoxState currentState;
	
	/** The type of coordinate selected. */
	private int coordinateType;
	
	/** Whether the labels panel is added. */
	protected boolean TDLabelPanelAdded;
	
	private Atlas currentAtlas;
	
	/** The starting size of the top toolbar. */
	private static final Dimension START_SIZE_TOOLBAR_TOP = new Dimension(250,40);
	
	/** The coordinate button icons: index, origin, world. */
	public static final ImageIcon[] ICON_COORDINATES = {
		new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_index.gif")),
		new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_origin.gif")),
		new ImageIcon(ToolBox.class.getResource("images/icon_coordinate_world.png"))
	};
	
	/**
	 * Toggles the labels panel on each call, reading the flag only when the queued task runs, so
	 * two quick calls add and then remove it.
	 */
	private void updateTDPanel()
	{
		// Toggle the labels panel on the Swing thread
		Runnable updateTDPanelRunnable = new Runnable()
		{
			public void run()
			{
				if (!TDLabelPanelAdded)
				{
					// Stays 0 if topPanel is absent, so the labels then go in at position 1.
					int compIndex = 0;
					int compCount = mainPanelSub.getComponentCount();
					for (int ctr = 0; ctr < compCount; ctr++)
					{
						if (mainPanelSub.getComponent(ctr) == topPanel)
						{
							compIndex = ctr;
							break;
						}
					}
					
					mainPanelSub.add(labelsPanel,compIndex + 1);
					// The frame grows by the toolbar height (40 pixels) so the other rows keep
					// their size.
					setSize((int)getSize().getWidth(),(int)(getSize().getHeight() + START_SIZE_TOOLBAR_TOP.height));
					TDLabelPanelAdded = true;
					mainPanelSub.revalidate();
					mainPanelSub.repaint();
					validate();
					repaint();
				}
				else
				{
					int compIndex = 0;
					int compCount = mainPanelSub.getComponentCount();
					for (int ctr = 0; ctr < compCount; ctr++)
					{
						if (mainPanelSub.getComponent(ctr) == labelsPanel)
						{
							compIndex = ctr;
							break;
						}
					}
					
					mainPanelSub.remove(compIndex);
					// Shrinks by the same 40 pixels added when the panel was shown.
					setSize((int)getSize().getWidth(),(int)(getSize().getHeight() - START_SIZE_TOOLBAR_TOP.height));
					TDLabelPanelAdded = false;
					mainPanel.revalidate();
					mainPanel.repaint();
					validate();
					repaint();
				}
			}
		};
		SwingUtilities.invokeLater(updateTDPanelRunnable);
	}
	
	/**
	 * Updates the currently selected coordinate type such that the
	 * coordinate button updates its icon to reflect the current type.
	 * Current types include voxel, origin, and world coordinates.
	 */
	public void updateCoordinate(int index)
	{
		boolean forceUpdate = (0 & coordinateType) != (0 & index) ||
			(4 & coordinateType) != (4 & index);
		
		// Bit 2 is tested before bit 4, so a type with both bits shows the origin icon; a type
		// with neither keeps the old icon.
		if (index == 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[0]);
		}
		else if ((index & 2) != 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[1]);
		}
		else if ((index & 4) != 0)
		{
			coordinatesButton.setIcon(ICON_COORDINATES[2]);
		}
		
		coordinateType = index;
		if (coordinateType != 0 && currentAtlas != null)
		{
			// Bit 8 marks that atlas labels apply, so the stored type can differ from the index
			// passed in.
			coordinateType |= 8;
		}
		
		setShowLabels((coordinateType & 8) != 0);
		
		/*
		 * Transform button must be updated every time coordinate type
		 * changes
		 */
		updateTransformButton();
		updateTransformPopupMenu();
		
		/*
		 * If the type of coordinate for the crosshair has changed,
		 * then all the text fields need to be updated etc.
		 */
		mango.coordinateTypeSelectionChanged(forceUpdate);
		mango.updateScreenSlices();
			
		mango.repaintAllViewers();	
		Mango.updateAllViewerFrames();
		Mango.updateAllSurfaces();
	}
	
	private void doOverlayButtonChosen(String command)
	{
		// The command holds a 19-character prefix followed by the overlay number.
		doOverlayButtonChosen(Integer.parseInt(command.substring(19)));
	}
	
	protected void doOverlayButtonChosen(int overlayChosenIndex)
	{
		// 0 selects the base volume; n above 0 selects overlay n - 1.
		currentState.overlay = overlayChosenIndex;
		 
		/**
		 * Important part here - if currently not showing overlay, set it to
		 * always.
		 */
		if (!currentViewer.isShowingCurrentOverlay()
			&& !currentViewer.isShowingAllOverlay())
		{
			currentViewer.setShowOverlay(true,false);
		}	
			
		/**
		 * When showing only the current overlay, set all overlays
		 * to hidden first.
		 */
		if (currentViewer.isShowingCurrentOverlay())
		{
			// Hiding runs before the unhide below so that only the chosen overlay stays visible.
			currentViewer.getOverlayManager().hideAll();
		}
			
		/**
		 * Unhide the specified overlay
		 */
		if (currentState.overlay > 0)
		{	
			currentViewer.getOverlayManager().getOverlay(overlayChosenIndex - 1).setHiddenState(false);
		}
		
		if (currentState.overlay > 0)
		{
			// screenVol must be set before the menu, slider and text fields are refreshed, since
			// they read it.
			currentState.screenVol = currentViewer.getOverlayManager().getOverlay(currentState.overlay - 1);
		}
		else
		{
			currentState.screenVol = currentState.baseVol;
		}
		
		updateOverlayPopupMenu();
		updateOverlayButton();
		updateSlider();
		updateTextFieldState();
			
		/**
		 * Clear stored overlay data.
		 */
		currentViewer.clearOverlayData();
		currentViewer.updateScreenSlices();
			
		currentViewer.updateWindowTitle();
			
		/**
		 * Notify listeners of the change.
		 */
		currentState.screenVol.notifyListenersOfChange(true);
		
		updateSurfaceTextures();
	}
	
	private void doTransformButtonChosen(String command)
	{	
		boolean usingTransform = currentState.baseVol.getIndex() != 0;
		
		// Index 0 means no transform, so each call flips between 0 and 1.
		int transformNum = usingTransform ? 0 : 1;
		
		currentState.baseVol.setIndex(transformNum);	
		
		if (transformNum == 0)
		{
			transformButton.setIcon(ICON_TRANSFORM[0]);
		}
		else
		{
			transformButton.setIcon(ICON_TRANSFORM[currentState.baseVol.getIndex()]);
		}
		
		currentViewer.updateTransformManualPanel();
		currentViewer.updateTransformMode();
		mango.updateScreenSlices();
		Mango.updateSurfaces(true);
	}
}
