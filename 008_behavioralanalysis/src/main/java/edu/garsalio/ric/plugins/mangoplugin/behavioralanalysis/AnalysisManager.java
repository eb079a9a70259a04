/*
 * Contract that a host implements to supply category names, major groupings, colours and the start
 * size to the graph and list, and to receive row selections; the TYPE constants index DATA_TYPES.
 */
package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis;

import java.awt.Color;
import java.awt.Dimension;

public interface AnalysisManager {

	String[] DATA_TYPES =
			{"Raw Counts", "Fractional", "Standardized", "Z-score"};

	int
			TYPE_FRAC_OBS = 1,
			TYPE_RAW_DATA = 0,
			TYPE_STAN_FRAC_OBS = 2,
			TYPE_ZSCORE = 3;

	int findMajorCategory(int index);

	String[] getCategoryNames(int index);

	Color getColor(int majorIndex);

	String getMajorCategory(int index);

	int getNumCategories();

	int getNumMajorCategories();

	Dimension getStartSize();

	void setListItemSelected(int index, boolean selected);

	int getListItemSelected();

	boolean isSelectedDataTypeZscore();
}
