/*
 * Declares what the graph and list need from their owner: category names, colors and grouping,
 * sizing, selection callbacks, and the data type codes.
 */
package edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis;

import java.awt.Color;
import java.awt.Dimension;

public interface AnalysisManager {
	/**
	 * Labels indexed by the TYPE_ codes below.
	 */
	String[] DATA_TYPES = new String[] { "Raw Counts", "Fractional", "Standardized", "Z-score" };

	int TYPE_FRAC_OBS = 1;
	int TYPE_RAW_DATA = 0;
	int TYPE_STAN_FRAC_OBS = 2;
	int TYPE_ZSCORE = 3;

	int findMajorCategory(int index);
	String[] getCategoryNames(int index);
	Color getColor(int index);
	String getMajorCategory(int index);
	int getNumCategories();
	int getNumMajorCategories();
	Dimension getStartSize();
	void setListItemSelected(int index, boolean selected);
	int getListItemSelected();
	boolean isSelectedDataTypeZscore();
}
