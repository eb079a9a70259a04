/*
 * Looks up anatomical labels for a 3D brain coordinate from one of two label volumes, each paired
 * with a table of label text. loadAtlas reads both volumes and both tables. doUpdate then points
 * currentData and currentLabels at one pair, chosen by the absolute/nearest-gray flag. getLabel
 * optionally maps an MNI point to Talairach space, rounds it to a voxel and splits that voxel's
 * label line into four fields. Radio buttons and menu check items share action commands and both
 * flip the same two flags, and each change re-syncs every control.
 */
package edu.garsalio.ric.atlasTD;

import Jama.Matrix;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AtlasTD implements Atlas, ActionListener {

	/**
	 * currentLabels and currentData always point at one matching pair, either the standard or the
	 * gray arrays. holder is the single array that getLabel overwrites and returns on every call.
	 */
	private String[] currentLabels, standardLabels, grayLabels, holder;
	private Matrix mniCoordinate;
	private JRadioButton mniButton, talButton, absoluteButton, grayButton;
	private JCheckBoxMenuItem mniButtonCheck, talButtonCheck, absoluteButtonCheck, grayButtonCheck;
	private boolean isMNI, isAbs, isLoaded;
	/**
	 * Each voxel takes two bytes, so each array holds 141*172*110*2 = 5335440 bytes.
	 */
	private byte[] imageDataGray, imageDataStandard, currentData;

	public final int xDim = 141;
	public final int yDim = 172;
	public final int zDim = 110;
	public final int sliceSize = xDim * yDim;
	public final Coordinate origin = new Coordinate(70d, 102d, 42d);
	public final String STANDARD_FILE_NAME = "data/ric1.gz";
	public final String STANDARD_LABELS_FILE_NAME = "data/ric1.txt";
	public final String GRAY_FILE_NAME = "data/ric2.gz";
	public final String GRAY_LABELS_FILE_NAME = "data/ric2.txt";
	public final String NAME = "Talairach Daemon Labels";
	public final String MNI_SPACE = "MNI Space";
	public final String TAL_SPACE = "Talairach Space";
	public final String ABSOLUTE_LOC = "Absolute Location";
	public final String NGM_LOC = "Nearest Gray Matter";	
	public final int BUFFER_SIZE = 2048;
	public final int IMAGE_OFFSET = 352;
	public final ImageIcon ICON_ABS_MNI = new ImageIcon(AtlasTD.class.getResource("images/icon_coordinate_origin_mni.gif"));
	public final ImageIcon ICON_NGM_MNI = new ImageIcon(AtlasTD.class.getResource("images/icon_coordinate_world_mni.gif"));	
	public final ImageIcon ICON_ABS_TAL = new ImageIcon(AtlasTD.class.getResource("images/icon_coordinate_origin_tal.gif"));	
	public final ImageIcon ICON_NGM_TAL = new ImageIcon(AtlasTD.class.getResource("images/icon_coordinate_world_tal.gif"));	

	/**
	 * Jama fills this 4x4 matrix column by column, so each group of four values is one output
	 * axis. Multiplying the row vector (x,y,z,1) by it gives, for example, (0,0,0) -> (-1.0423,
	 * -1.3940, 3.6475, 1).
	 */
	private final Matrix mni2tal = new Matrix(new double[] {0.9357,0.0029,-0.0072,-1.0423,
		-0.0065,0.9396,-0.0726,-1.3940,0.0103,0.0752,0.8967,3.6475,0.0,0.0,0.0,1.0},4);
		
	
	public AtlasTD() {
		this.holder = new String[4];
		this.imageDataGray = new byte[xDim*yDim*zDim*2];
		this.imageDataStandard = new byte[xDim*yDim*zDim*2];
		this.mniCoordinate = new Matrix (1,4);
		// The fourth component stays 1 so the translation terms in the last row of mni2tal apply.
		// The matrix's last column (0,0,0,1) keeps it at 1 after every multiply.
		this.mniCoordinate.set(0, 3, 1);
		
		this.mniButton = new JRadioButton(MNI_SPACE);	
		this.mniButton.setActionCommand("mni");
		this.mniButton.addActionListener(this);
		
		this.talButton = new JRadioButton(TAL_SPACE);
		this.talButton.setActionCommand("tal");
		this.talButton.addActionListener(this);
		
		ButtonGroup mniTal = new ButtonGroup();
		mniTal.add(this.mniButton);
		mniTal.add(this.talButton);
		this.talButton.setSelected(true);
		
		this.absoluteButton = new JRadioButton(ABSOLUTE_LOC);
		this.absoluteButton.setActionCommand("abs");
		this.absoluteButton.addActionListener(this);
		
		this.grayButton = new JRadioButton(NGM_LOC);	
		this.grayButton.setActionCommand("ngm");
		this.grayButton.addActionListener(this);
		
		ButtonGroup absGray = new ButtonGroup();
		absGray.add(this.absoluteButton);
		absGray.add(this.grayButton);
		// These defaults match isMNI=false and isAbs=true set below. updateButtonState then copies
		// them onto the menu check items. currentData stays null until loadAtlas calls doUpdate.
		this.absoluteButton.setSelected(true);
		
		this.mniButtonCheck = new JCheckBoxMenuItem(MNI_SPACE);	
		this.mniButtonCheck.setActionCommand("mni");
		this.mniButtonCheck.addActionListener(this);
		
		this.talButtonCheck = new JCheckBoxMenuItem(TAL_SPACE);
		this.talButtonCheck.setActionCommand("tal");
		this.talButtonCheck.addActionListener(this);
		
		this.absoluteButtonCheck = new JCheckBoxMenuItem(ABSOLUTE_LOC);
		this.absoluteButtonCheck.setActionCommand("abs");
		this.absoluteButtonCheck.addActionListener(this);
		
		this.grayButtonCheck = new JCheckBoxMenuItem(NGM_LOC);	
		this.grayButtonCheck.setActionCommand("ngm");
		this.grayButtonCheck.addActionListener(this);

		this.isMNI = false;
		this.isAbs = true;
		
		ButtonGroup mniTalCheck = new ButtonGroup();
		mniTalCheck.add(this.mniButtonCheck);
		mniTalCheck.add(this.talButtonCheck);
		
		
		ButtonGroup absGrayCheck = new ButtonGroup();
		absGrayCheck.add(this.absoluteButtonCheck);
		absGrayCheck.add(this.grayButtonCheck);
		
		updateButtonState();
	}

	@Override
	public void loadAtlas(File dataDir) {
		// A second call does nothing while loaded. After clear() nulled the arrays, they are
		// allocated again before reading.
		if (this.isLoaded)return;
		if (this.imageDataStandard == null) {
			this.holder = new String[4];
			this.imageDataGray = new byte[xDim*yDim*zDim*2];
			this.imageDataStandard = new byte[xDim*yDim*zDim*2];
		}
		
		this.isLoaded = true;
		BufferedInputStream bis = null;
		BufferedReader r = null;
		BufferedInputStream bis2 = null;
		BufferedReader r2 = null;

		try {
			long skip;			
			int readLength = IMAGE_OFFSET;

			// standard Atlas data
			bis = new BufferedInputStream(new GZIPInputStream(AtlasTD.class.getResourceAsStream(STANDARD_FILE_NAME)));				
			// skip may move past fewer bytes than asked, so it repeats until the 352-byte header
			// before the voxel data has been passed.
			for (skip=bis.skip(readLength); skip<readLength;skip+=bis.skip(readLength-skip));		
			// With 5335440 bytes, this is 2605 full 2048-byte reads plus a final read of 400
			// bytes.
			int readLoop = imageDataStandard.length / BUFFER_SIZE;
			int leftOver = imageDataStandard.length % BUFFER_SIZE;
			for (int i = 0; i < readLoop;i++) {
				bis.read(imageDataStandard, (i * BUFFER_SIZE), BUFFER_SIZE);
			}			
			bis.read(imageDataStandard, (readLoop * BUFFER_SIZE), leftOver);	
						
			//NGM Atlas data
			bis2 = new BufferedInputStream(new GZIPInputStream(AtlasTD.class.getResourceAsStream(GRAY_FILE_NAME)));			
			for (skip=bis2.skip(readLength); skip<readLength; skip+=bis2.skip(readLength-skip));			
			readLoop = imageDataGray.length / BUFFER_SIZE;
			leftOver = imageDataGray.length % BUFFER_SIZE;
			for (int i = 0; i < readLoop; i++) {
				bis2.read(imageDataGray, (i * BUFFER_SIZE), BUFFER_SIZE);
			}
			bis2.read(imageDataGray, (readLoop * BUFFER_SIZE), leftOver);			
			
			//read in standard labels
			r = new BufferedReader(new InputStreamReader(AtlasTD.class.getResourceAsStream(STANDARD_LABELS_FILE_NAME)));
			// The first token of the first line is the label count. Exactly that many following
			// lines are read, and a voxel's value is used as the index into them.
			readLength = Integer.parseInt(r.readLine().split(" ")[0]);
			this.standardLabels = new String[readLength];
			for(int i = 0; i < readLength; i++)
				this.standardLabels[i] = r.readLine();
			
			//read in NGM labels
			r2 = new BufferedReader(new InputStreamReader(AtlasTD.class.getResourceAsStream(GRAY_LABELS_FILE_NAME)));
			readLength = Integer.parseInt(r2.readLine().split(" ")[0]);
			this.grayLabels = new String[readLength];
			for(int i = 0; i < readLength; i++)
				this.grayLabels[i] = r2.readLine();
			
			//set to default values
			doUpdate();

		} catch (Exception e) {
			System.err.println("loadAtlas(): " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Each stream is closed on its own, so a null stream from an early failure does not
			// stop the rest from closing.
			try {bis.close();} catch (Exception e) {}
			try {r.close();} catch (Exception e) {}
			try {bis2.close();} catch (Exception e) {}
			try {r2.close();} catch (Exception e) {}
		}
	}

	@Override
	public String[] getLabel(double x, double y, double z) {
		short content;
		int xi, yi, zi;
		int dataPosition;
		
		if(this.isMNI){
			this.mniCoordinate.set(0, 0, x);
			this.mniCoordinate.set(0, 1, y);
			this.mniCoordinate.set(0, 2, z);
			// The product is a new 1x4 matrix that replaces the field. Its fourth component
			// remains 1 for the next call.
			this.mniCoordinate = this.mniCoordinate.times(this.mni2tal);
			x = this.mniCoordinate.get(0, 0);
			y = this.mniCoordinate.get(0, 1);
			z = this.mniCoordinate.get(0, 2);			
		}
		
		// The x axis runs opposite to the array index, so x is subtracted from the origin, while y
		// and z are added to it. Each value is rounded to the nearest voxel first.
		xi = (int) (origin.xInt - Math.round(x));
		yi = (int) (Math.round(y) + origin.yInt);
		zi = (int) (Math.round(z) + origin.zInt);
		
		if (xi >= 0 && xi < xDim && yi >= 0 && yi < yDim && zi >= 0 && zi < zDim) {
			// Row-major order with x fastest, times two bytes. For example, voxel (1,2,3) gives (1
			// + 2*141 + 3*24252)*2 = 146078.
			dataPosition = (xi + yi * xDim + zi * sliceSize) * 2;
			// The two bytes form a big-endian value, with the high byte first. For example, bytes
			// 0x01,0x02 give 258, which is then used as the index into currentLabels.
			content = (short) (((this.currentData[dataPosition + 1] & 255) << 0) | ((this.currentData[dataPosition] & 255) << 8));
			// A label line holds colon-separated fields. Fields 0, 1, 2 and 4 are returned, so
			// each line needs at least five fields.
			String [] temp = this.currentLabels[content].split(":");
			this.holder[0] = temp[0];
			this.holder[1] = temp[1];
			this.holder[2] = temp[2];
			this.holder[3] = temp[4]; //skip the ROI
		} else {
			// Points outside the volume return four single spaces instead of labels.
			this.holder[0] = " ";
			this.holder[1] = " ";
			this.holder[2] = " ";
			this.holder[3] = " ";
		}
		return this.holder;
	}
	
	@Override
	@Deprecated
	public JPanel getOptionsPanel() {		
		// Each call moves the same shared radio buttons into new panels.
		JPanel spaceOptions = new JPanel();
		spaceOptions.add(this.talButton);
		spaceOptions.add(this.mniButton);
		
		JPanel locationOptions = new JPanel();
		locationOptions.add(this.absoluteButton);
		locationOptions.add(this.grayButton);
		
		JPanel ret = new JPanel();
		ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));
		ret.add(spaceOptions);
		ret.add(locationOptions);
		
		return ret;
	}
	
	public JMenuItem[] getMenuItems() {
		// The null entry sits between the space group and the location group, and the caller has
		// to handle it.
		return new JMenuItem[] {this.talButtonCheck,this.mniButtonCheck,null,this.absoluteButtonCheck, this.grayButtonCheck};
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// A command matching none of the four leaves both flags unchanged but still refreshes the
		// data selection and the controls.
		if(command.equals("tal"))
			this.isMNI = false;
		else if(command.equals("mni"))
			this.isMNI = true;
		else if(command.equals("abs"))
			this.isAbs = true;
		else if(command.equals("ngm"))
			this.isAbs = false;
		
		// Re-selects the data pair and syncs every button and menu item to the flags, whichever
		// control fired.
		doUpdate();		
	}
	
	private void updateButtonState(){
		this.mniButton.setSelected(this.isMNI);
		this.mniButtonCheck.setSelected(this.isMNI);
		this.talButton.setSelected(!this.isMNI);
		this.talButtonCheck.setSelected(!this.isMNI);
		
		this.absoluteButton.setSelected(this.isAbs);
		this.absoluteButtonCheck.setSelected(this.isAbs);
		this.grayButton.setSelected(!this.isAbs);
		this.grayButtonCheck.setSelected(!this.isAbs);
	}
	
	private void doUpdate(){		
		if(this.isAbs){
			this.currentData = this.imageDataStandard;
			this.currentLabels = this.standardLabels;
		}
		else{
			this.currentData = this.imageDataGray;
			this.currentLabels = this.grayLabels;			
		}
		
		updateButtonState();

	}

	public void setInitialState(String arg0) {
		// The string is searched for substrings, and "tal" is checked before "mni". A string
		// containing both selects Talairach, and one containing neither leaves the flag as it is.
		// The abs/ngm check below works the same way.
		if(arg0.indexOf("tal") != -1)
			this.isMNI = false;
		else if(arg0.indexOf("mni") != -1)
			this.isMNI = true;
		
		if(arg0.indexOf("abs") != -1)
			this.isAbs = true;
		else if(arg0.indexOf("ngm") != -1)
			this.isAbs = false;
		
		doUpdate();		
	}

	public void updateState(String arg0) {
		setInitialState(arg0);		
	}

	public ImageIcon getCurrentIcon() {
		if(this.isAbs){
			// Chooses one of four icons from the two flags.
			if(this.isMNI)
				return this.ICON_ABS_MNI;
			else
				return this.ICON_ABS_TAL;
		}
		else{
			if(this.isMNI)
				return this.ICON_NGM_MNI;
			else
				return this.ICON_NGM_TAL;
		}
	}

	@Override
	public void clear() {
		// This drops all data arrays and the result holder, and marks the atlas as not loaded.
		this.isLoaded = false;
		// After this, holder is null, so loadAtlas must run before getLabel is called again.
		this.currentLabels = null;
		this.standardLabels = null;
		this.grayLabels = null;
		this.holder = null;
		this.imageDataGray = null;
		this.imageDataStandard = null;
		this.currentData = null;		
	}	
	
	@Override
	public String getPluginName() {
		return NAME;
	}

	/**
	 * This atlas carries no version information: it needs no minimum program version, has no
	 * version of its own and no page to update it from, which the plugin manager shows as unknown.
	 */
	@Override
	public String getMinimumVersionSupported() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public boolean hasNewerVersion() {
		return false;
	}

	@Override
	public URL getPluginURL() {
		return null;
	}

	public int getMaxReturnedLabels(){
		// Matches the four entries that getLabel fills in holder.
		return 4;
	}



}
