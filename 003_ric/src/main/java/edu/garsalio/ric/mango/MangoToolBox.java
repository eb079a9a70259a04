/*
 * Declares the toolbox contract a viewer works with. It covers icons and menu colours, the mouse
 * position label, ROI colour and edit mode, and coordinate type and world mode. It also covers
 * overlay and transform buttons and menus, display range labels, per-ScreenVolume screen limits,
 * and atlas access.
 */
package edu.garsalio.ric.mango;

import java.awt.Color;
import java.awt.Point;

import javax.swing.ImageIcon;

public interface MangoToolBox {

  ImageIcon[] getIconROIs();

  ImageIcon[] getIconCamera();

  ImageIcon[] getIconTransform();

  ImageIcon[] getIconNoTransform();

  ImageIcon[] getOverlayImageIcons();

  Color getPopupMenuItemColor();

  int getROIColor();

  void updateMouseLabelOutOfBounds();

  void setMouseLabelInfo(ScreenSlice screenSlice, Point mouseCoords, boolean update);

  void setMouseLabelInfoIncrement(int increment);

  void setMouseLabelInfoDecrement(int decrement);

  boolean getTextFieldMaxTouched();

  boolean getTextFieldMinTouched();

  void updateTransformButton();

  boolean isCurrentState(Object mangoSliceViewerUninitialized);

  void updateTextFields();

  boolean isWorldMode();

  void setROIColor(int newROIColor);

  int getCoordinateType();

  boolean isVOIMode();

  int getROIEditMode();

  void setROIEditMode(int editMode);

  void updateOverlayPopupMenu();

  void updateOverlayButton();

  void updateCurrentState();

  void updateSlider();

  void updateFocusState();

  boolean defaultSliderValuesUsed();

  void setEnabledItems(boolean enableZoom, boolean center);

  void updateTransformPopupMenu();

  void reconcileTransformButton();

  void formatAtlasLabels(String[] strings);

  /**
   * One formatLabels overload takes low and high values within the min to max range; the other
   * takes a spinner range instead.
   */
  void formatLabels(double min, double max, double lowVal, double highVal);

  void formatLabels(double min, double max,  double spinnerRange);

  Atlas getCurrentAtlas();

  /**
   * Screen limits come in fixed and dynamic pairs, each requested per ScreenVolume and returned as
   * a float.
   */
  float getScreenMaxOf(ScreenVolume screenVol);

  float getScreenMinOf(ScreenVolume screenVol);

  float getDynamicScreenMaxOf(ScreenVolume screenVol);

  float getDynamicScreenMinOf(ScreenVolume screenVol);

  void updateCoordinate(int caseNumber);

  Atlas getAtlas();

  /**
   * Mirrors MangoSliceViewer.associateWindow, but takes a ToolBoxAssociated instead of a
   * ViewerAssociated.
   */
  void associateWindow(ToolBoxAssociated viewerAssociated);

}
