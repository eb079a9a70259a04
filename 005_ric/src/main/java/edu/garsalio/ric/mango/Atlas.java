/*
 * Contract for atlas plugins. loadAtlas takes a file, getLabel returns label strings for an x, y,
 * z point, and getMaxReturnedLabels reports how many labels may come back.
 */
package edu.garsalio.ric.mango;

import java.io.File;

import javax.swing.JPanel;

public interface Atlas extends MangoPluginType
{
    public static final int MAX_RETURN_LABELS_LENGTH = 4;
    @Deprecated
    public static final int MAX_LABEL_SIZE = 18;
    public static final int MAX_LABEL_LENGTH_TWO_COLUMN = 23;
    public static final int MAX_LABEL_LENGTH_ONE_COLUMN = 45;
    @Deprecated
    public static final int MAX_NAME_SIZE = 24;
    @Deprecated
    public static final int ICON_SIZE = 21;

    public void loadAtlas(File path);
    public String[] getLabel(double x, double y, double z);
    public int getMaxReturnedLabels();
    @Deprecated
    public JPanel getOptionsPanel();
    @Deprecated
    public String getName();
    public void clear();
}
