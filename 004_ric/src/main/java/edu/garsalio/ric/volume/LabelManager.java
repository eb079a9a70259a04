package edu.garsalio.ric.volume;

/**
 * Keeps a text label for each index, such as each series point of a volume or each ROI color.
 */
public interface LabelManager {

	/**
	 * The label at the index, or null when the label is blank.
	 */
	public default String getLabel(int index) {
		return getLabel(index, null);
	}

	/**
	 * The label at the index, or defaultStr when the label is blank.
	 */
	public String getLabel(int index, String defaultStr);

	/**
	 * The labels by index. Editors change the entries of this array in place and then call
	 * labelChanged.
	 */
	public String[] getLabelModel();

	/**
	 * Called after a label was changed.
	 */
	public void labelChanged();
}
