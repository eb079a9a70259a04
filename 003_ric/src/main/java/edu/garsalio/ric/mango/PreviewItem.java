package edu.garsalio.ric.mango;

import java.io.File;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This interface defines the methods a class must implement if it can
 * represent an item in a preview list.
 *
 */
public interface PreviewItem{

	/**
	 * Gets the primary file associated with this object.
	 *
	 * @return the file object representing this item
	 */
	public File getFile();

	/**
	 * Provides the object with an associated file that is related to it but
	 * not considered the "primary" file of the item.
	 *
	 * @param f the file related to the object
	 */
	public void addAssociatedFile(File f);

	/**
	 * Determines if the object has associated file f.  Returns true if
	 * f is either the item's primary file or it's one of the object's
	 * associated files, false otherwise.
	 *
	 * @param f the file to be checked against the item
	 * @return true if f is either the item's primary file or it's one of
	 * the object's associated files, false otherwise
	 */
	public boolean containsAssociatedFile(File f);

	/**
	 * Returns all files that are associated with this object.
	 *
	 * @return a Vector of File objects related to the object
	 */
	public Vector<File> getAllAssociatedFiles();

	/**
	 * Sets the item's selection state.
	 *
	 * @param selected true if the item should be displayed as selected, false otherwise
	 */
	public void setSelected(boolean selected);

	/**
	 * Gets the item's selection state.
	 *
	 * @return true if the item is selected, false otherwise
	 */
	public boolean isSelected();

	/**
	 * Gets the item's name.
	 *
	 * @return the item's name
	 */
	public String getName();
	
	/**
	 * Gets the item's label.
	 *
	 * @return the item's label or null
	 */
	public JLabel getLabel();
	
	/**
	 * Sets the item's label.
	 *
	 * @param l the item's label
	 */
	public void setLabel(JLabel l);
	
	/**
	 * Gets the item's panel.
	 *
	 * @return the item's panel or null
	 */
	public JPanel getPanel();
	
	/**
	 * Sets the item's panel.
	 *
	 * @param p the item's panel
	 */
	public void setPanel(JPanel p);
}
