/*
 * A drop-target panel showing one Logical. Its overlays appear as gradient icons inside braces,
 * followed by an equals sign and a colour swatch. Each icon is a fixed gray ramp passed through
 * its overlay's LUT. Clicking the swatch opens a modal colour chooser, and an options popup offers
 * Find Next, Create Stats, Create ROI, Disable/Enable and Remove, each reported to the
 * LogicalListener. Callers must supply the options button through setOptionsButton before
 * updateDisplay runs, and setLogical does not refresh the display by itself.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LogicalPanel extends JPanel implements ActionListener, PopupMenuListener
{
	private Logical logical;
	private final LogicalListener listener;
	private JPanel colorSwatchPanel, colorSwatchPanelOut;
	private final JMenuItem hideItem;
	private JColorChooser colorChooser;
	private JButton optionsButton;
	private final JPopupMenu popup;
	/**
	 * Eight slots are kept: the raw gradient per slot, and a LUT-filtered copy that the icons
	 * actually show.
	 */
	private final BufferedImage[] overlayImages, overlayImagesFiltered;
	private final ImageIcon[] overlayImageIcons;
	/**
	 * Each row is the live int backing array of the matching overlayImages entry, so writing to it
	 * changes that image's pixels directly.
	 */
	private final int[][] overlayData;

	/**
	 * Stores the time of the last popup cancel; showPopup uses it to ignore a reopen request that
	 * arrives right after the cancel.
	 */
	private long popupTimeCanceled;

	public static final int HEIGHT = 50;
	public final static int SWATCH_SIZE = 26;

	public final static int ICON_SIZE = 30;
	public final static Color ACTIVE_BACKGROUND = new Color(200,200,200);
	public final static Color HIDDEN_BACKGROUND = new Color(175,175,175);

	private static final long serialVersionUID = 1L;

	public LogicalPanel(TransferHandler th, LogicalListener aListener)
	{
		listener = aListener;
		logical = new Logical();

		overlayImages = new BufferedImage[8];
		overlayImagesFiltered = new BufferedImage[8];
		overlayData = new int[8][];
		overlayImageIcons = new ImageIcon[8];
		
		for (int ctr = 0; ctr < 8; ctr++)
		{
			overlayImages[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayImagesFiltered[ctr] = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			overlayData[ctr] = ((DataBufferInt)overlayImages[ctr].getRaster().getDataBuffer()).getData();
			// Icons wrap the filtered images, which stay blank until updateOverlayButtonIcons
			// applies the LUTs.
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
		
		initializeOverlayImageLUTImages();
		
		JLabel label = new JLabel("Drop overlays here...");
		label.setFont(label.getFont().deriveFont(Font.ITALIC));

		popup = new JPopupMenu();
		popup.addPopupMenuListener(this);

		JMenuItem findItem = new JMenuItem("Find Next");
		findItem.addActionListener(this);
		popup.add(findItem);

		JMenuItem analyzeItem = new JMenuItem("Create Stats");
		analyzeItem.addActionListener(this);
		popup.add(analyzeItem);
		
		JMenuItem roiItem = new JMenuItem("Create ROI");
		roiItem.addActionListener(this);
		popup.add(roiItem);

		hideItem = new JMenuItem("Disable");
		hideItem.addActionListener(this);
		popup.add(hideItem);
		popup.add(new JToolBar.Separator(new Dimension(0,8)));

		JMenuItem removeItem = new JMenuItem("Remove");
		removeItem.addActionListener(this);
		popup.add(removeItem);

		this.setBackground(ACTIVE_BACKGROUND);
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.add(Box.createHorizontalGlue());
		this.add(label);
		this.add(Box.createHorizontalGlue());
		this.setBorder(BorderFactory.createLoweredBevelBorder());
		this.setPreferredSize(new Dimension(315, HEIGHT));
		this.setMinimumSize(this.getPreferredSize());
		this.setMaximumSize(this.getPreferredSize());
		// The shared TransferHandler is what lets overlays be dropped onto this panel.
		this.setTransferHandler(th);
	}
	
	/**
	 * Rebuilds every child component from the current logical: braces around one icon per overlay,
	 * then " = " and the swatch. Icons are regenerated first so new labels pick up the current
	 * LUTs.
	 */
	public void updateDisplay()
	{
		updateOverlayButtonIcons();

		removeAll();

		JLabel label = new JLabel(" = ");
		label.setFont(label.getFont().deriveFont(20f).deriveFont(Font.BOLD));

		colorSwatchPanel = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				// The colour is rebuilt from red, green and blue alone, so any alpha in the
				// logical's colour does not affect the swatch.
				g.setColor(new Color(logical.getColor().getRed(),logical.getColor().getGreen(),logical.getColor().getBlue()));

				g.fillRect(0,0,SWATCH_SIZE,SWATCH_SIZE);
			}
		};

		colorSwatchPanel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		colorSwatchPanel.setPreferredSize(new Dimension(SWATCH_SIZE, SWATCH_SIZE));
		colorSwatchPanel.setMaximumSize(colorSwatchPanel.getPreferredSize());
		colorSwatchPanel.setMinimumSize(colorSwatchPanel.getPreferredSize());

		colorSwatchPanelOut = new JPanel(new BorderLayout());
		colorSwatchPanelOut.add(colorSwatchPanel, BorderLayout.CENTER);
		colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
		colorSwatchPanelOut.setPreferredSize(new Dimension(SWATCH_SIZE + 5, SWATCH_SIZE + 5));
		colorSwatchPanelOut.setMaximumSize(colorSwatchPanelOut.getPreferredSize());
		colorSwatchPanelOut.setMinimumSize(colorSwatchPanelOut.getPreferredSize());

		colorSwatchPanelOut.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent me)
			{
				// The border swaps to a lowered bevel while pressed and back to etched on release,
				// giving button-like feedback; the chooser opens on release.
				colorSwatchPanelOut.setBorder(BorderFactory.createLoweredBevelBorder());
			}

			@Override
			public void mouseReleased(MouseEvent me)
			{
				colorSwatchPanelOut.setBorder(BorderFactory.createEtchedBorder());
				showColorChooser();
			}
		});

		this.add(Box.createHorizontalStrut(6));
		this.add(Box.createHorizontalGlue());

		JLabel startLabel = new JLabel("{ ");
		startLabel.setFont(startLabel.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		this.add(startLabel);

		Iterator<ScreenVolume> it = logical.getIterator();
		int index = 0;

		while (it.hasNext())
		{
			if (index!=0)
			{
				this.add(Box.createHorizontalStrut(4));
			}

			ScreenVolume sv = it.next();

			// The icon index follows iteration order, so the logical is expected to hold no more
			// than the eight prepared slots.
			JLabel logicalLabel = new JLabel(overlayImageIcons[index]);
			logicalLabel.setToolTipText(sv.getName());
			this.add(logicalLabel);

			index++;
		}

		JLabel endLabel = new JLabel(" }");
		endLabel.setFont(endLabel.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		this.add(endLabel);

		this.add(Box.createHorizontalGlue());
		this.add(label);
		this.add(colorSwatchPanelOut);
		this.add(Box.createHorizontalStrut(6));

		// Throws if setOptionsButton has not been called yet; the button is enabled only when at
		// least one overlay is present.
		optionsButton.setEnabled(logical.getNumOverlays()>0);

		this.validate();
		this.repaint();
	}
	
	/**
	 * Fills all eight raw images with the same horizontal gray ramp, writing the value into alpha,
	 * red, green and blue. With ratio 255/30, column 10 gives (int)(85+0.5) = 85, and the last
	 * column, 29, gives 247, so the ramp stops short of 255.
	 */
	public void initializeOverlayImageLUTImages()
	{
		double ratio = 255.0/30.0;
		int value = 0;

		for (int ctrOvly = 0; ctrOvly < 8; ctrOvly++)
		{
			for (int ctr = 0; ctr < ICON_SIZE; ctr++)
			{
				for (int ctrIn = 0; ctrIn < ICON_SIZE; ctrIn++)
				{
					value = (int)(ratio*ctrIn+0.5);
					overlayData[ctrOvly][ctr*ICON_SIZE+ctrIn] = value|value<<8|value<<16|value<<24;
				}
			}
		}
	}
	
	public void updateOverlayImageIconLUTImages()
	{
		// apply each overlay's own LUT to its icon gradient
		Iterator<ScreenVolume> it = logical.getIterator();
		int index = 0;

		while (it.hasNext())
		{
			ScreenVolume sv = it.next();

			// Runs the overlay's LUT operation from the raw gradient into the filtered image for
			// the same slot. Slots beyond the overlay count keep whatever they held before.
			sv.lutManager.lutOp.filter(overlayImages[index], overlayImagesFiltered[index]);
			
			index++;
		}
	}
	
	public void updateOverlayButtonIcons()
	{
		updateOverlayImageIconLUTImages();
		
		for (int ctr = 0; ctr < 8; ctr++)
		{
			// Fresh ImageIcon objects are made so the labels built afterwards by updateDisplay
			// show the newly filtered pixels.
			overlayImageIcons[ctr] = new ImageIcon(overlayImagesFiltered[ctr]);
		}
	}

	public void setLogical(Logical aLogical)
	{
		logical = aLogical;
	}

	public Logical getLogical()
	{
		return logical;
	}

	private void showColorChooser()
	{
		colorChooser = new JColorChooser(logical.getColor());

		// Passes this panel as both the OK and the Cancel listener. Only the "OK" command is
		// handled in actionPerformed, so cancelling leaves the colour unchanged.
		JDialog dialog = JColorChooser.createDialog(this, "Colors", true, colorChooser, this, this);
		dialog.setVisible(true);
		dialog.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		String actionCommand = ae.getActionCommand();

		if (actionCommand.equals("OK"))
		{
			// Relies on colorChooser having been created by showColorChooser for the dialog that
			// produced this "OK".
			logical.setColor(colorChooser.getColor());
			colorSwatchPanel.repaint();

			listener.logicalColorChanged(logical);
		}
		else if (actionCommand.equals("show popup"))
		{
			showPopup();
		}
		else if (actionCommand.equals("Remove"))
		{
			// The removing flag is raised for the whole remove-and-refresh sequence and lowered
			// only after updateAllLogicals returns.
			listener.setRemoving(true);
			listener.logicalRemoved(logical);
			listener.updateAllLogicals();
			listener.setRemoving(false);
		}
		else if (actionCommand.equals("Disable") ||
			actionCommand.equals("Enable"))
		{
			// One menu item toggles the hidden state; its label and the panel background are
			// switched together, so the item always offers the opposite action.
			logical.setHidden(!logical.isHidden());

			if (logical.isHidden())
			{
				hideItem.setText("Enable");
				setBackground(HIDDEN_BACKGROUND);
			}
			else
			{
				hideItem.setText("Disable");
				setBackground(ACTIVE_BACKGROUND);
			}

			listener.updateAllLogicals();
		}
		else if (actionCommand.equals("Find Next"))
		{
			listener.findLogical(logical);
		}
		else if (actionCommand.equals("Create Stats"))
		{
			listener.analyzeLogical(logical);
		}
		else if (actionCommand.equals("Create ROI"))
		{
			listener.createROILogical(logical);
		}
	}

	/**
	 * Syncs the menu label and background from the logical's hidden state, for use when the state
	 * changed elsewhere, such as after setLogical.
	 */
	public void updateHideButton()
	{
		if (logical.isHidden())
		{
			hideItem.setText("Enable");
			setBackground(HIDDEN_BACKGROUND);
		}
		else
		{
			hideItem.setText("Disable");
			setBackground(ACTIVE_BACKGROUND);
		}
	}

	public void showPopup()
	{
		long timeSinceCancel = new java.util.Date().getTime() - popupTimeCanceled;

		// Within 250 ms of a cancel the request is ignored, so a click on the options button that
		// dismisses an open popup does not immediately reopen it.
		if (timeSinceCancel>250)
		{
			popup.show(optionsButton, 15, 0);
		}
	}

	public void setOptionsButton(JButton optionsButton)
	{
		this.optionsButton = optionsButton;

		optionsButton.setEnabled(logical.getNumOverlays()>0);
	}

	public JButton getOptionsButton()
	{
		return optionsButton;
	}
	
	@Override
	public void popupMenuCanceled(PopupMenuEvent pme)
	{
		if (pme.getSource()==popup)
		{
			// Only cancels of this panel's own popup are timestamped.
			popupTimeCanceled = new java.util.Date().getTime();
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

	/**
	 * Exact complement of hasActiveLogical: both test whether the overlay count is zero.
	 */
	public boolean isEmptyLogical()
	{
		return (logical.getNumOverlays()==0);
	}

	public boolean contains(ScreenVolume sv)
	{
		return logical.contains(sv);
	}

	public boolean hasActiveLogical()
	{
		return (logical.getNumOverlays()>0);
	}
}
