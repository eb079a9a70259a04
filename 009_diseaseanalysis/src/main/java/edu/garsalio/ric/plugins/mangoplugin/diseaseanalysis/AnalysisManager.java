/*
 * Callback contract the graph and list use to read the category count, names, colours and start
 * size, and to report the selected list item.
 */
package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import java.awt.Color;
import java.awt.Dimension;

public interface AnalysisManager {
	/**
	 * The TYPE_ constants index these labels, so TYPE_ZSCORE (3) shows "Z-score".
	 */
	String[] DATA_TYPES = new String[] { "Raw Counts", "Fractional",
			"Standardized", "Z-score" };
	
	int TYPE_FRAC_OBS = 1;
	int TYPE_RAW_DATA = 0; // raw count
	int TYPE_STAN_FRAC_OBS = 2;
	int TYPE_ZSCORE = 3;

	int findMajorCategory(int bin);

	String[] getCategoryNames(int bin);

	Color getColor(int majorCategory);

	String getMajorCategory(int majorCategory);

	int getNumCategories();

	int getNumMajorCategories();

	void setListItemSelected(int index, boolean selected);

	int getListItemSelected();

	boolean isSelectedDataTypeZscore();

	Dimension getStartSize();

}
