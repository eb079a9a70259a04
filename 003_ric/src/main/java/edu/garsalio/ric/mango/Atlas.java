package edu.garsalio.ric.mango;

import java.io.File;

import javax.swing.JPanel;

/**
 * <code>Atlas</code> is a Mango plugin type that obtains labels for a given
 * coordinate.
 */
public interface Atlas extends MangoPluginType {

  /** Default maximum number of labels returned. */
  final static int MAX_RETURN_LABELS_LENGTH = 4;

  /**
   * Interface fields are implicitly public static final. These literal ints are compile-time
   * constants inlined into each plugin, so a new value reaches a plugin only after it is
   * recompiled.
   */
  @Deprecated
  final static int MAX_LABEL_SIZE = 18;

  /** Maximum label length when shown in two columns. */
  final static int MAX_LABEL_LENGTH_TWO_COLUMN = 23;
  /** Maximum label length when shown in one column. */
  final static int MAX_LABEL_LENGTH_ONE_COLUMN = 45;

  @Deprecated
  final static int MAX_NAME_SIZE = 24;

  /**
   * Using a deprecated constant still compiles, but with a deprecation warning.
   */
  @Deprecated
  final static int ICON_SIZE = 21;

  /**
   * Load an Atlas from the file indicated.
   * 
   * @param file File to load the Atlas from
   */
  void loadAtlas(File file);

  /**
   * Given a position, determine the labels of the structure.
   * 
   * @param x x-coordinate
   * @param y y-coordinate
   * @param z z-coordinate
   * @return Labels at the given position
   */
  String[] getLabel(double x, double y, double z);

  /**
   * @return The maximum number of labels to try and return from the atlas
   */
  int getMaxReturnedLabels();

  /**
   * Get the JPanel used to configure the atlas.
   * 
   * @return Customized panel to configure the atlas; an atlas with nothing to configure gives an
   * empty panel
   */
  default JPanel getOptionsPanel() {
    return new JPanel();
  }

  /**
   * Get the name used to represent this atlas.
   * 
   * @return Name used to refer to this atlas; unless the atlas gives another, its plugin name
   */
  default String getName() {
    return getPluginName();
  }

  /**
   * Release any resources used by this atlas.
   */
  void clear();
}
