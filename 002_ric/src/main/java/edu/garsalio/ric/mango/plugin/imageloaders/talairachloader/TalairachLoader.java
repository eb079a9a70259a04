/*
 * Lets the user pick a Talairach atlas level and label from two linked combo boxes, then turns
 * that choice into the web address of a gzipped NIfTI file. The panel is built lazily by init on
 * first request, and init also restores the last used indices. Those indices are static, so they
 * outlive a single instance. Changing the level fires actionPerformed, which swaps the label list
 * for that level's names. getSelectedAbsolutePath joins level and label, stores both indices and
 * replaces spaces with underscores.
 */
package edu.garsalio.ric.mango.plugin.imageloaders.talairachloader;

import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class TalairachLoader implements ImageLoader, ActionListener{
	/**
	 * level chooses one of the five rows in labels, and label lists the names in that row.
	 */
	private JComboBox<String> label, level;
	private JPanel panel;
	private String[][] labels;
	private boolean initialized;
	/**
	 * Static, so every instance shares the last selection and init reapplies it to each new panel.
	 */
	private static int labelIndex, levelIndex;
	private final static String PLUGIN_NAME="Talairach Loader";
	
	//The minimum Mango version this plugin supports.
	public final static String MIN_MANGO_SUPPORTED="2.5";
	
	//The web page of the plugin.
	public final static String PLUGIN_URL="http://rii.garsalio.edu/mango/plugin_talload.html";

	//The specific version of this plugin.
	public final static String VERSION="1.1";
	
	/**
	 * Registered on the level box in init, so this runs whenever a level is chosen.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {updateLabels();}

	public byte[] getData() {return new byte[0];}

	@Override
	public JPanel getImageSelectionPanel(JButton loadButton) {return getSelectionPanel();}

	public InputStream getInputStream() {return null;}

	public String getMinimumVersionSupported() {return MIN_MANGO_SUPPORTED;}

	@Override
	public JPanel getOverlaySelectionPanel(String imageName, ImageDimensions id, VoxelDimensions vd, JButton loadButton) {return getSelectionPanel();}

	@Override
	public String getPluginName() {return PLUGIN_NAME;}

	public URL getPluginURL() {
		try {return new URL(PLUGIN_URL);}
		catch (MalformedURLException ex) {AppLogger.warn(ex);}
		// Reached only after the constant fails to parse, in which case the warning is logged and
		// null is returned.
		return null;
	}

	@Override
	public JPanel getROISelectionPanel(String imageName, ImageDimensions id, VoxelDimensions vd, JButton loadButton) {return getSelectionPanel();}

	@Override
	public String getSelectedAbsolutePath() {
		// Ensures the combo boxes exist even when no selection panel was requested first.
		if(!initialized) init();
		// Example: level "Lobe" and label "Frontal Lobe" give "Lobe_Frontal Lobe", which the loop
		// below turns into "Lobe_Frontal_Lobe".
		String name=level.getSelectedItem()+"_"+label.getSelectedItem();
		setLastUsedValues(level.getSelectedIndex(), label.getSelectedIndex());
		
		//Replace every space with an underscore
		int space;
		// Each pass replaces the first remaining space, and the loop ends when indexOf returns -1;
		// a name without spaces goes through one pass unchanged.
		do {
			space=name.indexOf(' ');
			if(space!=-1) name=name.substring(0,space)+"_"+name.substring(space+1);
		} while(space!=-1);
		
		return "http://www.talairach.org/nii/gzip/"+name+".nii.gzip";
	}

	/**
	 * The indices are applied by the next init, so they must be valid: level from 0 to 4, and
	 * label within that level's row.
	 */
	public static void setLastUsedValues(int level, int label) {
		levelIndex=level;
		labelIndex=label;
	}
	
	public String getSelectedRelativePath() {return null;}

	public String getVersion() {return VERSION;}

	public boolean hasNewerVersion() {return false;}

	@Override
	public boolean isImportingInWorldSpace() {return true;}

	@Override
	public boolean isImportingROI() {return true;}

	@Override
	public boolean isParametricOverlay() {return false;}

	@Override
	public boolean isPublic() {return false;}

	public boolean isSaveable() {return false;}
	
	/**
	 * The image, overlay and ROI panels all use this same panel object.
	 */
	private JPanel getSelectionPanel() {
		if(!initialized) init();
		return panel;
	}
	
	private void init() {
		// Row order matches the entries of the level box, so the selected level index picks its
		// row directly.
		labels=new String[5][];
		labels[0]=new String[] {"Left Brainstem", "Left Cerebellum", "Left Cerebrum", "Inter-Hemispheric", "Right Brainstem", "Right Cerebellum", "Right Cerebrum"};
		labels[1]=new String[] {"Anterior Lobe", "Frontal Lobe", "Frontal-Temporal Space", "Limbic Lobe", "Medulla", "Midbrain", "Occipital Lobe", "Parietal Lobe", "Pons", "Posterior Lobe", "Sub-lobar", "Temporal Lobe"};
		labels[2]=new String[] {"Angular Gyrus", "Anterior Cingulate", "Caudate", "Cerebellar Lingual", "Cerebellar Tonsil", "Cingulate Gyrus", "Claustrum", "Culmen", "Culmen of Vermis", "Cuneus", "Declive", "Declive of Vermis", "Extra-Nuclear", "Fastigium", "Fourth Ventricle", "Fusiform Gyrus", "Inferior Frontal Gyrus", "Inferior Occipital Gyrus", "Inferior Parietal Lobule", "Inferior Semi-Lunar Lobule", "Inferior Temporal Gyrus", "Insula", "Lateral Ventricle", "Lentiform Nucleus", "Lingual Gyrus", "Medial Frontal Gyrus", "Middle Frontal Gyrus", "Middle Occipital Gyrus", "Middle Temporal Gyrus", "Nodule", "Orbital Gyrus", "Paracentral Lobule", "Parahippocampal Gyrus", "Postcentral Gyrus", "Posterior Cingulate", "Precentral Gyrus", "Precuneus", "Pyramis", "Pyramis of Vermis", "Rectal Gyrus", "Sub-Gyral", "Subcallosal Gyrus", "Superior Frontal Gyrus", "Superior Occipital Gyrus", "Superior Parietal Lobule", "Superior Temporal Gyrus", "Supramarginal Gyrus", "Thalamus", "Third Ventricle", "Transverse Temporal Gyrus", "Tuber", "Tuber of Vermis", "Uncus", "Uvula", "Uvula of Vermis"};
		labels[3]=new String[] {"Cerebro-Spinal Fluid", "Gray Matter", "White Matter"};
		labels[4]=new String[] {"Amygdala", "Anterior Commissure", "Anterior Nucleus", "Brodmann area 1", "Brodmann area 2", "Brodmann area 3", "Brodmann area 4", "Brodmann area 5", "Brodmann area 6", "Brodmann area 7", "Brodmann area 8", "Brodmann area 9", "Brodmann area 10", "Brodmann area 11", "Brodmann area 13", "Brodmann area 17", "Brodmann area 18", "Brodmann area 19", "Brodmann area 20", "Brodmann area 21", "Brodmann area 22", "Brodmann area 23", "Brodmann area 24", "Brodmann area 25", "Brodmann area 27", "Brodmann area 28", "Brodmann area 29", "Brodmann area 30", "Brodmann area 31", "Brodmann area 32", "Brodmann area 33", "Brodmann area 34", "Brodmann area 35", "Brodmann area 36", "Brodmann area 37", "Brodmann area 38", "Brodmann area 39", "Brodmann area 40", "Brodmann area 41", "Brodmann area 42", "Brodmann area 43", "Brodmann area 44", "Brodmann area 45", "Brodmann area 46", "Brodmann area 47", "Caudate Body", "Caudate Head", "Caudate Tail", "Corpus Callosum", "Dentate", "Hippocampus", "Hypothalamus", "Lateral Dorsal Nucleus", "Lateral Geniculum Body", "Lateral Globus Pallidus", "Lateral Posterior Nucleus", "Mammillary Body", "Medial Dorsal Nucleus", "Medial Geniculum Body", "Medial Globus Pallidus", "Midline Nucleus", "Optic Tract", "Pulvinar", "Putamen", "Red Nucleus", "Substania Nigra", "Subthalamic Nucleus", "Ventral Anterior Nucleus", "Ventral Lateral Nucleus", "Ventral Posterior Lateral Nucleus", "Ventral Posterior Medial Nucleus"};
		level=new JComboBox<String>(new String[] {"Hemisphere", "Lobe", "Gyrus", "Tissue", "Cell"});
		label=new JComboBox<String>();
		level.addActionListener(this);
		panel=new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
		panel.add(level);
		panel.add(label);
		// Must be set before the selections below. setSelectedIndex fires an action event even
		// when the index is unchanged, and updateLabels fills the label box only once initialized
		// is true. Otherwise the label box stays empty and labelIndex would be out of range.
		initialized=true;
		level.setSelectedIndex(levelIndex);
		// labelIndex must fit the row for the restored level, or the selection fails.
		label.setSelectedIndex(labelIndex);
	}
	
	/**
	 * Events that arrive before init finishes are ignored. A new model built from the array
	 * selects its first name, so the label choice resets whenever the level changes.
	 */
	private void updateLabels() {if(initialized) label.setModel(new DefaultComboBoxModel<String>(labels[level.getSelectedIndex()]));}
}
