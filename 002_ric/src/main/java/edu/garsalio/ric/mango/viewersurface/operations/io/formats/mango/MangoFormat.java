/*
 * Reads and writes the binary surface format used by the surface viewer. Six versions are
 * recognised by an 8-byte ASCII magic number whose sixth character gives the byte order. The
 * public read entry points pick a private reader by version. A file holds a fixed header, then
 * per-surface geometry, optional overlay records and trailing shape records, each found by its own
 * magic prefix. Writing always produces version 1.5 and first sizes the whole file so it can be
 * filled through one memory-mapped buffer. The Swing option controls built by getOptionsPanel are
 * kept in fields, and writeSurfaceFile later reads them to decide which surfaces and shapes to
 * export.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceData;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.SurfaceController;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Overlay;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

/**
 * Supports Mango surface and shape format, versions 1.0, 1.1, 1.2, 1.3, 1.4, and 1.5
 */
public class MangoFormat implements SurfaceFormat, Cloneable, ActionListener {
	/**
	 * Messages and dialog titles shared by the readers and the writer. TEXT_FORMAT_NOT_RECOGNIZED
	 * also becomes the message of the IOException that checkedCount throws, so a bad count and a
	 * bad magic number reach the same catch blocks.
	 */
	public static final String TEXT_FORMAT_NOT_RECOGNIZED = "Format not recognized.";
	public static final String ERROR_MESSAGE_IMPORT = "Error importing file!  See console for more details.";
	public static final String ERROR_MESSAGE_FORMAT_NOT_RECOGNIZED = "This format is not recognized!";
	public static final String ERROR_MESSAGE_EXPORT = "Error exporting file!  See console for more details.";
	public static final String ERROR_TITLE_FILE = "File Error";
				
	
	/**
	 * These controls exist only after getOptionsPanel has run. Until then they are null, and
	 * writeSurfaceFile and isIncludeLinesAndPoints fall back to exporting everything.
	 */
	private JCheckBox allLinesAndPointsBox;
	private JCheckBox allVolsBox;
	private JComboBox<Surface> volBox;
	private JLabel volBoxLabel;
	private JTextField nameText;
	
	/**
	 * Starts as the platform's native order, which the writer uses to choose both its magic number
	 * and its byte order. Every reader reassigns this static flag to match the file it parses, so
	 * the value is shared by all instances and changes as files are read.
	 */
	private static boolean littleEndian = ByteOrder.nativeOrder().toString().equals(ByteOrder.LITTLE_ENDIAN.toString());	
	/**
	 * Each magic number is eight ASCII bytes: the word, then 'b' or 'l' for big- or little-endian,
	 * then two version digits. The readers compare these as Strings built with the platform
	 * charset, which is enough for plain ASCII.
	 */
	private static final byte[] MAGIC_NUMBER_BIG = {'m','a','n','g','o','b','1','0'};
	private static final byte[] MAGIC_NUMBER_BIG_1_1 = {'m','a','n','g','o','b','1','1'};
	private static final byte[] MAGIC_NUMBER_BIG_1_2 = {'m','a','n','g','o','b','1','2'};
	private static final byte[] MAGIC_NUMBER_BIG_1_3 = {'m','a','n','g','o','b','1','3'};
	private static final byte[] MAGIC_NUMBER_BIG_1_4 = {'m','a','n','g','o','b','1','4'};
	private static final byte[] MAGIC_NUMBER_BIG_1_5 = {'m','a','n','g','o','b','1','5'};
	
	/**
	 * Little-endian counterparts of the constants above. They differ only in the sixth byte, so a
	 * check for one version must test both variants.
	 */
	private static final byte[] MAGIC_NUMBER_LITTLE = {'m','a','n','g','o','l','1','0'};
	private static final byte[] MAGIC_NUMBER_LITTLE_1_1 = {'m','a','n','g','o','l','1','1'};
	private static final byte[] MAGIC_NUMBER_LITTLE_1_2 = {'m','a','n','g','o','l','1','2'};
	private static final byte[] MAGIC_NUMBER_LITTLE_1_3 = {'m','a','n','g','o','l','1','3'};
	private static final byte[] MAGIC_NUMBER_LITTLE_1_4 = {'m','a','n','g','o','l','1','4'};
	private static final byte[] MAGIC_NUMBER_LITTLE_1_5 = {'m','a','n','g','o','l','1','5'};

	/**
	 * Marks the start of a shape record. Readers check only bytes 1 to 7 against this array and
	 * use byte 0 as a flag: it equals the first byte of the next constant exactly when the shape
	 * lies on a surface.
	 */
	private static final byte[] SHAPE_MAGIC_NUMBER = {(byte) 0xff,0,0,0,'s','h','a','p'};
	private static final byte[] SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG = {(byte) 0xfe,0,0,0,'s','h','a','p'};
	/**
	 * Four zero bytes followed by "scal" open each overlay record written after a surface's index
	 * data. Readers peek these eight bytes after every surface and step back when they do not
	 * match.
	 */
	private static final byte[] SURFACE_OVERLAY_MAGIC_NUMBER = {0,0,0,0,'s','c','a','l'};
	
	public static final String BASE_SURFACE_NAME = "BASESURFACE";
	public static final String EXTENSION = ".surf";
	public static final String FORMAT_NAME = "Mango Surface";
	/**
	 * Fixed header sizes per version. For 1.0, 8 magic + 4 surface count + 16 floats of 4 bytes
	 * gives 76. For 1.1, the single matrix becomes four 16-float matrices, giving 8 + 4 + 256 =
	 * 268. Version 1.2 appends 9 values of 4 bytes (dims, voxel sizes, origin), giving 304.
	 */
	public static final int MANGO_FORMAT_HEADER_SIZE = 76;
	public static final int MANGO_FORMAT_HEADER_SIZE_1_1 = 268;
	public static final int MANGO_FORMAT_HEADER_SIZE_1_2 = 304;
	/**
	 * For 1.3, 8 magic + 4 count + 16 doubles (128) + 9 four-byte values (36) + 4 threshold gives
	 * 180. Versions 1.4 and 1.5 insert a 4-byte preview length after the magic, giving 184. The
	 * writer fills exactly this many bytes.
	 */
	public static final int MANGO_FORMAT_HEADER_SIZE_1_3 = 180;
	public static final int MANGO_FORMAT_HEADER_SIZE_1_4 = 184;
	public static final int MANGO_FORMAT_HEADER_SIZE_1_5 = 184;
	
	/**
	 * Fixed width of every stored name field. Longer names are cut to 64 bytes on write, and
	 * shorter ones are zero-padded.
	 */
	public static final int NAME_BUFFER_SIZE = 64;
	
	/*implementation of ActionListener
	--------------------------------------------*/
	public void actionPerformed(ActionEvent ae) {
		// Fired by either check box. When "all" is checked, the surface selector and the
		// lines-and-points box are disabled because writeSurfaceFile ignores them in that case.
		// Unchecking "all" enables all three.
		volBox.setEnabled(!allVolsBox.isSelected());
		volBoxLabel.setEnabled(!allVolsBox.isSelected());
		allLinesAndPointsBox.setEnabled(!allVolsBox.isSelected());
	}
	
    /**
     * Object.clone gives a shallow copy, so a clone shares the option controls created on the
     * original. If cloning throws, the error is logged and null is returned.
     */
    public Object clone(){
		Object ob = null;
		
		try {
			ob = super.clone();
		} catch(Exception ex) {
			AppLogger.error(ex);
		}
		
		return ob;
    }
    
	public String getMinimumVersionSupported() {
		return null;
	}
    
    public boolean isIncludeLinesAndPoints() {
    	// Defaults to true when no options panel was built, so shapes are kept unless the user
    	// unchecked the box.
    	return (allLinesAndPointsBox!=null) ? allLinesAndPointsBox.isSelected() : true;
    }
    
