/*
 * Declares the toolbox a viewer talks to: icon sets, ROI color and edit mode, mouse label and text
 * field state, slider and label formatting, transform and overlay button updates, and screen value
 * limits per ScreenVolume. Only the interface is given here, with no state of its own.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Point;

import javax.swing.ImageIcon;

public interface MangoToolBox {

	public ImageIcon[] getIconROIs();

	public ImageIcon[] getIconCamera();

	public ImageIcon[] getIconTransform();

	public ImageIcon[] getIconNoTransform();

	public ImageIcon[] getOverlayImageIcons();

	public Color getPopupMenuItemColor();

	public int getROIColor();

	public void updateMouseLabelOutOfBounds();

	public void setMouseLabelInfo(ScreenSlice currSlice, Point center, boolean isFirstSlice);

	public void setMouseLabelInfoIncrement(int ss, int zLoc);

	/**
	 * These report whether the max and min text fields were touched, as plain booleans.
	 */
	public boolean getTextFieldMaxTouched();

	public boolean getTextFieldMinTouched();

	public void updateTransformButton();

	public boolean isCurrentState(Object toolboxStateObj);

	public void updateTextFields();

	public boolean isWorldMode();

	public void setROIColor(int mainOverlayROIColor);

	public int getCoordinateType();

	public boolean isVOIMode();

	public int getROIEditMode();

	public void setROIEditMode(int mainOverlayEditMode);

	public void updateOverlayPopupMenu();

	public void updateOverlayButton();

	public void updateCurrentState();

	public void updateSlider();

	public void updateFocusState();

	public boolean defaultSliderValuesUsed();

	public void setEnabledItems(boolean enabled, boolean updateMainOverlayOnly);

	public void updateTransformPopupMenu();

	public void reconcileTransformButton();

	public void formatAtlasLabels(String[] labels);

	/**
	 * One formatLabels form takes min, max and step, and the other takes two min and max pairs;
	 * formatAtlasLabels takes ready-made strings instead.
	 */
	public void formatLabels(double min, double max, double step);

	public void formatLabels(double min, double max, double min2, double max2);

	public Atlas getCurrentAtlas();

	/**
	 * Screen minimum and maximum are read per ScreenVolume as float, each with a separate dynamic
	 * variant.
	 */
	public float getScreenMaxOf(ScreenVolume screenVolume);

	public float getScreenMinOf(ScreenVolume screenVolume);

	public float getDynamicScreenMaxOf(ScreenVolume screenVolume);

	public float getDynamicScreenMinOf(ScreenVolume screenVolume);

	public void updateCoordinate(int toolboxStateObj);

	public Atlas getAtlas();

	public void associateWindow(ToolBoxAssociated viewer);

	public void updateLabels();

	public void setSelectionMode(int index);
}
