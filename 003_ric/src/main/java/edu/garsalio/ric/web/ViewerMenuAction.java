/*
 * Turns menu command strings into calls on the applet and its image viewer. A Swing event enters
 * through actionPerformed(ActionEvent), which passes the event's action command to
 * actionPerformed(String). That method first handles the commands that work without an image:
 * loading, console, help and about. Every other command is acted on only while the viewer reports
 * an image loaded. Many commands show a modal option pane, read and convert its fields, then call
 * one of the viewer's do* methods; a conversion or operation failure is reported through an error
 * dialog. The three show*Loader methods build a Load/Cancel dialog whose Load button hides the
 * pane, resolves the chosen relative path against the applet code base and asks the viewer to load
 * it.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.basicloader.BasicLoader;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterRankSlice;
import edu.garsalio.ric.filter.FilterRankTime;
import edu.garsalio.ric.filter.FilterRankVolume;
import edu.garsalio.ric.mango.AboutBox;
import edu.garsalio.ric.mango.AddROIDialogPanel;
import edu.garsalio.ric.mango.AddROIShapePanel;
import edu.garsalio.ric.mango.Crosssection;
import edu.garsalio.ric.mango.CrosssectionDialog;
import edu.garsalio.ric.mango.Histogram;
import edu.garsalio.ric.mango.HistogramDialog;
import edu.garsalio.ric.mango.ImageCalculatorDialogPanel;
import edu.garsalio.ric.mango.ImageInfoDialog;
import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.mango.LicensePanel;
import edu.garsalio.ric.mango.NavigationReference;
import edu.garsalio.ric.mango.PropagatePanel;
import edu.garsalio.ric.mango.ROICalculatorDialogPanel;
import edu.garsalio.ric.mango.ROICounts;
import edu.garsalio.ric.mango.RankFilterDialog;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.Timeseries;
import edu.garsalio.ric.mango.TimeseriesDialog;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.Volume;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Swing action shared by menu items and buttons. Its text doubles as the action command that
 * actionPerformed(String) compares against, so the command strings below must match the menu
 * labels exactly.
 */