	@Override
	@Deprecated
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, SurfaceController controller) {		
		// Unwraps the surface controller to its viewer controller and casts it to VolumeManager.
		// Any other controller type fails with a ClassCastException.
		return getOptionsPanel(data, shapes, (VolumeManager)controller.getViewerController());
	}
	
	@Override
	public JPanel getOptionsPanel(Surface[] data, Shape[] shapes, VolumeManager controller) {
		//name field
		final JLabel nameLabel = new JLabel("Name:");
		// Prefilled from the first surface, so data must hold at least one element. The field is
		// stored for getSelectedName to read later.
		nameText = new JTextField(data[0].getName());
		final JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		namePanel.add(Box.createHorizontalStrut(4));
		namePanel.add(nameLabel);
		namePanel.add(nameText);
		namePanel.add(Box.createHorizontalStrut(4));

		//all images check box
		allVolsBox = new JCheckBox("Include surface and all shapes");
		// Checked by default, which matches the disabled state given to the other controls below.
		// Registering this object as listener lets actionPerformed keep the enabled states in step
		// with this box.
		allVolsBox.setSelected(true);
		allVolsBox.addActionListener(this);
		final JPanel allVolsPanel = new JPanel();
		allVolsPanel.setLayout(new BoxLayout(allVolsPanel, BoxLayout.X_AXIS));
		allVolsPanel.add(Box.createHorizontalStrut(4));
		allVolsPanel.add(allVolsBox);
		allVolsPanel.add(Box.createHorizontalStrut(4));
		
		allLinesAndPointsBox = new JCheckBox("Include lines and points");
		allLinesAndPointsBox.setSelected(true);
		// Disabled at first because it only matters when a single surface is exported. Its
		// listener call from this box's own clicks simply re-applies the same enabled states.
		allLinesAndPointsBox.setEnabled(false);
		allLinesAndPointsBox.addActionListener(this);
		final JPanel allLinesAndPointsPanel = new JPanel();
		allLinesAndPointsPanel.setLayout(new BoxLayout(allLinesAndPointsPanel, BoxLayout.X_AXIS));
		allLinesAndPointsPanel.add(Box.createHorizontalStrut(4));
		allLinesAndPointsPanel.add(allLinesAndPointsBox);
		allLinesAndPointsPanel.add(Box.createHorizontalStrut(4));
		
		//all or one image selector
		volBox = new JComboBox<Surface>(data);
		volBox.setEnabled(false);
		volBoxLabel = new JLabel("Select:");
		volBoxLabel.setEnabled(false);
		final JPanel volPanel = new JPanel();
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.X_AXIS));
		volPanel.add(Box.createHorizontalStrut(4));
		volPanel.add(volBoxLabel);
		volPanel.add(volBox);
		volPanel.add(Box.createHorizontalStrut(4));
		
		//final panel
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(namePanel);
		mainPanel.add(allVolsPanel);
		mainPanel.add(allLinesAndPointsPanel);
		mainPanel.add(volPanel);
		
		return mainPanel;
	}

	@Override
	public String getPluginName() {
		return FORMAT_NAME;
	}

	public URL getPluginURL() {
		return null;
	}

	@Override
	public String getPreferredFileExtension() {
		return EXTENSION;
	}
	
	public String getSelectedName() {
		// Valid only after getOptionsPanel has created nameText. Before that the field is null.
		return nameText.getText();
	}

	public String getVersion() {
		return null;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	public boolean isSelectedImage() {
		// True when the user unchecked the "all" box, which means that the single surface chosen
		// in the combo box should be exported.
		return !allVolsBox.isSelected();
	}
	
	@Override
	public boolean isThisFormat(final File file) {
		BufferedInputStream input = null;
		
		try {
			input = new BufferedInputStream(new FileInputStream(file));
			// Reads at most eight bytes, the length of every magic number. A shorter file leaves
			// the tail of the array zeroed, so it cannot equal any of the six signatures.
			final byte[] magicNum = new byte[MAGIC_NUMBER_BIG.length];
			
			final int bytesRead = input.read(magicNum);
			// A read of zero bytes or end of stream (-1) falls through to return false without
			// comparing.
			if(bytesRead>0) {							
				final String magicNumStr = new String(magicNum, 0, MAGIC_NUMBER_BIG.length);
				
				final boolean is10 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG)));
				final boolean is11 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_1))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_1)));
				final boolean is12 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_2))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_2)));
				final boolean is13 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_3))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_3)));
				final boolean is14 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_4))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_4)));
				final boolean is15 = (magicNumStr.equals(new String(MAGIC_NUMBER_LITTLE_1_5))) || (magicNumStr.equals(new String(MAGIC_NUMBER_BIG_1_5)));
							
				// Accepts any of the twelve signatures, covering versions 1.0 through 1.5 in
				// either byte order.
				return (is10 || is11 || is12 || is13 || is14 || is15);
			}
		} catch (FileNotFoundException ex) {
			if(AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
		} catch (IOException ex) {
			if(AppLogger.isDebugEnabled()) AppLogger.debug(ex.getMessage());
		} finally {
			try {
				input.close();
			} catch(Exception ex) {
				AppLogger.warn(ex);
			}
		}
			
		return false;
	}
		
	@Deprecated
    public Surface[] readSurfaceFile(File file, ViewerController controller, Vector<Shape> shapes, boolean baseSurface) {
        return readSurfaceFile(file, (VolumeManager)controller, shapes, baseSurface);
    }
	
	@Override
	public Surface[] readSurfaceFile(File file, VolumeManager controller, Vector<Shape> shapes, boolean baseSurface) {    		        
        FileInputStream input = null;
        Surface[] data = null;
    	
        try {
            // Opens the file only to read the magic number. The chosen reader maps the file again
            // on its own, so the stream is closed before dispatch.
            input = new FileInputStream(file);
            byte[] buffer = new byte[MAGIC_NUMBER_LITTLE.length];
            
            FileUtilities.readFully(input, buffer);
            final String readString = new String(buffer);
            final String little11 = new String(MAGIC_NUMBER_LITTLE_1_1);
            final String big11    = new String(MAGIC_NUMBER_BIG_1_1);
            final String little12 = new String(MAGIC_NUMBER_LITTLE_1_2);
            final String big12    = new String(MAGIC_NUMBER_BIG_1_2);      
            final String little13 = new String(MAGIC_NUMBER_LITTLE_1_3);
            final String big13    = new String(MAGIC_NUMBER_BIG_1_3);
            final String little14 = new String(MAGIC_NUMBER_LITTLE_1_4);
            final String big14    = new String(MAGIC_NUMBER_BIG_1_4);
            final String little15 = new String(MAGIC_NUMBER_LITTLE_1_5);
            final String big15    = new String(MAGIC_NUMBER_BIG_1_5);      
            
            //always close the input stream           
            input.close(); 
            
            final boolean is15 = readString.equals(little15) || readString.equals(big15);
            final boolean is14 = readString.equals(little14) || readString.equals(big14);
            final boolean is13 = readString.equals(little13) || readString.equals(big13);
            final boolean is12 = readString.equals(little12) || readString.equals(big12);
            final boolean is11 = readString.equals(little11) || readString.equals(big11);
            
            // Newer versions are tested first. Version 1.5 passes coefficient 1 so stored
            // coordinates are kept as they are, while 1.4 passes -1 to negate x and z, the same
            // flip that the 1.0–1.3 readers apply.
            if(is15) {
            	data = readMangoFormat14And15(file, shapes, controller, baseSurface, false, 1f, true);
            	data[0].setDescription("Mango surface file format v1.5");
            } else if(is14) {
            	data = readMangoFormat14And15(file, shapes, controller, baseSurface, false, -1f, false);
            	data[0].setDescription("Mango surface file format v1.4");
            } else if(is13) {
            	data = readMangoFormat13(file, shapes, controller, baseSurface, false);
            	data[0].setDescription("Mango surface file format v1.3");
            } else {
            	// Whatever is not 1.1–1.5 goes to the 1.0 reader. That reader checks the 1.0 magic
            	// itself and returns null after an error dialog for unknown files, hence the null
            	// check here.
            	if(!is11 && !is12) {
                	data = readMangoFormat10(file, false);
            		if(data!=null) data[0].setDescription("Mango surface file format v1.0");
                } else {
                	// Versions 1.1 and 1.2 share a reader. The is12 flag tells it whether the
                	// volume geometry block follows the four view matrices.
                	data = readMangoFormat1plus(file, is12, shapes, controller, baseSurface, false);
                	if(is12) {
                		data[0].setDescription("Mango surface file format v1.2");
                	} else {
                		data[0].setDescription("Mango surface file format v1.1");
                	}
                }
            }
        } catch (FileNotFoundException ex) {
        	AppLogger.error(ex);
        } catch (IOException ex){
        	AppLogger.error(ex);
        } finally {
           	try {
                input.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            } 
        }
        
		return data;
	}
	
	@Override
	public Surface[] readSurfaceHeader(File file, Vector<Shape> shapes) throws SurfaceFormatException {
		FileInputStream input = null;
        Surface[] data = null;
    	
        try {
            input = new FileInputStream(file);
            byte[] buffer = new byte[MAGIC_NUMBER_LITTLE.length];
            
            FileUtilities.readFully(input, buffer);
            final String readString = new String(buffer);
            final String little11 = new String(MAGIC_NUMBER_LITTLE_1_1);
            final String big11    = new String(MAGIC_NUMBER_BIG_1_1);
            final String little12 = new String(MAGIC_NUMBER_LITTLE_1_2);
            final String big12    = new String(MAGIC_NUMBER_BIG_1_2);   
            final String little13 = new String(MAGIC_NUMBER_LITTLE_1_3);
            final String big13    = new String(MAGIC_NUMBER_BIG_1_3);
            final String little14 = new String(MAGIC_NUMBER_LITTLE_1_4);
            final String big14    = new String(MAGIC_NUMBER_BIG_1_4);   
            final String little15 = new String(MAGIC_NUMBER_LITTLE_1_5);
            final String big15    = new String(MAGIC_NUMBER_BIG_1_5); 
            
            //always close the input stream           
            input.close(); 
            
            final boolean is15 = readString.equals(little15) || readString.equals(big15);
            final boolean is14 = readString.equals(little14) || readString.equals(big14);
            final boolean is13 = readString.equals(little13) || readString.equals(big13);
            final boolean is12 = readString.equals(little12) || readString.equals(big12);
            final boolean is11 = readString.equals(little11) || readString.equals(big11);
            
            if(is15) {
            	// Header-only reads pass no controller, so no world transform is built. They also
            	// pass baseSurface true and headerOnly true, so each reader stops after the first
            	// surface's counts and skips overlays and shapes.
            	data = readMangoFormat14And15(file, shapes, null, true, true, 1f, true);
            	data[0].setDescription("Mango surface file format v1.5");
            } else if(is14) {
            	data = readMangoFormat14And15(file, shapes, null, true, true, -1f, false);
            	data[0].setDescription("Mango surface file format v1.4");
            } else if(is13) {
            	data = readMangoFormat13(file, shapes, null, true, true);
            	data[0].setDescription("Mango surface file format v1.3");
            } else {
            	if(!is11 && !is12) {
                	data = readMangoFormat10(file, true);
                	if(data!=null) data[0].setDescription("Mango surface file format v1.0");
                } else {
                	data = readMangoFormat1plus(file, is12, shapes, null, true, true);
                	if(is12) {
                		data[0].setDescription("Mango surface file format v1.2");
                	} else {
                		data[0].setDescription("Mango surface file format v1.1");
                	}
                }
            }
        } catch (FileNotFoundException ex) {
        	AppLogger.error(ex);
        } catch (IOException ex){
        	AppLogger.error(ex);
        } finally {
           	try {
                input.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            } 
        }
        
		return data;
	}
	
    @Override
	@Deprecated
    public void writeSurfaceFile(File file, Surface[] surfacesVal, Shape[] shapesVal, SurfaceController controller) {
		writeSurfaceFile(file, surfacesVal, shapesVal, (VolumeManager)controller.getViewerController());
    }
    
    @Override
	public void writeSurfaceFile(File file, Surface[] surfacesVal, Shape[] shapesVal, VolumeManager controller) {
    	Surface[] surfaces = surfacesVal;
    	Shape[] shapes = shapesVal;
    	
    	// The base volume's dimensions, voxel sizes and origin are saved so a reader can later
    	// compute how far this volume's origin sits from the volume it is loaded against.
    	final ImageDimensions id = controller.getBaseVolume().getImageDimensions();
    	final VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
    	final Coordinate origin  = controller.getBaseVolume().getOrigin();
    	
    	// Sixteen doubles are written from this array, so the view transform is expected to hold
    	// at least sixteen values.
    	final double[] xform = controller.getSurfaceManager().getViewTransform();
            	
    	//a single volume was selected so modify the lists
        if(allVolsBox!=null && allVolsBox.isSelected()==false) {
        	// With "all" unchecked, only the combo box selection is exported. Shapes are then
        	// dropped unless the lines-and-points box is checked. With no panel, allVolsBox is
        	// null and every surface and shape passed in is written.
        	surfaces = new Surface[]{(Surface) volBox.getSelectedItem()};  
        	        	
        	if(allLinesAndPointsBox.isSelected()==false) {
	        	shapes = null;
	        }
        }
        
        // The preview image is encoded into memory first because its byte length goes into the
        // header before the image bytes themselves.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        try {
        	final SurfaceManager surfaceManager = controller.getSurfaceManager();
			if(surfaceManager instanceof SurfaceViewer) {
				// A single surface is captured alone, while several surfaces pass null. The second
				// argument asks for shapes in the capture only when shapes will be exported. If
				// the manager is not a SurfaceViewer, or the encoding fails, the preview stays
				// empty and the header records length 0.
				final BufferedImage image = ((SurfaceViewer)surfaceManager).captureImage(surfaces.length>1 ? null : surfaces[0], shapes!=null);
				ImageIO.write(image, "jpg", outputStream);
			}
        } catch (IOException ex) {
        	AppLogger.error(ex);
        }
        
        final byte[] imageBytes = outputStream.toByteArray();
        
    	// The header is built in its own array and copied into the file buffer later. Its order is
    	// set right after the magic bytes, which are order-independent, so every later value
    	// follows the flag.
    	final byte[] header = new byte[MANGO_FORMAT_HEADER_SIZE_1_5];
    	final ByteBuffer byteBuffer = ByteBuffer.wrap(header);
    	
    	if(littleEndian) {
    		byteBuffer.put(MAGIC_NUMBER_LITTLE_1_5);
    		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	}        	
    	else {
    		byteBuffer.put(MAGIC_NUMBER_BIG_1_5);
    		byteBuffer.order(ByteOrder.BIG_ENDIAN);
    	}
    	
    	// Field order after the magic number: preview length, surface count, 16 doubles of view
    	// transform, three int dimensions, three float voxel sizes, three float origin values and
    	// the float threshold. That totals 184 bytes.
    	byteBuffer.putInt(imageBytes.length);
    	byteBuffer.putInt(surfaces.length);
    	for(int ctr=0; ctr<16; ctr++) {
    		byteBuffer.putDouble(xform[ctr]);
    	}
    	byteBuffer.putInt(id.getX());
    	byteBuffer.putInt(id.getY());
    	byteBuffer.putInt(id.getZ());
    	
    	byteBuffer.putFloat((float)vd.getXSize());
    	byteBuffer.putFloat((float)vd.getYSize());
    	byteBuffer.putFloat((float)vd.getZSize());
    	
    	byteBuffer.putFloat((float)origin.xDbl);
    	byteBuffer.putFloat((float)origin.yDbl);
    	byteBuffer.putFloat((float)origin.zDbl);
    	
    	byteBuffer.putFloat(controller.getSurfaceManager().getThreshold());
    	
    	int indicesSizeTotal;
    	{
    		// The file is mapped at an exact length, so every section is sized up front. For one
    		// surface of 100 points in 2 parts, numPointsAll = 300 + 2*32/8 = 308, and
    		// pointsSizeTotal = 308*4 + 4 = 1236 bytes. That covers the 4-byte part count, two
    		// 4-byte part lengths and 1200 bytes of coordinates.
    		int numPointsAll = 0;
    		for(Surface surface : surfaces) {
    			final CompositeSurface cs = (CompositeSurface)surface;
    			final int numParts = cs.getNumParts();
    			
    			numPointsAll += surface.getNumPoints()*3;
    			numPointsAll += numParts*Integer.SIZE/8;
    		}
    		final int pointsSizeTotal = numPointsAll*Float.SIZE/8 + surfaces.length*(Integer.SIZE/8);
    		
    		int numNormalsAll = 0;
    		for(Surface surface : surfaces) {
    			final CompositeSurface cs = (CompositeSurface)surface;
    			final int numParts = cs.getNumParts();
    			
    			numNormalsAll += surface.getNumPoints()*3;
    			numNormalsAll += numParts*Integer.SIZE/8;
    		}
    		// Normals are sized from the point count because one normal of three floats is written
    		// per point, so this mirrors the point computation.
    		final int normalsSizeTotal = numNormalsAll*Float.SIZE/8 + surfaces.length*(Integer.SIZE/8); 
    		
    		int numTriangles = 0;
    		for(Surface surface : surfaces) {
    			final CompositeSurface cs = (CompositeSurface)surface;
    			final int numParts = cs.getNumParts();
    			
    			numTriangles += surface.getNumTriangles()*3;
    			numTriangles += numParts*Integer.SIZE/8;
    		}
    		// Each triangle takes three 4-byte indices. For 50 triangles in 2 parts, numTriangles
    		// = 150 + 8 = 158, and indicesSizeTotal = 158*4 + 4 = 636 bytes.
    		indicesSizeTotal = numTriangles*Integer.SIZE/8 + surfaces.length*(Integer.SIZE/8); 

    		int numOverlaysTotal = 0;
    		int overlayDataSize = 0;
    		for(Surface surface : surfaces) {
    			final Overlay[] overlays = surface.getOverlays();
    			
    			final CompositeSurface cs = (CompositeSurface)surface;
    			final int numParts = cs.getNumParts();
    			    			
    			if(overlays!=null) {
    				for(Overlay so : overlays) {
        				overlayDataSize += so.getScalarsSize();
        				numOverlaysTotal++;
        			}
    			}
    			overlayDataSize += numParts*(Integer.SIZE/8);
    		}
    		// Each overlay has a fixed 156 bytes: 2*64 for two names, 5*4 and 2*4 for five ints
    		// and two floats. That matches what is written: 8 magic, 128 of names, 4 alpha, 12 for
    		// three floats and 4 for the part count. Scalar values add getScalarsSize() times 4.
    		final int scalarsSizeTotal = overlayDataSize*Float.SIZE/8 + numOverlaysTotal*2*NAME_BUFFER_SIZE + numOverlaysTotal*5*(Integer.SIZE/8) + numOverlaysTotal*2*(Float.SIZE/8);
    		
    		// Each surface also carries a 64-byte name and three 4-byte color floats, which is 76
    		// bytes per surface.
    		final int nameSize = surfaces.length*NAME_BUFFER_SIZE;
    		final int colorSize = surfaces.length*Float.SIZE/8*3;
    		
    		// Shapes are summed from getNumBytes, whose fixed part matches the 8-byte shape magic,
    		// 64-byte name, 4-byte point count and 12-byte color that are written per shape.
    		int shapesSize = 0;
            if(shapes!=null) {
            	for(Shape shape : shapes) {
            		shapesSize += getNumBytes(shape.getPoints(), shape.getColor());
            	}
            }

	        RandomAccessFile output = null;
	        FileChannel outputChannel = null;
	        
	        try {
	            // The total is the mapped length. Writes past it would throw a
	            // BufferOverflowException, which the IOException catch below does not handle.
	            final int size = MANGO_FORMAT_HEADER_SIZE_1_5 + pointsSizeTotal + normalsSizeTotal + indicesSizeTotal + nameSize + colorSize + scalarsSizeTotal + shapesSize + imageBytes.length;
	            
	            output = new RandomAccessFile(file, "rw");
	            // Truncating first removes data from a previous, longer file. Mapping READ_WRITE
	            // for size bytes then grows the file to exactly that length.
	            output.setLength(0);
	            outputChannel = output.getChannel();
	            outputChannel.position(outputChannel.size());
	            final MappedByteBuffer outputBuffer = outputChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);           
	            
	        	if(littleEndian) outputBuffer.order(ByteOrder.LITTLE_ENDIAN);  
	        	else			 outputBuffer.order(ByteOrder.BIG_ENDIAN);
	        	
	        	// The header array already holds its bytes in the chosen order, so it is copied as
	        	// is. The preview image bytes follow immediately, which is why readers read the
	        	// preview straight after the header.
	        	outputBuffer.put(header);
	        	outputBuffer.put(imageBytes);
	            
	            for(Surface surface : surfaces) {
	            	final CompositeSurface cs = (CompositeSurface)surface;
	            	
	            	// Names are copied byte by byte up to 64. A null name leaves the field all
	            	// zeros, which readers trim to an empty string.
	            	final byte[] nameBuffer = new byte[NAME_BUFFER_SIZE];
	            	final String name = surface.getName();
	    			
	    			if(name!=null) {
		            	final byte[] nameBytes = name.getBytes();
		            	
		            	for(int ctrB=0; ctrB<nameBytes.length && ctrB<nameBuffer.length; ctrB++) {
		            		nameBuffer[ctrB] = nameBytes[ctrB];
		            	}
	            	}
	            	
	            	outputBuffer.put(nameBuffer);
	            	
	            	final float[] color = surface.getColor();
	            	if(color!=null) {
		            	outputBuffer.putFloat(color[0]);
		            	outputBuffer.putFloat(color[1]);
		            	outputBuffer.putFloat(color[2]);
	            	} else {
	            		// A surface without a color is stored as white (1, 1, 1).
	            		outputBuffer.putFloat(1f);
		            	outputBuffer.putFloat(1f);
		            	outputBuffer.putFloat(1f);
	            	}
	            	            	
	            	// Points, normals and indices are each written as a part count followed, per
	            	// part, by the buffer capacity and then that many raw values. Coordinates are
	            	// stored unflipped, which is why the 1.5 reader uses coefficient 1.
	            	int numParts = cs.getNumParts();
	            	outputBuffer.putInt(numParts);
	            	
	            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
		            	final FloatBuffer points = cs.getPointsBuffer(ctrPart);
		            	// The whole capacity is written, not the remaining count, so each buffer's
		            	// full backing content is exported regardless of its position.
		            	final int numPoints = points.capacity();
		            	
		            	outputBuffer.putInt(numPoints);
		            	
		            	for(int ctrPoint=0; ctrPoint<numPoints; ctrPoint++) {
		            		outputBuffer.putFloat(points.get(ctrPoint));
		            	}
	            	}
	            	
	            	outputBuffer.putInt(numParts);
	            	
	            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
		            	final FloatBuffer normals = cs.getNormalsBuffer(ctrPart);
		            	final int numNormals = normals.capacity();
		            	
		            	outputBuffer.putInt(numNormals);
		            	
		            	for(int ctrPoint=0; ctrPoint<numNormals; ctrPoint++) {
		            		outputBuffer.putFloat(normals.get(ctrPoint));
		            	}
	            	}
	            	
	            	outputBuffer.putInt(numParts);
	            	
	            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
		            	final IntBuffer indices = cs.getIndicesBuffer(ctrPart);
		            	final int numIndices = indices.capacity();
		            	
		            	outputBuffer.putInt(numIndices);
		            	
		            	for(int ctrPoint=0; ctrPoint<numIndices; ctrPoint++) {
		            		outputBuffer.putInt(indices.get(ctrPoint));
		            	}
	            	}
	            	
	            	final Overlay[] overlays = surface.getOverlays();
	            	if(overlays!=null) {
		            	for(Overlay o : overlays) {
		            		final SurfaceOverlay so = (SurfaceOverlay)o;
		            		
		            		// Each overlay must be a SurfaceOverlay or the cast fails. The name
		            		// field always holds "Overlay", and readers read that field and
		            		// discard it.
		            		outputBuffer.put(SURFACE_OVERLAY_MAGIC_NUMBER);
		            		outputBuffer.put(StringUtilities.convertToBytes("Overlay", new byte[NAME_BUFFER_SIZE]));
		            		outputBuffer.put(StringUtilities.convertToBytes(so.getColorTableName(), new byte[NAME_BUFFER_SIZE]));
		            		outputBuffer.putInt(so.getAlpha());
		            		outputBuffer.putFloat(so.getMin());
		            		outputBuffer.putFloat(so.getMax());
		            		// A constant 1 fills the fourth float slot. Readers skip this slot.
		            		outputBuffer.putFloat(1f);
		            		
		            		// Scalars are written per part using the surface's part count, so each
		            		// overlay is expected to have one scalar buffer per geometry part.
		            		numParts = cs.getNumParts();
		            	
		            		outputBuffer.putInt(numParts);
		            		
		            		for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
		            			final FloatBuffer scalars = so.getScalars(ctrPart);
		            			final int numScalars = scalars.capacity();
		            			
		            			outputBuffer.putInt(numScalars);
		            			
		                    	for(int ctrPoint=0; ctrPoint<numScalars; ctrPoint++) {
		                    		outputBuffer.putFloat(scalars.get(ctrPoint));
		                    	}
		            		}
		            	}
	            	}
	            }
	            
	            // Shape records follow the last surface. Readers recognise them only because the
	            // preceding overlay check fails on their magic and rewinds.
	            if(shapes!=null) {
		            for(Shape shape : shapes) {
		            	final ShapeData shapeData = (ShapeData)shape;
		            	
		            	// The first magic byte distinguishes on-surface shapes. The remaining
		            	// seven bytes are identical, so readers check them once and take the flag
		            	// from byte 0.
		            	if(shapeData.isOnSurface()) {
		            		outputBuffer.put(SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG);	            		
		            	}
		            	else {
		            		outputBuffer.put(SHAPE_MAGIC_NUMBER);
		            	}
		            	
		            	outputBuffer.put(StringUtilities.convertToBytes(shapeData.getSurfaceName(), new byte[NAME_BUFFER_SIZE]));

		            	// Shape colors are not null-checked here, so every exported ShapeData is
		            	// expected to carry a three-element color.
		            	outputBuffer.putFloat(shapeData.getColor()[0]);
		            	outputBuffer.putFloat(shapeData.getColor()[1]);
		            	outputBuffer.putFloat(shapeData.getColor()[2]);
		            	            	
		            	final int numPoints = shapeData.getPoints().length;				            	
		            	outputBuffer.putInt(numPoints);
		            	
		            	final Point3d[] points = shapeData.getPoints();
		            	// Shape points are narrowed from double to float, three per point, with no
		            	// axis flip.
		            	for(Point3d point : points) {
		            		outputBuffer.putFloat((float)point.x);
		            		outputBuffer.putFloat((float)point.y);
		            		outputBuffer.putFloat((float)point.z);
		            	}
		            }
	            }
	            
	            // Flushes the mapped pages to the file before the channel and file are closed
	            // below.
	            outputBuffer.force();
	        } catch(FileNotFoundException ex) {
	        	AppLogger.error(ex);    	
	        	Mango.showErrorDialogStatic(ERROR_MESSAGE_EXPORT, ERROR_TITLE_FILE);
	        } catch(IOException ex) {
	        	AppLogger.error(ex);
	        	Mango.showErrorDialogStatic(ERROR_MESSAGE_EXPORT, ERROR_TITLE_FILE);
	        } finally {
	           	try {
	                // Both close calls sit in their own try, so a failure in one, including a null
	                // reference when opening failed, still lets the other run.
	                output.close();
	            } catch(Exception ex) {
	            	AppLogger.warn(ex);
	            }
	           	
	           	try {
	                outputChannel.close();
	            } catch(Exception ex) {
	            	AppLogger.warn(ex);
	            }  
	        }
    	}
    }
    
    private int getNumBytes(Point3d[] points, float[] colorArray) {
    	// Counts bytes for one shape record as the writer lays it out. For 10 points with a color:
    	// 10*3*4 = 120, plus 12, plus 8 for the magic number, plus 4 for the count, plus 64 for
    	// the name, giving 208.
    	int totalBytes = 0;
    	
    	if(points!=null) {
    		totalBytes += points.length*3*Float.SIZE/8;
    	}
    	
    	if(colorArray!=null) {
    		totalBytes += 3*Float.SIZE/8;
    	}
    	
    	totalBytes += 2*Float.SIZE/8;
    	totalBytes += (Integer.SIZE)/8;
    	totalBytes += NAME_BUFFER_SIZE;
    	
    	return totalBytes;
    }
    
    private static int checkedCount(ByteBuffer buffer, int count, int bytesPerItem) throws IOException {
    	// Checks a count read from the file against what is still in the buffer before arrays are
    	// allocated. The int getInt that supplied the count has already advanced the position, so
    	// the check covers only the data after it. The product is taken as long so that, for
    	// example, 2^30 items of 12 bytes cannot wrap to a small int. A count of 1000 points at 12
    	// bytes needs 12000 bytes remaining, or an IOException is thrown.
    	if(count<0 || (long)count*bytesPerItem > buffer.remaining()) {
    		throw new IOException(TEXT_FORMAT_NOT_RECOGNIZED);
    	}
    	
    	return count;
    }
    
    private double[] makeWorldTransform(VolumeManager controller, int xDim, int yDim, int zDim, double xSize, double ySize, double zSize, double xOrigin, double yOrigin, double zOrigin) {
    	
	    // Header-only reads pass a null controller, so they get no transform, and the surfaces
	    // they return carry none.
	    if(controller==null) return null;
	    
	    // Each volume's origin, in voxels, is converted to millimetres and taken relative to the
	    // volume's centre. The translation is the base volume's offset minus the file's offset.
	    final double centerX = xDim*xSize/2d;
	    final double centerY = yDim*ySize/2d;
	    final double centerZ = zDim*zSize/2d;
	    
	    // Example: a file volume of 100 voxels at 1 mm with origin 40 has centre 50 and offset
	    // -10. A base of 200 voxels at 1 mm with origin 110 has centre 100 and offset 10. The x
	    // translation is then 10 - (-10) = 20.
	    final double originX = xOrigin*xSize;
		final double originY = yOrigin*ySize;
		final double originZ = zOrigin*zSize;
		
		final double diffX = originX-centerX;
		final double diffY = originY-centerY;
		final double diffZ = originZ-centerZ;
		
		
		final ImageDimensions id = controller.getBaseVolume().getImageDimensions();
	    final VoxelDimensions vd = controller.getBaseVolume().getVoxelDimensions();
    	// The base volume must be a Volume for this cast. Its original origin is used here, while
    	// the writer stored getOrigin, so the two accessors may differ.
    	final Coordinate baseOrigin  = ((Volume)controller.getBaseVolume()).getOriginOriginal();
    	
    	final double centerBaseX = id.getX()*vd.getXSize()/2d;
	    final double centerBaseY = id.getY()*vd.getYSize()/2d;
	    final double centerBaseZ = id.getZ()*vd.getZSize()/2d;
	    
	    final double originBaseX = baseOrigin.xDbl * vd.getXSize();
		final double originBaseY = baseOrigin.yDbl * vd.getYSize();
		final double originBaseZ = baseOrigin.zDbl * vd.getZSize();
		
		final double baseDiffX = originBaseX - centerBaseX;
		final double baseDiffY = originBaseY - centerBaseY;
		final double baseDiffZ = originBaseZ - centerBaseZ;
			
		// Builds a 16-element identity with only entries 3, 7 and 11 set, which is a pure
		// translation in row-major layout.
		final double[] worldXform = new double[16];
		worldXform[0] = 1;
		worldXform[5] = 1;
		worldXform[10] = 1;
		worldXform[15] = 1;
		worldXform[3] = baseDiffX - diffX;
		worldXform[7] = baseDiffY - diffY;
		worldXform[11] = baseDiffZ - diffZ;
			
	    return worldXform;
    }
    
    private Surface[] readMangoFormat10(File file, boolean headerOnly) {
    	Surface[] data = null;
    	
    	RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
        	// The whole file is mapped read-only, and all later reads come from this buffer's
        	// position.
        	output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            final MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            final byte[] magicNum = new byte[8];
            inputBuffer.get(magicNum);
            
            // Only the 1.0 signatures are accepted here. Anything else shows a dialog and throws
            // into the catch below, which then shows the import error too, and data stays null.
            if(new String(magicNum).equals(new String(MAGIC_NUMBER_LITTLE))) {
            	littleEndian = true;
            } else if(new String(magicNum).equals(new String(MAGIC_NUMBER_BIG))) {
            	littleEndian = false;
            } else {
            	Mango.showErrorDialogStatic(ERROR_MESSAGE_FORMAT_NOT_RECOGNIZED, ERROR_TITLE_FILE);
            	throw new Exception(TEXT_FORMAT_NOT_RECOGNIZED);
            }
            
            if(littleEndian) inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else             inputBuffer.order(ByteOrder.BIG_ENDIAN);
	           
            // Each surface needs at least its 64-byte name, so a count larger than remaining/64 is
            // rejected as corrupt.
            final int numSurfaces = checkedCount(inputBuffer, inputBuffer.getInt(), NAME_BUFFER_SIZE);
            data = new Surface[numSurfaces];
	
            //matrix values are read but not used
            float[] values = new float[16];
            for(int ctr=0; ctr<values.length; ctr++) {
            	values[ctr] = inputBuffer.getFloat();
            }

            for(int ctr=0; ctr<numSurfaces; ctr++) {
            	byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
            	inputBuffer.get(nameBytes);
            	// String.trim removes all characters up to U+0020, which includes the zero bytes
            	// used to pad names. A name "skin" followed by 60 zero bytes comes back as "skin".
            	String name = new String(nameBytes);
            	
            	name = name.trim();
            	
            	final float[] color = new float[3];
            	color[0] = inputBuffer.getFloat();
            	color[1] = inputBuffer.getFloat();
            	color[2] = inputBuffer.getFloat();
            	
            	// An all-black color is read as white, matching the white default the writer uses
            	// for missing colors.
            	if(color[0]==0f && color[0]==color[1] && color[1]==color[2]) {
            		color[0] = color[1] = color[2] = 1f;
            	}
            	
            	// Points are counted as xyz triples of 12 bytes, so numPointValues is three times
            	// the count.
            	final int numPoints = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
            	
            	final int numPointValues = numPoints*3;
            	
            	
            	ByteBuffer pointsBufferByte = null;
            	FloatBuffer pointsBuffer = null;
            	
            	if(headerOnly) {
            		// When only the header is wanted, the coordinates are skipped by advancing 4
            		// bytes per float instead of being copied.
            		inputBuffer.position(inputBuffer.position()+numPointValues*4);
            	} else {
	        		pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
			        // Destination buffers are direct and use native order, whatever the file's
			        // order, since the file order applies only to inputBuffer.
			        pointsBufferByte.order(ByteOrder.nativeOrder());
			        pointsBuffer = pointsBufferByte.asFloatBuffer();
			                        		
	        		final int num = numPointValues/3;
	        		for(int ctrP=0; ctrP<num; ctrP++) {
	        			// The x and z components are negated on load, and y is kept. A stored
	        			// point (2, 3, 4) becomes (-2, 3, -4).
	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
	        			pointsBuffer.put(inputBuffer.getFloat());
	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
	        		}
            	}
            	
            	final int numNormals = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
            	final int numNormalValues = numNormals*3;
            	
            	
            	ByteBuffer normalsBufferByte = null;
            	FloatBuffer normalsBuffer = null;
            	
            	if(headerOnly) {
            		inputBuffer.position(inputBuffer.position()+numNormalValues*4);
            	} else {
	        	
	        		normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
			        normalsBufferByte.order(ByteOrder.nativeOrder());
			        normalsBuffer = normalsBufferByte.asFloatBuffer();
			        	
	        		final int num = numNormalValues/3;
	        		for(int ctrN=0; ctrN<num; ctrN++) {
	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
	        			normalsBuffer.put(inputBuffer.getFloat());
	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
	        		}
            	}
            	
            	// Version 1.0 stores strip lengths, not triangle indices. SurfaceUtils turns them
            	// into an index buffer, and zero strips leave the index buffer null.
            	final int stripCountNum = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
            	
            	IntBuffer indicesBuffer = null;
            	
            	if(headerOnly) {
            		inputBuffer.position(inputBuffer.position()+stripCountNum*4);
            	} else {
	            	if(stripCountNum > 0){
	            		final int[] strips = new int[stripCountNum];
	            		
	            		for(int ctrI=0; ctrI<strips.length; ctrI++) {
	            			strips[ctrI] = inputBuffer.getInt();
	            		}
	            		
	            		indicesBuffer = SurfaceUtils.convertStripCountsToIndices(strips);
	            	}
            	}
            	
            	// Header reads build a light SurfaceData holding only the name and point count.
            	// Full reads build a CompositeSurface from the copied buffers.
            	if(headerOnly) {
        			data[ctr] = new SurfaceData(name, "", null);
        			((SurfaceData)data[ctr]).setNumPoints(numPoints);
        		} else {
        			data[ctr] = new CompositeSurface(pointsBuffer, normalsBuffer, indicesBuffer, name, color);
        		}
            		            	
            	//read in the surface overlay if it exists
            	boolean hasOverlays = true;            
            	// Any number of overlays may follow a surface. The loop ends at end of buffer or
            	// at the first 8 bytes that differ from the overlay magic.
            	while(!headerOnly && hasOverlays==true) {
            		if(inputBuffer.position()<inputBuffer.capacity()) {
	            		final byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
	            		inputBuffer.get(overlayMagicNumber);
	            		
	            		for(int ctrM=0; ctrM<SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
	            			if(overlayMagicNumber[ctrM]==SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
	            				continue;
	            			}	            			
	            			
	            			// On a mismatch, the eight peeked bytes belong to the next surface or
	            			// a shape, so the position is moved back before the loop exits.
	            			inputBuffer.position(inputBuffer.position()-SURFACE_OVERLAY_MAGIC_NUMBER.length);
	            			hasOverlays = false;
	            			break;
	            		}
            		} else {
            			hasOverlays = false;
            		}
            		            		
            		if(hasOverlays) {
	            		final byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(overlayNameBytes);
	            		
	            		final byte[] tempByte = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(tempByte);
	            		final String overlayColorTableName = StringUtilities.convertToString(tempByte);
	            		final int alpha = inputBuffer.getInt();
	            		final float min = inputBuffer.getFloat();
	            		final float max = inputBuffer.getFloat();
	            		// The stored overlay name is read but not used. This fourth float is
	            		// skipped, and 1.0 overlays carry one scalar buffer instead of one per
	            		// part.
	            		inputBuffer.getFloat();	            		
	            		final int numScalars = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
	            		
	            		final ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
				        scalarsBufferByte.order(ByteOrder.nativeOrder());
				        final FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();
				        
				        for(int ctrN=0; ctrN<numScalars; ctrN++) {
				        	scalarsBuffer.put(inputBuffer.getFloat());
				        }
	            		
				        final SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
				        so.setAlpha(alpha);
				        
	            		final Vector<SurfaceOverlay> overlays = ((CompositeSurface)data[ctr]).getSurfaceOverlays();
	            		overlays.add(so);
            		}            		
            	}
	        	
            	// Header reads stop after the first surface, so only data[0] is filled and the
            	// other slots stay null.
            	if(headerOnly) {
        			break;
        		}
            }           	
        }  catch(Exception ex) {
        	// Any failure, including a bad count from checkedCount, is logged and reported by
        	// dialog. The partly filled array is still returned.
        	AppLogger.error(ex);
        	Mango.showErrorDialogStatic(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
        } finally {
           	try {
                output.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            }
           	
           	try {
                outputChannel.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            }   
        }
        
        return data;
	}
    
    private Surface[] readMangoFormat13(File file, Vector<Shape> shapes, VolumeManager controller, boolean baseSurface, boolean headerOnly) {
    	Surface[] data = null;
    	
    	double[] xform = null;
    	
    	RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
        	output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            final MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            final byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
            inputBuffer.get(magicNum);
            
            //check that it is the correct version
            final String magicString = new String(magicNum);
            if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) || magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_2)) || magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_3))) {
            	littleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_1)) || magicString.equals(new String(MAGIC_NUMBER_BIG_1_2)) || magicString.equals(new String(MAGIC_NUMBER_BIG_1_3))) {
            	littleEndian = false;
            } else {
            	Mango.showErrorDialogStatic(ERROR_MESSAGE_FORMAT_NOT_RECOGNIZED, ERROR_TITLE_FILE);
            	throw new Exception(TEXT_FORMAT_NOT_RECOGNIZED);
            }
            
            if(littleEndian) inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else             inputBuffer.order(ByteOrder.BIG_ENDIAN);
           	// The buffer is already past the magic number. Setting the position again makes the
           	// start of the header fields explicit after the order change.
           	inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
	           
            final int numSurfaces = checkedCount(inputBuffer, inputBuffer.getInt(), NAME_BUFFER_SIZE);
            data = new Surface[numSurfaces];
	
            //read in the view transform information
            xform = new double[16];
            // Version 1.3 stores the view transform as 16 doubles, not the four float matrices of
            // 1.1 and 1.2.
            for(int ctr=0; ctr<xform.length; ctr++) {
            	xform[ctr] = inputBuffer.getDouble();
            }
                        
            final int xDim = inputBuffer.getInt();
            final int yDim = inputBuffer.getInt();
            final int zDim = inputBuffer.getInt();
            final double xSize = inputBuffer.getFloat();
            final double ySize = inputBuffer.getFloat();
            final double zSize = inputBuffer.getFloat();
            
            final double originX = inputBuffer.getFloat();
            final double originY = inputBuffer.getFloat();
            final double originZ = inputBuffer.getFloat();
            
            // Computed once per file and given to every surface that receives a world transform.
            final double[] worldTransform = makeWorldTransform(controller, xDim, yDim, zDim, xSize, ySize, zSize, originX, originY, originZ);
            
            // The threshold is read here, but only applied to data[0] after all surfaces and
            // shapes are parsed, so an exception earlier leaves it unset.
            final float threshold = inputBuffer.getFloat();
           
            //read in the surfaces
            for(int ctr=0; ctr<numSurfaces; ctr++) {
            	byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
            	inputBuffer.get(nameBytes);
            	String name = new String(nameBytes);
            	
            	name = name.trim();
            	
            	final float[] color = new float[3];
            	color[0] = inputBuffer.getFloat();
            	color[1] = inputBuffer.getFloat();
            	color[2] = inputBuffer.getFloat();
            	            	
            	//point buffers
            	int numPointsTotal = 0;
            	// From 1.3 on, geometry is split into parts. Each part list starts with its own
            	// count, and each part with its number of float values, checked at 4 bytes each.
            	int numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
            	
            	final FloatBuffer[] pointBuffers = new FloatBuffer[numParts];
            	            	
                for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numPointValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	// The point total counts triples, so a part of 300 floats adds 100 points.
                	numPointsTotal += numPointValues/3;
                	
                	ByteBuffer pointsBufferByte = null;
                	FloatBuffer pointsBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numPointValues*4);
                	} else {
    	        		pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
    			        pointsBufferByte.order(ByteOrder.nativeOrder());
    			        pointsBuffer = pointsBufferByte.asFloatBuffer();
    			                        		
    	        		final int num = numPointValues/3;
    	        		for(int ctrP=0; ctrP<num; ctrP++) {
    	        			// As in 1.0, x and z are negated on load for this version.
    	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
    	        			pointsBuffer.put(inputBuffer.getFloat());
    	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
    	        		}
                	}
    	        		
                	pointBuffers[ctrPart] = pointsBuffer;
                }
                
                //normal buffers
                numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
                final FloatBuffer[] normalBuffers = new FloatBuffer[numParts];
                
            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numNormalValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	ByteBuffer normalsBufferByte = null;
                	FloatBuffer normalsBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numNormalValues*4);
                	} else {    	        	
    	        		normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
    			        normalsBufferByte.order(ByteOrder.nativeOrder());
    			        normalsBuffer = normalsBufferByte.asFloatBuffer();
    			        	
    	        		final int num = numNormalValues/3;
    	        		for(int ctrN=0; ctrN<num; ctrN++) {
    	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
    	        			normalsBuffer.put(inputBuffer.getFloat());
    	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
    	        		}
                	}
    	        	
    	        	normalBuffers[ctrPart] = normalsBuffer;
                }
            	
                //index buffers
                int numTriangles = 0;
                
                numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
                final IntBuffer[] indexBuffers = new IntBuffer[numParts];
                
            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numIndexValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	// Triangles are counted as whole triples of indices, so 151 index values add
                	// 50.
                	numTriangles += (numIndexValues/3);
                	
                	ByteBuffer normalsBufferByte = null;
                	IntBuffer indicesBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numIndexValues*4);
                	} else {    	        	
		        		normalsBufferByte = ByteBuffer.allocateDirect(numIndexValues * 4);
				        normalsBufferByte.order(ByteOrder.nativeOrder());
				        indicesBuffer = normalsBufferByte.asIntBuffer();
				        
				        for(int ctrN=0; ctrN<numIndexValues; ctrN++) {
				        	indicesBuffer.put(inputBuffer.getInt());
		        		}
                	}
    	        	
                	indexBuffers[ctrPart] = indicesBuffer;
                }
            	
            	if(headerOnly) {
        			// The header summary carries point and triangle totals summed over all parts
        			// of the first surface.
        			data[ctr] = new SurfaceData(name, "", null);
        			((SurfaceData)data[ctr]).setNumPoints(numPointsTotal);
        			((SurfaceData)data[ctr]).setNumTriangles(numTriangles);
        			
        		} else {
        			data[ctr] = new CompositeSurface(pointBuffers, normalBuffers, indexBuffers, name, color);
        			
        			// The first surface of a base load keeps no world transform, and every other
        			// surface is shifted into the base volume's space.
        			if(!baseSurface || ctr!=0) {
        				((CompositeSurface)data[ctr]).setWorldTransform(worldTransform);
        			}
        		}
            	            	
            	//read in the surface overlay if it exists
            	boolean hasOverlays = true;            
            	while(!headerOnly && hasOverlays==true) {
            		if(inputBuffer.position()<inputBuffer.capacity()) {
	            		final byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
	            		inputBuffer.get(overlayMagicNumber);
	            		
	            		for(int ctrM=0; ctrM<SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
	            			if(overlayMagicNumber[ctrM]==SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
	            				continue;
	            			}	            			
	            			
	            			inputBuffer.position(inputBuffer.position()-SURFACE_OVERLAY_MAGIC_NUMBER.length);
	            			hasOverlays = false;
	            			break;
	            		}
            		} else {
            			hasOverlays = false;
            		}
            		            		
            		if(hasOverlays) {
	            		final byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(overlayNameBytes);
	            		
	            		final byte[] tempByte = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(tempByte);
	            		final String overlayColorTableName = StringUtilities.convertToString(tempByte);
	            		final int alpha = inputBuffer.getInt();
	            		final float min = inputBuffer.getFloat();
	            		final float max = inputBuffer.getFloat();
	            		inputBuffer.getFloat();	            		
	            		
	            		// Unlike 1.0, scalars come per part, each with a 4-byte count.
	            		numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
	                    final FloatBuffer[] scalarsBuffer = new FloatBuffer[numParts];
	            		
	            		for(int ctrPart=0; ctrPart<numParts; ctrPart++) {        	            		
		            		final int numScalars = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
		            		
		            		final ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
					        scalarsBufferByte.order(ByteOrder.nativeOrder());
					        final FloatBuffer scalarBuffer = scalarsBufferByte.asFloatBuffer();
					        
					        for(int ctrN=0; ctrN<numScalars; ctrN++) {
					        	scalarBuffer.put(inputBuffer.getFloat());
					        }
					        
					        scalarsBuffer[ctrPart] = scalarBuffer;
	            		}
				        
				        final SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
				        so.setAlpha(alpha);
				        
	            		final Vector<SurfaceOverlay> overlays = ((CompositeSurface)data[ctr]).getSurfaceOverlays();
	            		overlays.add(so);
            		}            		
            	}
            	
            	//only the first surface is read for the header
            	if(headerOnly) {
            		break;
            	}
            } 
            
           	//read in the shape information
	        boolean hasShapes = true;
	        boolean isOnSurface = false;
	        
	        while(!headerOnly && hasShapes==true) { 
	        	if(inputBuffer.position()<inputBuffer.capacity()) {
	        		final byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
	        		inputBuffer.get(shapeMagicNumber);
	        		
	        		// The loop starts at index 1 because byte 0 is the on-surface flag, not part
	        		// of the fixed signature. No rewind is needed on a mismatch, since nothing is
	        		// read after shapes.
	        		for(int ctrM=1; ctrM<SHAPE_MAGIC_NUMBER.length; ctrM++) {
	        			if(shapeMagicNumber[ctrM]==SHAPE_MAGIC_NUMBER[ctrM]) {
	        				continue;
	        			}
	        			
	        			hasShapes = false;
	        			break;
	        		}
	        		
	        		// Only a first byte equal to the flagged magic's first byte marks the shape as
	        		// on a surface. Any other value counts as off-surface.
	        		isOnSurface = shapeMagicNumber[0]==SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0];
	        	} else {
	        		hasShapes = false;
	        	}
	        	
	        	if(hasShapes) {
	        		final byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
		    		inputBuffer.get(shapeNameBytes);
		    		
		    		final String shapeName = StringUtilities.convertToString(shapeNameBytes);
		    		
		    		final float[] colorS = new float[3];
		        	
		        	colorS[0] = inputBuffer.getFloat();
		        	colorS[1] = inputBuffer.getFloat();
		        	colorS[2] = inputBuffer.getFloat();
		        	
		        	final int numShapePoints = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
		        	
		        	final Point3d[] shapePoints = new Point3d[numShapePoints];
		        	
		        	for(int ctrS=0; ctrS<numShapePoints; ctrS++) {
		        		// Shape coordinates get the same x and z negation as the surface points,
		        		// so they stay aligned with them.
		        		float xLoc = inputBuffer.getFloat()*-1f;
		        		final float yLoc = inputBuffer.getFloat();
		        		final float zLoc = inputBuffer.getFloat()*-1f;
		        		
		        		shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
		        	}

		        	final ShapeData sd = new ShapeData(shapePoints, colorS);
		        	sd.setOnSurface(isOnSurface);
		        	sd.setSurfaceName(shapeName);
		        	// Shapes are appended to the caller's vector, which must not be null on a full
		        	// read.
		        	shapes.add(sd);
	        	}
	        }
	        
	        // Applied to the first surface only. With zero surfaces this index throws, and the
	        // catch below reports it.
	        data[0].setThreshold(threshold);
        }  
        catch(OutOfMemoryError err) {
        	// Running out of memory on a large file is only logged, with no dialog, and the partly
        	// read array is returned.
        	AppLogger.error(err);
        } 
        catch(Exception ex) {
        	AppLogger.error(ex);
        	Mango.showErrorDialogStatic(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
        } 
        finally {
           	try {
                output.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            } 
           	
           	try {
                outputChannel.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            }  
        }
        
        return data;
	}
	
    private Surface[] readMangoFormat14And15(File file, Vector<Shape> shapes, VolumeManager controller, boolean baseSurface, boolean headerOnly, float coefficient, boolean is15) {
    	Surface[] data = null;
    	
    	RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
        	output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            final MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            final byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
            inputBuffer.get(magicNum);
            
            //check that it is the correct version
            final String magicString = new String(magicNum);
            if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_4))) {
            	littleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_4))) {
            	littleEndian = false;
            } else if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_5))) {
            	littleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_5))) {
            	littleEndian = false;
            } else {
            	Mango.showErrorDialogStatic(ERROR_MESSAGE_FORMAT_NOT_RECOGNIZED, ERROR_TITLE_FILE);
            	throw new Exception(TEXT_FORMAT_NOT_RECOGNIZED);
            }
            
            if(littleEndian) inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else             inputBuffer.order(ByteOrder.BIG_ENDIAN);
           	inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
           	           
	        // The preview length comes first but is only checked after the rest of the header,
	        // since the image bytes sit after the threshold.
	        final int previewSize = inputBuffer.getInt();            	    
           	
            final int numSurfaces = checkedCount(inputBuffer, inputBuffer.getInt(), NAME_BUFFER_SIZE);
            data = new Surface[numSurfaces];
	
            //read in the view transform information
            final double[] xform = new double[16];
            for(int ctr=0; ctr<xform.length; ctr++) {
            	xform[ctr] = inputBuffer.getDouble();
            }
                        
            final int xDim = inputBuffer.getInt();
            final int yDim = inputBuffer.getInt();
            final int zDim = inputBuffer.getInt();
            final double xSize = inputBuffer.getFloat();
            final double ySize = inputBuffer.getFloat();
            final double zSize = inputBuffer.getFloat();
            
            final double originX = inputBuffer.getFloat();
            final double originY = inputBuffer.getFloat();
            final double originZ = inputBuffer.getFloat();
            
            final double[] worldTransform = makeWorldTransform(controller, xDim, yDim, zDim, xSize, ySize, zSize, originX, originY, originZ);
            
            final float threshold = inputBuffer.getFloat();
            
            // The preview must fit in what remains. A length of 0, as written when no viewer image
            // was captured, yields an empty array.
            final byte[] previewBytes = new byte[checkedCount(inputBuffer, previewSize, 1)];
            inputBuffer.get(previewBytes);
            // Only header reads attach this image to the returned SurfaceData. Full reads decode
            // it but do not keep it.
            final BufferedImage previewImage = ImageIO.read(new ByteArrayInputStream(previewBytes));
            
            //read in the surfaces
            for(int ctr=0; ctr<numSurfaces; ctr++) {
            	byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
            	inputBuffer.get(nameBytes);
            	String name = new String(nameBytes);
            	
            	name = name.trim();
            	
            	final float[] color = new float[3];
            	color[0] = inputBuffer.getFloat();
            	color[1] = inputBuffer.getFloat();
            	color[2] = inputBuffer.getFloat();
            	            	
            	//point buffers
            	int numPointsTotal = 0;
            	int numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
            	
            	final FloatBuffer[] pointBuffers = new FloatBuffer[numParts];
            	            	
                for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numPointValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	numPointsTotal += numPointValues/3;
                	
                	ByteBuffer pointsBufferByte = null;
                	FloatBuffer pointsBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numPointValues*4);
                	} else {
    	        		pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
    			        pointsBufferByte.order(ByteOrder.nativeOrder());
    			        pointsBuffer = pointsBufferByte.asFloatBuffer();
    			                        		
    	        		final int num = numPointValues/3;
    	        		for(int ctrP=0; ctrP<num; ctrP++) {
    	        			// The coefficient decides the x and z sign. With -1 (1.4) a stored (2,
    	        			// 3, 4) loads as (-2, 3, -4), and with 1 (1.5) it stays (2, 3, 4),
    	        			// matching the unflipped values the writer stores.
    	        			pointsBuffer.put(inputBuffer.getFloat()*coefficient);
    	        			pointsBuffer.put(inputBuffer.getFloat());
    	        			pointsBuffer.put(inputBuffer.getFloat()*coefficient);
    	        		}
                	}
    	        		
                	pointBuffers[ctrPart] = pointsBuffer;
                }
                
                //normal buffers
                numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
                final FloatBuffer[] normalBuffers = new FloatBuffer[numParts];
                
            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numNormalValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	ByteBuffer normalsBufferByte = null;
                	FloatBuffer normalsBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numNormalValues*4);
                	} else {    	        	
    	        		normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
    			        normalsBufferByte.order(ByteOrder.nativeOrder());
    			        normalsBuffer = normalsBufferByte.asFloatBuffer();
    			        	
    	        		final int num = numNormalValues/3;
    	        		for(int ctrN=0; ctrN<num; ctrN++) {
    	        			normalsBuffer.put(inputBuffer.getFloat()*coefficient);
    	        			normalsBuffer.put(inputBuffer.getFloat());
    	        			normalsBuffer.put(inputBuffer.getFloat()*coefficient);
    	        		}
                	}
    	        	
    	        	normalBuffers[ctrPart] = normalsBuffer;
                }
            	
                //index buffers
                int numTriangles = 0;
                
                numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
                final IntBuffer[] indexBuffers = new IntBuffer[numParts];
                
            	for(int ctrPart=0; ctrPart<numParts; ctrPart++) {
                	final int numIndexValues = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
                	
                	numTriangles += (numIndexValues/3);
                	
                	ByteBuffer normalsBufferByte = null;
                	IntBuffer indicesBuffer = null;
                	
                	if(headerOnly) {
                		inputBuffer.position(inputBuffer.position()+numIndexValues*4);
                	} else {    	        	
		        		normalsBufferByte = ByteBuffer.allocateDirect(numIndexValues * 4);
				        normalsBufferByte.order(ByteOrder.nativeOrder());
				        indicesBuffer = normalsBufferByte.asIntBuffer();
				        
				        for(int ctrN=0; ctrN<numIndexValues; ctrN++) {
				        	indicesBuffer.put(inputBuffer.getInt());
		        		}
                	}
    	        	
                	indexBuffers[ctrPart] = indicesBuffer;
                }
            	
            	if(headerOnly) {
        			// Besides the counts, the header summary for 1.4 and 1.5 carries the decoded
        			// preview image.
        			data[ctr] = new SurfaceData(name, "", null);
        			((SurfaceData)data[ctr]).setNumPoints(numPointsTotal);
        			((SurfaceData)data[ctr]).setNumTriangles(numTriangles);
        			((SurfaceData)data[ctr]).setPreviewImage(previewImage);
        			
        		} else {
        			data[ctr] = new CompositeSurface(pointBuffers, normalBuffers, indexBuffers, name, color);
        			
        			// In a base load, the first surface gets no world transform. For 1.5 only, it
        			// receives the stored view transform as its initial view. Every other surface
        			// gets the world transform.
        			if(baseSurface && ctr==0) {
        				if(is15) {
        					((CompositeSurface)data[0]).setInitialViewTransform(xform);
        				}
        			} else {
        				((CompositeSurface)data[ctr]).setWorldTransform(worldTransform);
        			}
        		}
            	            	
            	//read in the surface overlay if it exists
            	boolean hasOverlays = true;            
            	while(!headerOnly && hasOverlays==true) {
            		if(inputBuffer.position()<inputBuffer.capacity()) {
	            		final byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
	            		inputBuffer.get(overlayMagicNumber);
	            		
	            		for(int ctrM=0; ctrM<SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
	            			if(overlayMagicNumber[ctrM]==SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
	            				continue;
	            			}	            			
	            			
	            			inputBuffer.position(inputBuffer.position()-SURFACE_OVERLAY_MAGIC_NUMBER.length);
	            			hasOverlays = false;
	            			break;
	            		}
            		} else {
            			hasOverlays = false;
            		}
            		            		
            		if(hasOverlays) {
	            		final byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(overlayNameBytes);
	            		
	            		final byte[] tempByte = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(tempByte);
	            		final String overlayColorTableName = StringUtilities.convertToString(tempByte);
	            		final int alpha = inputBuffer.getInt();
	            		final float min = inputBuffer.getFloat();
	            		final float max = inputBuffer.getFloat();
	            		inputBuffer.getFloat();	            		
	            		
	            		numParts = checkedCount(inputBuffer, inputBuffer.getInt(), 4);            	
	                    final FloatBuffer[] scalarsBuffer = new FloatBuffer[numParts];
	            		
	            		for(int ctrPart=0; ctrPart<numParts; ctrPart++) {        	            		
		            		final int numScalars = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
		            		
		            		final ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
					        scalarsBufferByte.order(ByteOrder.nativeOrder());
					        final FloatBuffer scalarBuffer = scalarsBufferByte.asFloatBuffer();
					        
					        for(int ctrN=0; ctrN<numScalars; ctrN++) {
					        	scalarBuffer.put(inputBuffer.getFloat());
					        }
					        
					        scalarsBuffer[ctrPart] = scalarBuffer;
	            		}
				        
				        final SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
				        so.setAlpha(alpha);
				        
	            		final Vector<SurfaceOverlay> overlays = ((CompositeSurface)data[ctr]).getSurfaceOverlays();
	            		overlays.add(so);
            		}            		
            	}
            	
            	//only the first surface is read for the header
            	if(headerOnly) {
            		break;
            	}
            } 
            
           	//read in the shape information
	        boolean hasShapes = true;
	        boolean isOnSurface = false;
	        
	        while(!headerOnly && hasShapes==true) { 
	        	if(inputBuffer.position()<inputBuffer.capacity()) {
	        		final byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
	        		inputBuffer.get(shapeMagicNumber);
	        		
	        		// Shape records use the same layout as in 1.3, differing only in the sign
	        		// applied through the coefficient.
	        		for(int ctrM=1; ctrM<SHAPE_MAGIC_NUMBER.length; ctrM++) {
	        			if(shapeMagicNumber[ctrM]==SHAPE_MAGIC_NUMBER[ctrM]) {
	        				continue;
	        			}
	        			
	        			hasShapes = false;
	        			break;
	        		}
	        		
	        		isOnSurface = shapeMagicNumber[0]==SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0];
	        	} else {
	        		hasShapes = false;
	        	}
	        	
	        	if(hasShapes) {
	        		final byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
		    		inputBuffer.get(shapeNameBytes);
		    		
		    		final String shapeName = StringUtilities.convertToString(shapeNameBytes);
		    		
		    		final float[] colorS = new float[3];
		        	
		        	colorS[0] = inputBuffer.getFloat();
		        	colorS[1] = inputBuffer.getFloat();
		        	colorS[2] = inputBuffer.getFloat();
		        	
		        	final int numShapePoints = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
		        	
		        	final Point3d[] shapePoints = new Point3d[numShapePoints];
		        	
		        	for(int ctrS=0; ctrS<numShapePoints; ctrS++) {
		        		float xLoc = inputBuffer.getFloat() * coefficient;
		        		final float yLoc = inputBuffer.getFloat();
		        		final float zLoc = inputBuffer.getFloat() * coefficient;
		        		
		        		shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
		        	}

		        	final ShapeData sd = new ShapeData(shapePoints, colorS);
		        	sd.setOnSurface(isOnSurface);
		        	sd.setSurfaceName(shapeName);
		        	shapes.add(sd);
	        	}
	        }
	        
	        // As in 1.3, the threshold lands on the first surface only after everything else has
	        // been read.
	        data[0].setThreshold(threshold);
        }  catch(Exception ex) {
        	AppLogger.error(ex);
        	Mango.showErrorDialogStatic(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
        } finally {
           	try {
                output.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            } 
           	
           	try {
                outputChannel.close();
            } catch(Exception ex) {
            	AppLogger.warn(ex);
            }  
        }
        
        return data;
	}
    
    private Surface[] readMangoFormat1plus(File file, boolean is12, Vector<Shape> shapes, VolumeManager controller, boolean baseSurface, boolean headerOnly) {
    	Surface[] data = null;
    	
    	double[] rotation = null;
    	double[] zoom = null;
    	double[] zoomScroll = null;
    	double[] translation = null;
    	
    	RandomAccessFile output = null;
        FileChannel outputChannel = null;
        
        try {
        	output = new RandomAccessFile(file, "r");
            outputChannel = output.getChannel();
            outputChannel.position(outputChannel.size());
            final MappedByteBuffer inputBuffer = outputChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            
            final byte[] magicNum = new byte[MAGIC_NUMBER_LITTLE.length];
            inputBuffer.get(magicNum);
            
            //check that it is the correct version
            final String magicString = new String(magicNum);
            if(magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_1)) || magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_2)) || magicString.equals(new String(MAGIC_NUMBER_LITTLE_1_3))) {
            	littleEndian = true;
            } else if(magicString.equals(new String(MAGIC_NUMBER_BIG_1_1)) || magicString.equals(new String(MAGIC_NUMBER_BIG_1_2)) || magicString.equals(new String(MAGIC_NUMBER_BIG_1_3))) {
            	littleEndian = false;
            } else {
            	Mango.showErrorDialogStatic(ERROR_MESSAGE_FORMAT_NOT_RECOGNIZED, ERROR_TITLE_FILE);
            	throw new Exception(TEXT_FORMAT_NOT_RECOGNIZED);
            }
            
            if(littleEndian) inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
            else             inputBuffer.order(ByteOrder.BIG_ENDIAN);
           	inputBuffer.position(MAGIC_NUMBER_LITTLE.length);
	           
            final int numSurfaces = checkedCount(inputBuffer, inputBuffer.getInt(), NAME_BUFFER_SIZE);
            data = new Surface[numSurfaces];
	
            //read in the view transform information
            rotation = new double[16];
            zoom = new double[16];
            zoomScroll = new double[16];
            translation = new double[16];
            
            // Four 16-float matrices follow the surface count, widened to doubles in this fixed
            // order and taking 256 bytes together.
            for(int ctr=0; ctr<rotation.length; ctr++) {rotation[ctr] = inputBuffer.getFloat();}
            for(int ctr=0; ctr<zoom.length; ctr++) {zoom[ctr] = inputBuffer.getFloat();}
            for(int ctr=0; ctr<zoomScroll.length; ctr++) {zoomScroll[ctr] = inputBuffer.getFloat();}
            for(int ctr=0; ctr<translation.length; ctr++) {translation[ctr] = inputBuffer.getFloat();}
            
            double[] worldTransform = null;
            // Only 1.2 stores volume geometry. For 1.1 the world transform stays null, so non-base
            // surfaces receive a null transform.
            if(is12) { 
                final int xDim = inputBuffer.getInt();
                final int yDim = inputBuffer.getInt();
                final int zDim = inputBuffer.getInt();
                final double xSize = inputBuffer.getFloat();
                final double ySize = inputBuffer.getFloat();
                final double zSize = inputBuffer.getFloat();
                
                final double originX = inputBuffer.getFloat();
                final double originY = inputBuffer.getFloat();
                final double originZ = inputBuffer.getFloat();
                
                worldTransform = makeWorldTransform(controller, xDim, yDim, zDim, xSize, ySize, zSize, originX, originY, originZ);
            }
    		                                        
            //read in the surfaces
            for(int ctr=0; ctr<numSurfaces; ctr++) {
            	byte[] nameBytes = new byte[NAME_BUFFER_SIZE];
            	inputBuffer.get(nameBytes);
            	String name = new String(nameBytes);
            	
            	name = name.trim();
            	
            	final float[] color = new float[3];
            	color[0] = inputBuffer.getFloat();
            	color[1] = inputBuffer.getFloat();
            	color[2] = inputBuffer.getFloat();
            	
            	// Versions 1.1 and 1.2 store geometry as one block per surface, like 1.0, with
            	// point and normal counts given in triples.
            	final int numPoints = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
            	
            	final int numPointValues = numPoints*3;
            	
            	
            	ByteBuffer pointsBufferByte = null;
            	FloatBuffer pointsBuffer = null;
            	
            	if(headerOnly) {
            		inputBuffer.position(inputBuffer.position()+numPointValues*4);
            	} else {
	        		pointsBufferByte = ByteBuffer.allocateDirect(numPointValues * 4);
			        pointsBufferByte.order(ByteOrder.nativeOrder());
			        pointsBuffer = pointsBufferByte.asFloatBuffer();
			                        		
	        		final int num = numPointValues/3;
	        		for(int ctrP=0; ctrP<num; ctrP++) {
	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
	        			pointsBuffer.put(inputBuffer.getFloat());
	        			pointsBuffer.put(inputBuffer.getFloat()*-1f);
	        		}
            	}
            	
            	final int numNormals = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
            	final int numNormalValues = numNormals*3;
            	
            	
            	ByteBuffer normalsBufferByte = null;
            	FloatBuffer normalsBuffer = null;
            	
            	if(headerOnly) {
            		inputBuffer.position(inputBuffer.position()+numNormalValues*4);
            	} else {
	        	
	        		normalsBufferByte = ByteBuffer.allocateDirect(numNormalValues * 4);
			        normalsBufferByte.order(ByteOrder.nativeOrder());
			        normalsBuffer = normalsBufferByte.asFloatBuffer();
			        	
	        		final int num = numNormalValues/3;
	        		for(int ctrN=0; ctrN<num; ctrN++) {
	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
	        			normalsBuffer.put(inputBuffer.getFloat());
	        			normalsBuffer.put(inputBuffer.getFloat()*-1f);
	        		}
            	}
            	
            	final int stripCountNum = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
            	
            	IntBuffer indicesBuffer = null;
            	
            	if(headerOnly) {
            		inputBuffer.position(inputBuffer.position()+stripCountNum*4);
            	} else {
	            	// Indices again come as strip lengths and are converted to an index buffer. No
	            	// strips means a null index buffer.
	            	if(stripCountNum > 0){
	            		final int[] strips = new int[stripCountNum];
	            		
	            		for(int ctrI=0; ctrI<strips.length; ctrI++) {
	            			strips[ctrI] = inputBuffer.getInt();
	            		}
	            		
	            		indicesBuffer = SurfaceUtils.convertStripCountsToIndices(strips);
	            	}
            	}
            	
            	if(headerOnly) {
        			data[ctr] = new SurfaceData(name, "", null);
        			((SurfaceData)data[ctr]).setNumPoints(numPoints);
        		} else {
        			data[ctr] = new CompositeSurface(pointsBuffer, normalsBuffer, indicesBuffer, name, color);
        			
        			// The rule is the same as in 1.3: the first surface of a base load keeps its
        			// own space, and the others get the world transform, which may be null here.
        			if(!baseSurface || ctr!=0) {
        				((CompositeSurface)data[ctr]).setWorldTransform(worldTransform);
        			}
        		}
            		            	
            	//read in the surface overlay if it exists
            	boolean hasOverlays = true;            
            	while(!headerOnly && hasOverlays==true) {
            		if(inputBuffer.position()<inputBuffer.capacity()) {
	            		final byte[] overlayMagicNumber = new byte[SURFACE_OVERLAY_MAGIC_NUMBER.length];
	            		inputBuffer.get(overlayMagicNumber);
	            		
	            		for(int ctrM=0; ctrM<SURFACE_OVERLAY_MAGIC_NUMBER.length; ctrM++) {
	            			if(overlayMagicNumber[ctrM]==SURFACE_OVERLAY_MAGIC_NUMBER[ctrM]) {
	            				continue;
	            			}	            			
	            			
	            			inputBuffer.position(inputBuffer.position()-SURFACE_OVERLAY_MAGIC_NUMBER.length);
	            			hasOverlays = false;
	            			break;
	            		}
            		} else {
            			hasOverlays = false;
            		}
            		            		
            		if(hasOverlays) {
	            		final byte[] overlayNameBytes = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(overlayNameBytes);
	            		
	            		final byte[] tempByte = new byte[NAME_BUFFER_SIZE];
	            		inputBuffer.get(tempByte);
	            		final String overlayColorTableName = StringUtilities.convertToString(tempByte);
	            		final int alpha = inputBuffer.getInt();
	            		final float min = inputBuffer.getFloat();
	            		final float max = inputBuffer.getFloat();
	            		inputBuffer.getFloat();	            		
	            		final int numScalars = checkedCount(inputBuffer, inputBuffer.getInt(), 4);
	            		
	            		final ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numScalars * 4);
				        scalarsBufferByte.order(ByteOrder.nativeOrder());
				        final FloatBuffer scalarsBuffer = scalarsBufferByte.asFloatBuffer();
				        
				        for(int ctrN=0; ctrN<numScalars; ctrN++) {
				        	scalarsBuffer.put(inputBuffer.getFloat());
				        }
	            		
				        final SurfaceOverlay so = new SurfaceOverlay(scalarsBuffer, min, max, overlayColorTableName);
				        so.setAlpha(alpha);
				        
	            		final Vector<SurfaceOverlay> overlays = ((CompositeSurface)data[ctr]).getSurfaceOverlays();
	            		overlays.add(so);
            		}            		
            	}
            	
            	//only the first surface is read for the header
            	if(headerOnly) {
            		break;
            	}
            }

            //read in the shape information
	        boolean hasShapes = true;
	        boolean isOnSurface = false;
	        
	        // No threshold is stored in 1.1 or 1.2, so none is set after the shapes.
	        while(!headerOnly && hasShapes==true) { 
	        	if(inputBuffer.position()<inputBuffer.capacity()) {
	        		final byte[] shapeMagicNumber = new byte[SHAPE_MAGIC_NUMBER.length];
	        		inputBuffer.get(shapeMagicNumber);
	        		
	        		for(int ctrM=1; ctrM<SHAPE_MAGIC_NUMBER.length; ctrM++) {
	        			if(shapeMagicNumber[ctrM]==SHAPE_MAGIC_NUMBER[ctrM]) {
	        				continue;
	        			}
	        			
	        			hasShapes = false;
	        			break;
	        		}
	        		
	        		isOnSurface = shapeMagicNumber[0]==SHAPE_MAGIC_NUMBER_WITH_SURFACE_FLAG[0];
	        	} else {
	        		hasShapes = false;
	        	}
	        	
	        	if(hasShapes) {
	        		//read in shape name
	        		final byte[] shapeNameBytes = new byte[NAME_BUFFER_SIZE];
		    		inputBuffer.get(shapeNameBytes);
		    		
		    		//read in shape color
		    		final float[] colorS = new float[3];
		        	colorS[0] = inputBuffer.getFloat();
		        	colorS[1] = inputBuffer.getFloat();
		        	colorS[2] = inputBuffer.getFloat();
		        	
		        	//read in shape points
		        	final int numShapePoints = checkedCount(inputBuffer, inputBuffer.getInt(), 12);
		        	final Point3d[] shapePoints = new Point3d[numShapePoints];
		        	for(int ctrS=0; ctrS<numShapePoints; ctrS++) {
		        		final float xLoc = inputBuffer.getFloat() * -1f;
		        		final float yLoc = inputBuffer.getFloat();
		        		final float zLoc = inputBuffer.getFloat() * -1f;
		        		
		        		shapePoints[ctrS] = new Point3d(xLoc, yLoc, zLoc);
		        	}

		        	//store read in shape information
		        	final ShapeData sd = new ShapeData(shapePoints, colorS);
		        	sd.setOnSurface(isOnSurface);
		        	// The shape's name field is decoded through StringUtilities and used as the
		        	// name of its surface.
		        	sd.setSurfaceName(StringUtilities.convertToString(shapeNameBytes));
		        	shapes.add(sd);
	        	}
	        }	        
	        
	        
        } catch(Exception ex) {
        	AppLogger.error(ex);
        	Mango.showErrorDialogStatic(ERROR_MESSAGE_IMPORT, ERROR_TITLE_FILE);
        } finally {
           	try {
                output.close();
            } catch(Exception ex) {
            	AppLogger.error(ex);
            } 
           	
           	try {
                outputChannel.close();
            } catch(Exception ex) {
            	AppLogger.error(ex);
            }  
        }
        
        return data;
	}

	@Override
	public String getOptions() {
		// This format keeps no string-encoded options. The panel state is read directly by
		// writeSurfaceFile.
		return null;
	}

	@Override
	public void setOptions(String options) {
		// Options passed as a string are ignored.
		return;
	}
}