public class ViewerMenuAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * Applet that supplies loaders, help frames, plugins and the owner window for every dialog.
	 */
	private MangoApplet mango;
	/**
	 * Viewer that every image, ROI, overlay and statistics command acts on. Fixed at construction.
	 */
	private MangoAppletViewer viewer;
	/**
	 * Checkable menu item whose selection is kept in step with a toggled viewer setting. Only the
	 * four- and five-argument constructors set it, and the toggle commands call setSelected on it,
	 * so an action used for those commands must be built with one of them.
	 */
	private JMenuItem menuItem;

	/**
	 * Shared formatter for the default min and max shown in the threshold and shrink-wrap dialogs.
	 */
	public static DisplayNumberFormatter formatter =
		new DisplayNumberFormatter(1, false);

	//
	//Constructors
	//
	public ViewerMenuAction(MangoApplet aMango,
		MangoAppletViewer aViewer)
	{
		// Without text, the action has no name to serve as its command, so callers of this form
		// need to pass a command to actionPerformed(String) themselves.
		mango = aMango;
		viewer = aViewer;
	}

	public ViewerMenuAction(String text, MangoApplet aMango,
		MangoAppletViewer aViewer)
	{
		super(text);
		mango = aMango;
		viewer = aViewer;
	}

	public ViewerMenuAction(String text, MangoApplet aMango,
		MangoAppletViewer aViewer, JMenuItem aMenuItem)
	{
		// Delegates to the text constructor so the name and both references are set before the
		// menu item is stored.
		this(text, aMango, aViewer);
		menuItem = aMenuItem;
	}

	public ViewerMenuAction(String text, MangoApplet aMango,
		MangoAppletViewer aViewer, JMenuItem aMenuItem,
		JMenuItem aPairedMenuItem)
	{
		// The paired menu item argument is not stored, so only aMenuItem is kept in step by the
		// toggle commands.
		this(text, aMango, aViewer);
		menuItem = aMenuItem;
	}
	// End: Constructors

	public void actionPerformed(ActionEvent ae)
	{
		// The action command is the menu text unless the source set its own, and it drives all the
		// string comparisons below.
		String command = ae.getActionCommand();

		actionPerformed(command);
	}

	/**
	 * Dispatches one command by exact string match, in a single if/else chain, so the first match
	 * wins and an unknown command does nothing. The commands before the viewer.isImageLoaded()
	 * branch run with or without an image; the rest are ignored when no image is loaded.
	 */
	public void actionPerformed(String command)
	{
		//Load Image Button
		if (command.equals("Load Image..."))
		{
			// With a usable loader, the applet supplies a loader built from its own configuration.
			// Otherwise a BasicLoader wraps the image collection the applet was given, and with
			// neither, the command does nothing.
			if (mango.canUseLoader())
			{
				ImageLoader loader;

				try
				{
					loader = mango.getLoadedLoader();
				}
				catch (Exception ex)
				{
					// A failure to get the loader is only written to standard error; no dialog is
					// shown and no loader opens.
					System.err.println(ex.getMessage());

					return;
				}

				showImageLoader(loader);
			}
			else if (mango.hasImageCollection())
				showImageLoader(new BasicLoader(mango.getImageCollection()));
		}
		//Load Overlay Button
		else if (command.equals("Load Overlay...") ||
			command.equals("Load Parametric Overlay..."))
		{
			// Both overlay commands share this path; the command text alone decides whether the
			// overlay is loaded as parametric. The collection fallback always loads a
			// non-parametric overlay.
			if (mango.canUseLoader())
			{
				ImageLoader loader;

				try
				{
					loader = mango.getLoadedLoader();
				}
				catch (Exception ex)
				{
					System.err.println(ex.getMessage());

					return;
				}

				// True only for the "Load Parametric Overlay..." command, e.g. "Load Overlay..."
				// passes false.
				showOverlayLoader(loader, command.equals(
					"Load Parametric Overlay..."));
			}
			else if (mango.hasOverlayCollection())
				showOverlayLoader(new BasicLoader(mango.getOverlayCollection()),
					false);
		}
		//Load ROI Button
		else if (command.equals("Load ROI..."))
		{
			// Same loader choice as for images: a configured loader first, then the applet's ROI
			// collection, else nothing.
			if (mango.canUseLoader())
			{
				ImageLoader loader;

				try
				{
					loader = mango.getLoadedLoader();
				}
				catch (Exception ex)
				{
					System.err.println(ex.getMessage());

					return;
				}

				showROILoader(loader);
			}
			else if (mango.hasROICollection())
				showROILoader(new BasicLoader(mango.getROICollection()));
		}
		//Show Console
		else if (command.equals("Show Console") || command.equals("Hide Console"))
		{
			// One command string for each label; both simply flip the current console state, so
			// the label shown does not need to match the state.
			mango.setShowingConsole(!mango.isShowingConsole());
		}
		else if (command.equals("User Guide"))
		{
			mango.getToolBox().openURL("http://viewer.example/mango//userguide.html");
		}
		else if (command.equals("Keyboard Reference"))
		{
			// Help frames need only the applet as owner, so they work before any image is loaded.
			NavigationReference.showInFrame(mango);
		}
		else if (command.equals("About Mango"))
		{
			// The about box is shown at a fixed size.
			AboutBox about = new AboutBox(mango);
			about.setResizable(false);
			about.setVisible(true);
		}
		else if (command.equals("License Agreement"))
		{
			LicensePanel.showInFrame(mango);
		}
		else if (command.equals("Get Desktop Version"))
		{
			mango.getToolBox().openURL("http://viewer.example/mango//download.html");
		}
		else if (command.equals("Visit Forum"))
		{
			mango.getToolBox().openURL("http://viewer.example/mango//forum/");
		}
		else if (command.equals("Troubleshooting"))
		{
			mango.getToolBox().openURL("http://viewer.example/mango//webmango_troubleshoot.html");
		}
		else if (viewer.isImageLoaded())
		{
			//File Menu	
			//Image Info
			if (command.equals("Image Info"))
			{
				// Opens an info dialog for the base screen volume, not the currently selected
				// overlay.
				new ImageInfoDialog(this.viewer, this.viewer.getScreenVolume());
			}
			//Remove All Overlays
			else if (command.equals("Remove All Overlays"))
			{
				viewer.removeAllOverlays();
			}
			//Edit Menu
			//Select All
			else if (command.equals("Select All"))
			{
				viewer.doSelectAll();
			}
			//Deselect All
			else if (command.equals("Deselect All"))
			{
				viewer.doDeselectAll();
			}
			//Delete
			else if (command.equals("Delete"))
			{
				// Delete first clears an active polyline, then, if a line of interest is being
				// edited, removes its point; only when neither applies does it clear the ROI
				// selection.
				if (viewer.hasActivePolyLine())
				{
					viewer.clearPolyLine();
				}
				else if (viewer.isEditingLOI())
				{
					viewer.deleteLOIPoint();
				}
				else
					viewer.doClear();
			}
			else if (command.equals("Left-Right") || command.equals(
				"Flip Left-Right"))
			{
				// The current screen volume is the one selected in the viewer, which may be an
				// overlay. If it is the base image, the one-argument flip is used; otherwise that
				// volume alone is flipped. The axis index follows the command: 0 for left-right, 1
				// for anterior-posterior, 2 for superior-inferior.
				Volume screenVolume = viewer.getCurrentScreenVol().getVolume();
				Volume baseVolume = viewer.getScreenVolume().getVolume();

				if (screenVolume == baseVolume)
					viewer.flipAlongAxis(0);
				else
					viewer.flipAlongAxis(screenVolume, 0);
			}
			else if (command.equals("Anterior-Posterior") || command.equals(
				"Flip Anterior-Posterior"))
			{
				Volume screenVolume = viewer.getCurrentScreenVol().getVolume();
				Volume baseVolume = viewer.getScreenVolume().getVolume();

				if (screenVolume == baseVolume)
					viewer.flipAlongAxis(1);
				else
					viewer.flipAlongAxis(screenVolume, 1);
			}
			else if (command.equals("Superior-Inferior") || command.equals(
				"Flip Superior-Inferior"))
			{
				Volume screenVolume = viewer.getCurrentScreenVol().getVolume();
				Volume baseVolume = viewer.getScreenVolume().getVolume();

				if (screenVolume == baseVolume)
					viewer.flipAlongAxis(2);
				else
					viewer.flipAlongAxis(screenVolume, 2);
			}
			else if (command.equals("Origin..."))
			{
				viewer.editOrigin();
			}
			//Update Range to Image
			else if (command.equals("Update to Image Range"))
			{
				viewer.updateImageRange();
			}
			//Update Range to Timeseries
			else if (command.equals("Update to Time-series Range"))
			{
				// Recomputes the display range of the current screen volume through its
				// ImageStats; the true argument is what this command adds over the plain
				// image-range update.
				ImageStats.getImageStats(viewer.getCurrentScreenVol().getVolume()).findMaxMinFast(
					viewer.getCurrentScreenVol(), true);
			}
			else if (command.equals("Undo"))
			{
				viewer.doUndo();
			}
			else if (command.equals("Redo"))
			{
				viewer.doRedo();
			}
			//Orientation
			else if (command.equals("Orientation"))
			{
				viewer.setShowOrientation(!viewer.isShowingOrientation());
				// The check mark is read back from the viewer after the change, so it shows the
				// state the viewer actually took.
				menuItem.setSelected(viewer.isShowingOrientation());
			}
			//Main Crosshairs
			else if (command.equals("Main Crosshairs"))
			{
				// Each branch sets the new crosshair state, repaints all slices so it shows at
				// once, and then sets the check mark to match.
				if (viewer.isShowingMainCrosshairs())
				{
					viewer.setShowMainCrosshairs(false);
					viewer.paintAllSlices();
					menuItem.setSelected(false);
				}
				else
				{
					viewer.setShowMainCrosshairs(true);
					viewer.paintAllSlices();
					menuItem.setSelected(true);
				}
			}
			//Lower Crosshairs
			else if (command.equals("Lower Crosshairs"))
			{
				if (viewer.isShowingLowerCrosshairs())
				{
					viewer.setShowLowerCrosshairs(false);
					viewer.paintAllSlices();
					menuItem.setSelected(false);
				}
				else
				{
					viewer.setShowLowerCrosshairs(true);
					viewer.paintAllSlices();
					menuItem.setSelected(true);
				}
			}
			//ROI Edge
			else if (command.equals("ROI Edge"))
			{
				// The edge is turned off only if it is shown and the viewer is not hiding ROIs.
				// While ROIs are hidden, the command turns the edge on instead, so the user sees
				// it. The ROI slices are rebuilt before the repaint so the new mode is drawn.
				if (viewer.isShowingROIEdge() && !viewer.isViewerHideROI())
				{
					viewer.setShowROIEdge(false);
				}
				else
				{
					viewer.setShowROIEdge(true);
				}

				menuItem.setSelected(viewer.isShowingROIEdge());
				viewer.updateROISlices();
				viewer.paintAllSlices();
			}
			//ROI Mask
			else if (command.equals("ROI Mask"))
			{
				// Same rule as ROI Edge: turn the mask off only when it is shown and ROIs are not
				// hidden; otherwise turn it on, then rebuild and repaint.
				if (viewer.isShowingROIMask() && !viewer.isViewerHideROI())
				{
					viewer.setShowROIMask(false);
				}
				else
				{
					viewer.setShowROIMask(true);
				}

				menuItem.setSelected(viewer.isShowingROIMask());
				viewer.updateROISlices();
				viewer.paintAllSlices();
			}
			//ROI Slice Stats
			else if (command.equals("ROI Slice Stats"))
			{
				viewer.setShowROIStats(!viewer.isShowingROIStats());
				menuItem.setSelected(viewer.isShowingROIStats());
				viewer.updateViewer();
			}
			//Current Overlay
			else if (command.equals("Current Overlay"))
			{
				// Arguments are (show current, show all). Toggling the current overlay always
				// clears the show-all flag, and the surface textures are refreshed so 3D views
				// follow.
				viewer.setShowOverlay(!viewer.isShowingCurrentOverlay(), false);
				viewer.updateSurfaceTextures(true);
			}
			else if (command.equals("All Overlays"))
			{
				// Toggling all overlays always clears the current-overlay flag, so the two modes
				// never stay on together through these commands.
				viewer.setShowOverlay(false, !viewer.isShowingAllOverlay());
				viewer.updateSurfaceTextures(true);
			}
			else if (command.equals("Histogram"))
			{
				// Each analysis panel lives on the viewer. A null panel means the command does
				// nothing; a panel without a parent frame gets a new dialog; one already in a
				// frame has that frame brought to the front instead of opening a second one.
				Histogram histogram = viewer.getHistogram();

				if (histogram != null)
				{
					JFrame dialog = histogram.getParentFrame();

					if (dialog == null)
					{
						new HistogramDialog(mango, viewer);
					}
					else
						dialog.toFront();
				}
			}
			//Cross-section
			else if (command.equals("Cross-section"))
			{
				Crosssection crosssection = viewer.getCrosssection();

				if (crosssection != null)
				{
					JFrame dialog = crosssection.getParentFrame();

					if (dialog == null)
					{
						new CrosssectionDialog(mango, viewer);
					}
					else
						dialog.toFront();
				}
			}
			//Time-series
			else if (command.equals("Time-series"))
			{
				Timeseries timeseries = viewer.getTimeseries();

				if (timeseries != null)
				{
					JFrame dialog = timeseries.getParentFrame();

					if (dialog == null)
					{
						new TimeseriesDialog(mango, viewer);
					}
					else
						dialog.toFront();
				}
			}
			//Analyze Menu
			else if (command.equals("Volume Stats"))			
				viewer.doVolumeStats();
			else if (command.equals("Time-series Stats"))
				viewer.doTimeseriesStats();
			else if (command.equals("Time-series ROI Stats"))
				viewer.doROITimeseriesStats();
			else if (command.equals("Volume ROI Stats"))
				viewer.doROIVolumeStats(true);
			else if (command.equals("Current Slice Stats"))
				viewer.doSliceStats();
			else if (command.equals("Current Slice ROI Stats"))
				viewer.doROISliceStats();
			else if (command.equals("All Slices Stats"))
				viewer.doAllSliceStats();
			else if (command.equals("All Volumes Stats"))
				viewer.doAllVolumeStats();
			else if (command.equals("All Slices ROI Stats"))
				viewer.doAllROISliceStats();
			else if (command.equals("All Volumes ROI Stats"))
				viewer.doAllROIVolumeStats();
			//ROI Menu
			else if (command.equals("Add ROI..."))
			{
				// Modal dialog for a shape ROI. Only OK creates it, with the size and the cube or
				// sphere choices read from the panel.
				AddROIShapePanel dialog = new AddROIShapePanel(viewer);
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Add ROI", JOptionPane.PLAIN_MESSAGE);

				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					viewer.doAddShapeROI(dialog.getShapeSize(),
						dialog.isCube(), dialog.isSphere());
				}
			}
			else if (command.equals("Convex Hull"))
			{
				// Convex hull over the current ROI with zero thresholds; the boolean order matches
				// the call from Threshold to ROI below, where the fourth argument is false.
				viewer.doConvexHull(0, 0, false, true, false);
			}
			else if (command.equals("Threshold to ROI..."))
			{
				// Converts the lookup table limits back to data values: value = LUT / screenRatio
				// + screenMin. For example, minLUT 128, ratio 2 and screenMin 10 give 128 / 2 + 10
				// = 74 as the default minimum.
				ScreenVolume screenVol = viewer.getCurrentScreenVol();
				//Get low and high values from look-up table
				double min = screenVol.getMinLUT() /
					screenVol.getScreenRatio() + screenVol.getScreenMin();
				double max = screenVol.getMaxLUT() /
					screenVol.getScreenRatio() + screenVol.getScreenMin();

				// The two true flags differ from the Shrink Wrap dialog, which passes false for
				// the first one.
				AddROIDialogPanel dialog = new AddROIDialogPanel(viewer,
					formatter.format(min), formatter.format(max), true, true);
				JOptionPaneFocusable optionPane = new JOptionPaneFocusable(mango,
					dialog, "Threshold to ROI", JOptionPane.PLAIN_MESSAGE);

				int selection = optionPane.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					// A non-numeric min or max, or an exception from any call below, is reported
					// by the catch below, and no ROI is made.
					try
					{
						double minResult = Double.parseDouble(dialog.getMin());
						double maxResult = Double.parseDouble(dialog.getMax());
						boolean isRange = dialog.isRange();
						boolean isShrinkWrap = dialog.isShrinkWrap();
						boolean isConvexHull = dialog.isConvexHull();
						boolean isMinPercent = dialog.isMinPercent();
						boolean isMaxPercent = dialog.isMaxPercent();
						boolean isExcludeZero = dialog.isExcludeZero();

						// Percentages are taken of the image maximum, e.g. a 25 percent minimum on
						// an image whose maximum is 200 becomes 200 * (25 / 100) = 50.
						double imageMax = viewer.getVolume().getImageMax();
						
						//Convert from percentage to value if necessary
						if (isMinPercent)
							minResult = imageMax * ( minResult / 100);
						if (isMaxPercent)
							maxResult = imageMax * ( maxResult / 100);
					
						// Convex hull wins over every other choice, then range over single
						// threshold. In each case, VOI mode works on the whole volume and slice
						// mode on the main slice in its current direction.
						if (isConvexHull)
							viewer.doConvexHull(minResult, maxResult, isExcludeZero,
								false, isRange);
						else if (isRange)
						{
							if (isShrinkWrap)
							{
								// In VOI mode, directions 0, 1 and 2 shrink-wrap every slice along
								// that direction in 2D; any other value falls to the 3D shrink
								// wrap. Outside VOI mode, the direction is passed straight to a
								// single 2D shrink wrap.
								int direction = dialog.getSliceDirection();

								if (viewer.isVOIMode())
								{
									if (direction == 0)
										viewer.doShrinkWrap2DAllSlices(0, 
											minResult, maxResult, false, isExcludeZero);
									else if (direction == 1)
										viewer.doShrinkWrap2DAllSlices(1, 
											minResult, maxResult, false, isExcludeZero);
									else if (direction == 2)
										viewer.doShrinkWrap2DAllSlices(2, 
											minResult, maxResult, false, isExcludeZero);
									else
										viewer.doShrinkWrap3D(minResult, maxResult,
											false, isExcludeZero);
								}
								else
									viewer.doShrinkWrap2D(direction, minResult, maxResult,
										false, isExcludeZero);
							}
							else
							{
								if (viewer.isVOIMode())
									viewer.doRangeROI(minResult, maxResult, isExcludeZero);
								else
									viewer.doRangeROI(viewer.getMainSliceNumber(),
										viewer.getMainSliceDirection(), minResult, maxResult, isExcludeZero);
							}
						}
						else
						{
							// Without a range, only the minimum is used: shrink wrap gets
							// Double.MAX_VALUE as its upper bound so every value above the minimum
							// counts, and the threshold ROI takes the minimum alone.
							if (isShrinkWrap)
							{
								int direction = dialog.getSliceDirection();

								if (viewer.isVOIMode())
								{
									if (direction == 0)
										viewer.doShrinkWrap2DAllSlices(0, 
											minResult, Double.MAX_VALUE, false, isExcludeZero);
									else if (direction == 1)
										viewer.doShrinkWrap2DAllSlices(1, 
											minResult, Double.MAX_VALUE, false, isExcludeZero);
									else if (direction == 2)
										viewer.doShrinkWrap2DAllSlices(2, 
											minResult, Double.MAX_VALUE, false, isExcludeZero);
									else
										viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE,
											false, isExcludeZero);
								}
								else
									viewer.doShrinkWrap2D(direction, minResult, Double.MAX_VALUE,
										false, isExcludeZero);
							}
							else
							{
								if (viewer.isVOIMode())
									viewer.doThresholdROI(minResult, isExcludeZero);
								else
									viewer.doThresholdROI(viewer.getMainSliceNumber(),
										viewer.getMainSliceDirection(), minResult, isExcludeZero);
							}
						}

                    }
                    catch (Exception ex)
                    {
                        viewer.showErrorDialog("That ROI operation could not be completed!\n" +
                            "(" + ex.getMessage() + ")", "ROI Operation Failed");
                    }
				}
			}
			else if (command.equals("ROI Logic Calculator..."))
			{
				// The dialog stays open while expressions are calculated. Done closes it, and
				// Calculate runs the current expression and leaves it open for the next one.
				final ROICalculatorDialogPanel dialog = new ROICalculatorDialogPanel(viewer, mango);
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"ROI Logic Calculator", JOptionPane.PLAIN_MESSAGE);
				final JOptionPane jop = jopf.getJOptionPane();

				JButton buttonOk = new JButton("Done");
				buttonOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						// Setting a value before hiding lets the pending show() call return.
						jop.setValue(JOptionPane.OK_OPTION);
						jop.setVisible(false);
					}
				});

				JButton buttonCalculate = new JButton("Calculate");
				buttonCalculate.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						// Clicks made while the viewer is busy with another operation are ignored,
						// as are empty expressions.
						if (viewer.isInWorkingState())
							return;

						String input = dialog.getResults();

						if (input == null || input.length() <= 0)
							return;

						String operationString = input;
						ROIOperationTreeNode startNode;
						// Replacements are applied before validation. The untouched input is kept
						// to label the result below. The applet's ROIs have no labels, so there is
						// no label manager for [label] references.
						operationString = ROIOperationTreeNode.makeReplacements(operationString, null);
						//Check the number of operators against the operands
						int validOperatorsCode = ROIOperationTreeNode.hasValidNumOperators(operationString);

						// Checks run cheapest first and stop at the first failure with its own
						// message: a positive code means more operands than operators, a negative
						// code the reverse, then invalid characters, then unbalanced parentheses,
						// and only then is the tree built.
						if (validOperatorsCode > 0)
						{
							viewer.showErrorDialog("An operator is missing in that expression!", "ROI Operation Failed");
							return;
						}
						else if (validOperatorsCode < 0)
						{
							viewer.showErrorDialog("An operand is missing in that expression!", "ROI Operation Failed");
							return;
						}

						if (!ROIOperationTreeNode.isValidString(operationString))
						{
							viewer.showErrorDialog("Invalid characters found in expression!", "ROI Operation Failed");
							return;
						}

						if (!ROIOperationTreeNode.hasValidParentheses(operationString))
						{
							viewer.showErrorDialog("Not all parentheses close in that expression!", "ROI Operation Failed");

							return;
						}

						startNode = ROIOperationTreeNode.makeOperationTree(operationString);

						boolean isValid = ROIOperationTreeNode.isValidStartNode(startNode);

						// A null tree or a tree that fails the start-node check gets one general
						// error. A valid tree is labelled with the text the user typed, not the
						// replaced form, and runs on the volume in VOI mode or on the main slice
						// otherwise.
						if (startNode != null && isValid)
						{
							startNode.setOriginalOperation(input);

							if (viewer.isVOIMode())
								viewer.doOperationROI(startNode, dialog.getROIColor());
							else
								viewer.doOperationROI(startNode, dialog.getROIColor(),
									viewer.getMainSliceNumber(), viewer.getMainSliceDirection());
						}
						else
						{
							viewer.showErrorDialog("Could not process that expression!", "ROI Operation Failed");
						}
					}
				});

				Object[] options =
					{buttonOk, buttonCalculate};
				jopf.setOptions(options);
				// Calculate is the initial value so that Enter runs the expression rather than
				// closing the dialog.
				jopf.setInitialValue(buttonCalculate);
				jopf.show();
			}
			else if (command.equals("Dilate..."))
			{
				// The field is filled with the ROI manager's current kernel size, so the last size
				// used is offered again.
				InputDialogPanel dialog = new InputDialogPanel("Size",
					"" + viewer.getROIManager().getKernelSize());
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Dilate ROI", JOptionPane.QUESTION_MESSAGE);

				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					try
					{
						// Input that is not an integer throws here and is reported by the
						// catch below. The kernel size stays as it was and no ROI operation runs.
						int kernel = Integer.parseInt(dialog.getResult());
						// Forces an odd kernel by rounding even sizes up: 4 becomes (4 / 2) * 2 +
						// 1 = 5, while 7 stays (7 / 2) * 2 + 1 = 7.
						kernel = (kernel / 2) * 2 + 1;

						// The size is stored before the operation runs, so it is remembered even
						// if the operation then fails.
						viewer.getROIManager().setKernelSize(kernel);

						if (viewer.isVOIMode())
							viewer.doDilate3D(kernel);
						else
							viewer.doDilate2D(viewer.getMainSliceNumber(),
								viewer.getMainSliceDirection(), kernel);
					}
					catch (Exception ex)
					{
						viewer.showErrorDialog("That ROI operation could not be completed!\n" +
							"(" + ex.getMessage() + ")", "ROI Operation Failed");
					}
				}
			}
			else if (command.equals("Erode..."))
			{
				InputDialogPanel dialog = new InputDialogPanel("Size",
					"" + viewer.getROIManager().getKernelSize());
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Erode ROI", JOptionPane.QUESTION_MESSAGE);

				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					try
					{
						// Same odd-size rule as Dilate, e.g. 6 becomes 7. The stored kernel size
						// is shared by all four morphology commands.
						int kernel = Integer.parseInt(dialog.getResult());
						kernel = (kernel / 2) * 2 + 1;

						viewer.getROIManager().setKernelSize(kernel);

						if (viewer.isVOIMode())
							viewer.doErode3D(kernel);
						else
							viewer.doErode2D(viewer.getMainSliceNumber(),
								viewer.getMainSliceDirection(), kernel);
					}
					catch (Exception ex)
					{
						viewer.showErrorDialog("That ROI operation could not be completed!\n" +
							"(" + ex.getMessage() + ")", "ROI Operation Failed");
					}
				}
			}
			else if (command.equals("Open..."))
			{
				InputDialogPanel dialog = new InputDialogPanel("Size",
					"" + viewer.getROIManager().getKernelSize());
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Open ROI", JOptionPane.QUESTION_MESSAGE);

				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					try
					{
						// Same odd-size rule and shared kernel size; a 3D open in VOI mode,
						// otherwise a 2D open on the main slice.
						int kernel = Integer.parseInt(dialog.getResult());
						kernel = (kernel / 2) * 2 + 1;

						viewer.getROIManager().setKernelSize(kernel);

						if (viewer.isVOIMode())
							viewer.doOpen3D(kernel);
						else
							viewer.doOpen2D(viewer.getMainSliceNumber(),
								viewer.getMainSliceDirection(), kernel);
					}
					catch (Exception ex)
					{
						viewer.showErrorDialog("That ROI operation could not be completed!\n" +
							"(" + ex.getMessage() + ")", "ROI Operation Failed");
					}
				}
			}
			else if (command.equals("Close..."))
			{
				InputDialogPanel dialog = new InputDialogPanel("Size",
					"" + viewer.getROIManager().getKernelSize());
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Close ROI", JOptionPane.QUESTION_MESSAGE);

				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					try
					{
						// Same odd-size rule and shared kernel size; a 3D close in VOI mode,
						// otherwise a 2D close on the main slice.
						int kernel = Integer.parseInt(dialog.getResult());
						kernel = (kernel / 2) * 2 + 1;

						viewer.getROIManager().setKernelSize(kernel);

						if (viewer.isVOIMode())
							viewer.doClose3D(kernel);
						else
							viewer.doClose2D(viewer.getMainSliceNumber(),
								viewer.getMainSliceDirection(), kernel);
					}
					catch (Exception ex)
					{
						viewer.showErrorDialog("That ROI operation could not be completed!\n" +
							"(" + ex.getMessage() + ")", "ROI Operation Failed");
					}
				}
			}
			else if (command.equals("Shrink Wrap..."))
			{
				// Like Threshold to ROI but rounded to the nearest whole number by adding 0.5 and
				// truncating: 74.6 gives (int) 75.1 = 75, 74.4 gives (int) 74.9 = 74.
				ScreenVolume screenVol = viewer.getCurrentScreenVol();
				//Get low and high values from look-up table
				double min = (int) ( (screenVol.getMinLUT() /
					screenVol.getScreenRatio() + screenVol.getScreenMin()) + 0.5);
				double max = (int) ( (screenVol.getMaxLUT() /
					screenVol.getScreenRatio() + screenVol.getScreenMin()) + 0.5);

				AddROIDialogPanel dialog = new AddROIDialogPanel(viewer,
					formatter.format(min), formatter.format(max), false, true);

				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Shrink Wrap ROI", JOptionPane.PLAIN_MESSAGE);
				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					try
					{
						// Shrink Wrap reads no convex-hull or shrink-wrap flags; it always
						// shrink-wraps, and passes true as the third argument where Threshold to
						// ROI passes false.
						double minResult = Double.parseDouble(dialog.getMin());
						double maxResult = Double.parseDouble(dialog.getMax());
						boolean isMinPercent = dialog.isMinPercent();
						boolean isMaxPercent = dialog.isMaxPercent();
						boolean isRange = dialog.isRange();
						boolean isExcludeZero = dialog.isExcludeZero();

						double imageMax = viewer.getVolume().getImageMax();
						
						//Convert from percentage to value if necessary
						if (isMinPercent)
							minResult = imageMax * ( minResult / 100);
						if (isMaxPercent)
							maxResult = imageMax * ( maxResult / 100);
						
						// Range and single-threshold paths differ only in the upper bound: the
						// entered maximum, or Double.MAX_VALUE so every value above the minimum is
						// included.
						if (isRange)
						{
							int direction = dialog.getSliceDirection();

							if (viewer.isVOIMode())
							{
								if (direction == 0)
									viewer.doShrinkWrap2DAllSlices(0, 
										minResult, maxResult, true, isExcludeZero);
								else if (direction == 1)
									viewer.doShrinkWrap2DAllSlices(1, 
										minResult, maxResult, true, isExcludeZero);
								else if (direction == 2)
									viewer.doShrinkWrap2DAllSlices(2,
										minResult, maxResult, true, isExcludeZero);
								else
									viewer.doShrinkWrap3D(minResult, maxResult,
										true, isExcludeZero);
							}
							else
								viewer.doShrinkWrap2D(direction, minResult,
									maxResult, true, isExcludeZero);
						}
						else
						{
							int direction = dialog.getSliceDirection();
							
							if (viewer.isVOIMode())
							{
								if (direction == 0)
									viewer.doShrinkWrap2DAllSlices(0,
										minResult, Double.MAX_VALUE, true, isExcludeZero);
								else if (direction == 1)
									viewer.doShrinkWrap2DAllSlices(1,
										minResult, Double.MAX_VALUE, true, isExcludeZero);
								else if (direction == 2)
									viewer.doShrinkWrap2DAllSlices(2,
										minResult, Double.MAX_VALUE, true, isExcludeZero);
								else
									viewer.doShrinkWrap3D(minResult, Double.MAX_VALUE,
										true, isExcludeZero);
							}
							else
								viewer.doShrinkWrap2D(direction, minResult,
									Double.MAX_VALUE, true, isExcludeZero);
						}
                    }
                    catch (Exception ex)
                    {
                        viewer.showErrorDialog("That ROI operation could not be completed!\n" +
                            "(" + ex.getMessage() + ")", "ROI Operation Failed");
                    }
				}
			}
			else if (command.equals("Propagate..."))
			{
				// The number of slices along the main direction comes from the dimension crossed
				// by that direction: Z for direction 0, Y for 1 and X for 2. Any other direction
				// leaves it at 0.
				int sliceDirection = viewer.getMainSliceDirection();
				int sliceIndex = viewer.getMainSliceNumber();
				int slices = 0;

				if (sliceDirection == 0)
				{
					slices = viewer.getVolume().getImageDimensions().getZ();
				}
				else if (sliceDirection == 1)
				{
					slices = viewer.getVolume().getImageDimensions().getY();
				}
				else if (sliceDirection == 2)
				{
					slices = viewer.getVolume().getImageDimensions().getX();
				}

				// The panel starts at the current main slice and limits the range to the slice
				// count found above.
				PropagatePanel dialog = new PropagatePanel(slices, sliceIndex,
					sliceDirection);

				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Propagate ROI", JOptionPane.PLAIN_MESSAGE);
				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					if(viewer != null)
						viewer.doPropogateROI(dialog.getStartSlice(),
							dialog.getEndSlice());
				}
			}
			else if (command.equals("Reflect About Vertical"))
			{
				if(viewer != null)
				{
					// Vertical passes true and horizontal false. VOI mode reflects the whole ROI;
					// otherwise only the main slice is reflected.
					if (viewer.isVOIMode())
						viewer.doReflection(true);
					else
					{
						viewer.doReflection(viewer.getMainSliceNumber(), true);
					}
				}
			}
			else if (command.equals("Reflect About Horizontal"))
			{
				if(viewer != null)
				{
					if (viewer.isVOIMode())
						viewer.doReflection(false);
					else
					{
						viewer.doReflection(viewer.getMainSliceNumber(), false);
					}
				}
			}
			//Filter Menu
			else if (command.startsWith("Filter|"))
			{
				// Filter commands carry the filter name after the first "|", e.g. "Filter|Smooth"
				// looks up "Smooth" in the applet menu. An unknown name gives null and nothing
				// runs.
				Filter myFilter = mango.getMenu().getFilter(command.substring(command.indexOf("|") +
					1));

				if (myFilter != null)
					viewer.doOperationFilterImage(myFilter);
			}
			else if (command.startsWith("Plugin|"))
			{
				// Plugin commands pass the text after the first "|" as the plugin name, together
				// with the viewer.
				mango.usePlugin(viewer, command.substring(command.indexOf("|") + 1));
			}
			else if (command.startsWith("Rank Filter..."))
			{
				RankFilterDialog dialog = new RankFilterDialog();
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Rank Filter", JOptionPane.PLAIN_MESSAGE);
				int selection = jopf.show();

				if (selection == JOptionPane.OK_OPTION)
				{
					int rankType = dialog.getRankType();
					int dimType = dialog.getDimensionType();
					String sizeText = dialog.getSizeString();
					int size = 0;

					try
					{
						// Negative sizes are made positive and even sizes rounded up to odd, e.g.
						// -4 becomes 4 and then 5.
						size = Integer.parseInt(sizeText);

						if (size < 0)
							size *= -1;

						if (size % 2 == 0)
							size++;
					}
					catch (Exception ex)
					{
						viewer.showErrorDialog("The filter size must be a whole number!",
							"Rank Filter Failed");
					}

					// Blank or non-numeric text is reported above and leaves size at 0. Sizes 0
					// and 1 (including 0 and -1 after the steps above) are below 3, so no filter
					// runs.
					if (size >= 3)
					{
						FilterRank filter = null;

						// The dimension type picks the filter neighbourhood: 1 across time, 2
						// within a slice, 4 across the volume.
						if (dimType == 1)
						{
							filter = new FilterRankTime(rankType, size);
						}
						else if (dimType == 2)
						{
							filter = new FilterRankSlice(rankType, size);
						}
						else if (dimType == 4)
						{
							filter = new FilterRankVolume(rankType, size);
						}

						viewer.doOperationRankFilterImage(filter);
					}
				}
			}
			//Calculator Menu
			else if (command.equals("Image Calculator..."))
			{
				// The calculator sees only the viewer's base volume as an operand.
				final Volume[] openVolumesList ={viewer.getVolume()};
				final ImageCalculatorDialogPanel dialog = new ImageCalculatorDialogPanel(viewer, mango, openVolumesList);
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
					"Image Calculator", JOptionPane.PLAIN_MESSAGE);
				// The panel keeps the option pane so it can work with the dialog it is shown in.
				dialog.setDialog(jopf);
				final JOptionPane jop = jopf.getJOptionPane();

				JButton buttonOk = new JButton("Done");
				buttonOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						jop.setValue(JOptionPane.OK_OPTION);
						jop.setVisible(false);
					}
				});

				JButton buttonCalculate = new JButton("Calculate");
				buttonCalculate.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						if (viewer.isInWorkingState())
							return;

						String input = dialog.getResults();

						if (input == null || input.length() <= 0)
							return;
						
						//Check if valid parentheses
						if (!ImageOperationTreeNode.hasValidParentheses(input))
						{
							viewer.showErrorDialog("Not all parentheses close in that expression!", "Image Operation Failed");

							return;
						}

						StringBuffer operationString = new StringBuffer(input);
						// Replaces numeric literals in the buffer in place and returns their
						// values, which the tree builder reads back together with the volume list.
						double[] parsedValues = ImageOperationTreeNode.makeReplacements(operationString);

						ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(
							operationString.toString(), parsedValues, openVolumesList);

						boolean useDataScale = true;
						boolean isValid = ImageOperationTreeNode.isValidStartNode(startNode, viewer);

						if (startNode != null && isValid)
						{
							// Area 1 is the slice, 2 inside the ROI and 3 outside it; any other
							// value means the whole volume. The label built here, e.g. "(Inside
							// ROI, All Timepoints) A+B", is stored as the operation's original
							// text.
							int selectionArea = dialog.getImageAreaSelection();
							String areaText = "";

							if (selectionArea == 1)
								areaText = "Slice";
							else if (selectionArea == 2)
								areaText = "Inside ROI";
							else if (selectionArea == 3)
								areaText = "Outside ROI";
							else
								areaText = "Volume";

							if (dialog.isAllTimepoints())
								areaText += ", All Timepoints";

							startNode.setOriginalOperation("(" + areaText + ") " + input);

							//Slice area
							if (selectionArea == 1)
							{
								// The flags after the node select slice only, ROI based and inside
								// ROI; data scaling is always on, and the ROI-slice-only choice
								// from the dialog applies only to the Outside ROI case.
								viewer.doOperationImage(startNode, true, false,
									false, useDataScale, false, dialog.isAllTimepoints());
							}
							//Inside ROI
							else if (selectionArea == 2)
							{
								viewer.doOperationImage(startNode, false, true,
									true, useDataScale, false, dialog.isAllTimepoints());
							}
							//Outside ROI
							else if (selectionArea == 3)
							{
								viewer.doOperationImage(startNode, false, true,
									false, useDataScale, dialog.isROISliceOnly(), dialog.isAllTimepoints());
							}
							else
								viewer.doOperationImage(startNode, false, false,
									false, useDataScale, false, dialog.isAllTimepoints());
						}
						else
						{
							viewer.showErrorDialog("Could not process that expression!", "Image Operation Failed");
						}
					}
				});

				Object[] options =
					{buttonOk, buttonCalculate};
				jopf.setOptions(options);
				jopf.setInitialValue(buttonCalculate);
				jopf.show();
			}
			//Advanced Menu
			else if (command.equals("ROI Counts"))
			{
				// The ROI counts window is created once on demand and reused afterwards, and each
				// call shows it and brings it to the front.
				ROICounts roiCounts = viewer.getROICounts();

				if (roiCounts == null)
					roiCounts = viewer.makeROICounts();

				roiCounts.setVisible(true);
				roiCounts.toFront();
			}
			else if (command.equals("Logical Overlays"))
			{
				viewer.showLogicalManager();
			}
			else if (command.equals("Transform..."))
			{
				viewer.showTransformManualPanel();
			}
			else if (command.equals("Remove All Transforms"))
			{
				viewer.removeAllTransforms();
			}
			else if (command.equals("Reload"))
			{
				viewer.reloadImage();
			}
			else if (command.equals("Ruler"))
			{
				// Ruler and angle tools are plain toggles of the viewer's current state.
				viewer.setShowRuler(!viewer.isShowingRuler());
			}
			else if (command.equals("Angle"))
			{
				viewer.setShowAngle(!viewer.isShowingAngle());
			}
		}
	}

	/**
	 * Shows the loader's image selection panel in a modal dialog with Load and Cancel. Load is
	 * passed to the panel so the panel can reach it. When the loader gives no panel, a short
	 * message is shown in its place.
	 */
	public void showImageLoader(ImageLoader loader)
	{
		JButton buttonLoad = new JButton("Load");
		JButton buttonCancel = new JButton("Cancel");

		Object dialog = loader.getImageSelectionPanel(buttonLoad);

		if (dialog == null)
			dialog = "No data provided.";

		JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
			"Load Image", JOptionPane.PLAIN_MESSAGE);
		// The listeners close over this pane to end the modal show() by setting a value and hiding
		// it.
		final JOptionPane jop = jopf.getJOptionPane();

		//Define the interface for the Cancel button
		buttonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});

		//Define the interface for the Load button
		buttonLoad.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// The dialog is closed before loading, so load errors appear as a separate error
				// dialog.
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);

				try
				{
					String url = loader.getSelectedRelativePath();
					// The current image is cleared before the new one is loaded, so a failed load
					// leaves the viewer empty.
					viewer.clearForReload(); //Remove previous image

					//Request garbage collection before loading
					System.gc();
					System.gc();
					
					String codeBase = mango.getCodeBase().toString();

					// Ensures exactly one separator between the code base and the relative path,
					// e.g. "base" and "img/a.nii" give "base/img/a.nii". A code base already
					// ending in "/" is left as it is.
					if (!codeBase.endsWith("/"))
						codeBase = codeBase + "/";

					URI uri = new URI(codeBase + url);

					viewer.loadImage(uri, loader.isPublic());
				}
				catch (Exception ex)
				{
					mango.showErrorDialog("That image could not be loaded!\n" +
						"(" + ex.getMessage() + ")", "Image Load Error");
				}
			}
		});

		Object[] options =
			{buttonLoad, buttonCancel};
		jopf.setOptions(options);
		// Cancel is the initial value, so pressing Enter without choosing closes the dialog
		// without loading.
		jopf.setInitialValue(buttonCancel);
		jopf.show();
	}

	public void showOverlayLoader(ImageLoader loader, final boolean isParametric)
	{
		JButton buttonCancel = new JButton("Cancel");
		final JButton buttonLoad = new JButton("Load");

		// The overlay panel is given the loaded image's file name and its image and voxel
		// dimensions. This needs an image loaded, which the Load Overlay command does not check
		// first.
		Object dialog = loader.getOverlaySelectionPanel(viewer.getLoadedFile().getName(),
			viewer.getVolume().getImageDimensions(),
			viewer.getVolume().getVoxelDimensions(), buttonLoad);

		if (dialog == null)
			dialog = "No data provided.";

		JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
			"Load Overlay", JOptionPane.PLAIN_MESSAGE);
		final JOptionPane jop = jopf.getJOptionPane();

		//Define the interface for the cancel button
		buttonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});

		//Define the interface for the load button
		buttonLoad.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);

				try
				{
					String codeBase = mango.getCodeBase().toString();

					if (!codeBase.endsWith("/"))
						codeBase = codeBase + "/";

					String url = loader.getSelectedRelativePath();

					System.gc();
					System.gc();

					// Each new overlay takes the next lookup table type from the overlay manager,
					// so successive overlays get their colour tables in the manager's order.
					viewer.loadOverlay(new URI(codeBase + url), viewer.getOverlayManager().getNextLUTType(),
						isParametric, loader.isPublic());

				}
				catch (Exception ex)
				{
					mango.showErrorDialog("That overlay could not be added!\n" +
						"(" + ex.getMessage() + ")", "Image Load Error");
				}
			}
		});

		Object[] options =
			{buttonLoad, buttonCancel};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonCancel);
		jopf.show();
	}

	public void showROILoader(ImageLoader loader)
	{
		JButton buttonCancel = new JButton("Cancel");
		final JButton buttonLoad = new JButton("Load");

		// Like the overlay panel, the ROI panel needs the loaded file's name and dimensions, so an
		// image must already be loaded.
		Object dialog = loader.getROISelectionPanel(viewer.getLoadedFile().getName(),
			viewer.getVolume().getImageDimensions(),
			viewer.getVolume().getVoxelDimensions(), buttonLoad);

		if (dialog == null)
			dialog = "No data provided.";

		JOptionPaneFocusable jopf = new JOptionPaneFocusable(mango, dialog,
			"Load ROI", JOptionPane.PLAIN_MESSAGE);
		final JOptionPane jop = jopf.getJOptionPane();

		//Define the interface for the cancel button
		buttonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);
			}
		});

		//Define the interface for the load button
		buttonLoad.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				jop.setValue(JOptionPane.OK_OPTION);
				jop.setVisible(false);

				try
				{
					String url = loader.getSelectedRelativePath();

					//Request garbage collection before loading
					System.gc();
					System.gc();

					String codeBase = mango.getCodeBase().toString();

					if (!codeBase.endsWith("/"))
						codeBase = codeBase + "/";

					// ROIs are added to the current image; unlike Load Image, nothing is cleared
					// first.
					viewer.loadROI(new URI(codeBase + url));
				}
				catch (Exception ex)
				{
					mango.showErrorDialog("That ROI could not be added!\n" +
						"(" + ex.getMessage() + ")", "Image Load Error");
				}
			}
		});

		Object[] options =
			{buttonLoad, buttonCancel};
		jopf.setOptions(options);
		jopf.setInitialValue(buttonCancel);
		jopf.show();
	}

	// InputDialogPanel
	class InputDialogPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private JTextField result;
		private JLabel label;

		public InputDialogPanel(String labelText, String resultText)
		{
			// Four columns wide. Fixing the maximum and minimum sizes to the preferred size stops
			// the horizontal BoxLayout from stretching the field.
			result = new ListeningTextField(resultText, 4);
			result.setMaximumSize(result.getPreferredSize());
			result.setMinimumSize(result.getPreferredSize());
			label = new JLabel(labelText + " ");

			//Format panel
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(label);
			add(Box.createHorizontalStrut(2));
			add(result);
		}

		public String getResult()
		{
			// Returns the raw text; callers parse it and handle a NumberFormatException.
			return result.getText();
		}
	}
// End: InputDialogPanel
}
