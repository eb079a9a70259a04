/*
 * Loads a brain-atlas definition from an XML descriptor and maps spatial coordinates to text
 * labels read from its label image. Both constructors call parseHeader at once, which reads the
 * header element: the name, whether the atlas is probabilistic, which existing summary image has
 * the most voxels, an optional display mask and an optional 4x4 transform. loadAtlas must run
 * before getLabel, because it opens the image volume, parses the label strings from the data
 * element, and sizes the shared output array from the display mask. getLabel transforms a point,
 * takes the nearest voxel value as an index into the parsed labels, and copies the masked tokens
 * into that shared array.
 */
package edu.garsalio.ric.mango.plugin.atlases.atlasfsl;

import Jama.Matrix;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AtlasFSL implements Atlas {
    /**
     * Reusable 1x4 row vector for the coordinate transform; its fourth entry starts at 1.0 so the
     * translation terms apply. It is created only together with transform.
     */
    private Matrix tempCoord;
    /**
     * Built from exactly 16 numbers in the header; null when the header has no transform or gives
     * any other count, in which case getLabel uses coordinates unchanged.
     */
    private Matrix transform;
    private String name;
    /**
     * Shared result array that every getLabel call overwrites and returns, so callers see it
     * change on the next lookup; its length is the number of true entries in displayStrings.
     */
    private String[] currentLabel;
    private URI xmlPath;
    private URI imagePath;
    /**
     * One token array per label element, in document order; a list position is the voxel value, or
     * the voxel value minus one for probabilistic atlases.
     */
    private Vector<String[]> labels;
    private Volume volume;
    /**
     * When true, voxel value 0 means no label and value n selects labels entry n-1.
     */
    private boolean isProbabalistic;
    /**
     * Mask over token positions within a label, saying which are returned; set from the header's
     * display string, otherwise defaulted in loadAtlas.
     */
    private boolean[] displayStrings;
    /**
     * Largest token count seen in any parsed label; gives the length of the default mask.
     */
    private int maxLabels;
    
    public final static String MIN_MANGO_VERSION = "2.5";
    public final static String PLUGIN_RESOURCE_URL = "http://atlas-plugin.example/guide/atlas.html";
    public final static String VERSION = "1.0";
    
    /**
     * Both spellings are accepted; the header type is trimmed and lowercased before it is compared
     * with these.
     */
    public final static List<String> PROBABILISTIC = 
        CollectionUtilities.immutable(new String[] {"probabalistic", "probabilistic"});
    
    /**
     * An atlas whose resolved name equals the first entry is renamed to the second at the end of
     * parseHeader.
     */
    public final static List<String> TALAIRACH_NAME_OVERWRITE = 
        CollectionUtilities.immutable(new String[] {"Talairach Daemon Labels", "MNI (Talairach Daemon Labels)"});
    
    /**
     * Creates one atlas per entry whose name ends in ".xml" (case-sensitive); a missing or
     * non-directory path yields an empty vector. The first malformed descriptor throws and ends
     * the whole scan. Each atlas has only its header parsed and still needs loadAtlas.
     */
    public static Vector<Atlas> loadAtlasDirectory(File atlasDir) throws AtlasFormatException {
        Vector<Atlas> atlases = new Vector<>();
        
        if (atlasDir.exists() && atlasDir.isDirectory()) {
            File[] files = atlasDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.endsWith(".xml")) {
                        atlases.add(new AtlasFSL(file.toURI()));
                    }
                }
            }
        }
        
        return atlases;
    }
    
    /**
     * The folder must hold exactly one file with an ".xml" extension, compared case-insensitively,
     * so "atlas.XML" counts and a second such file throws even if the first one is valid.
     */
    public AtlasFSL(File atlasDir) throws AtlasFormatException {
        if (!atlasDir.isDirectory()) {
            throw new AtlasFormatException("AtlasFSL: Atlas path should be a folder, not a file!");
        }
        
        File[] allFiles = atlasDir.listFiles();
        
        if (allFiles != null) {
            for (File allFile : allFiles) {
                String fileStr = allFile.toString();
                // The extension is taken after the last dot of the whole path, so a file
                // "/data/v1.2/README" gives ".2/readme" and is ignored.
                int dotIndex = fileStr.lastIndexOf('.');
                if (dotIndex != -1) {
                    String ext = fileStr.substring(dotIndex).toLowerCase();
                    if (ext.equals(".xml")) {
                        if (xmlPath != null) {
                            throw new AtlasFormatException("AtlasFSL: Atlas folder can contain only one XML file!");
                        } else {
                            xmlPath = allFile.toURI();
                        }
                    }
                }
            }
        }
        
        if (xmlPath == null) {
            throw new AtlasFormatException("AtlasFSL: Atlas folder must contain an XML file!");
        }
        
        parseHeader();
    }
    
    /**
     * Reads only the header now; the image and labels are read later by loadAtlas.
     */
    public AtlasFSL(URI xmlPath) throws AtlasFormatException {
        this.xmlPath = xmlPath;
        parseHeader();
    }
    
    /**
     * Drops the volume and label list; getLabel cannot be used again until loadAtlas runs.
     */
    public void clear() {
        volume.clear(true);
        volume = null;
        labels.clear();
        labels = null;
    }
    
    @Override
    public String[] getLabel(double xPosVal, double yPosVal, double zPosVal) {
        double xPos = xPosVal;
        double yPos = yPosVal;
        double zPos = zPosVal;
        
        //transform coordinates into atlas space
        if (transform != null) {
            tempCoord.set(0, 0, xPos);
            tempCoord.set(0, 1, yPos);
            tempCoord.set(0, 2, zPos);
            tempCoord = tempCoord.times(transform);
            
            xPos = tempCoord.get(0, 0);
            yPos = tempCoord.get(0, 1);
            zPos = tempCoord.get(0, 2);
        }
        
        // The nearest-neighbour voxel value, truncated to int, is the label index.
        int index = (int) volume.getVoxelValueAtCoordinateNN(xPos, yPos, zPos);
        
        // For a probabilistic atlas a background value of 0 becomes -1, fails the range check
        // below, and gives an all-empty result.
        if (isProbabalistic)
            index--;
        
        String[] labelsAtIndex = null;
        int displayIndex = 0;
        // A negative index or one past the label count copies nothing, so the loop below blanks
        // every slot.
        if (index >= 0 && index < labels.size()) {
            labelsAtIndex = labels.get(index);
            for (int ctr = 0; ctr < labelsAtIndex.length; ctr++) {
                // Token ctr is copied only if the mask shows it and the output still has room;
                // e.g. mask [T,T,T,F,T] with a five-token label returns tokens 0, 1, 2 and 4.
                if (ctr < displayStrings.length && displayStrings[ctr] && displayIndex < currentLabel.length) {
                    // A "*" token is returned as an empty string; the replacement is written into
                    // the stored label array itself.
                    if (labelsAtIndex[ctr].equals("*"))
                        labelsAtIndex[ctr] = "";
                    currentLabel[displayIndex++] = labelsAtIndex[ctr];
                }
            }
        }
        
        // Blanks the slots left over, so a short or missing label keeps no text from the previous
        // lookup.
        for (int ctr = displayIndex; ctr < currentLabel.length; ctr++) {
            currentLabel[ctr] = "";
        }
        
        return currentLabel;
    }
    
    @Override
    public int getMaxReturnedLabels() {
        return currentLabel.length;
    }
    
    @Override
    public String getMinimumVersionSupported() {
        return MIN_MANGO_VERSION;
    }
    
    @Override
    public String getPluginName() {
        return name;
    }
    
    @Override
    public URL getPluginURL() {
        try {
            return new URL(PLUGIN_RESOURCE_URL);
        }
        catch (MalformedURLException ex) {
            AppLogger.warn(ex);
            return null;
        }
    }
    
    @Override
    public String getVersion() {
        return VERSION;
    }
    
    @Override
    public boolean hasNewerVersion() {
        return false;
    }
    
    @Override
    public void loadAtlas(File tempDir) {
        try {
            volume = new Volume(imagePath);
            labels = new Vector<>();
            parseData();
            
            // With no display element, the default shows positions 0, 1, 2 and the last one:
            // maxLabels 5 gives [T,T,T,F,T] (four shown), and maxLabels 2 gives [T,T].
            if (displayStrings == null) {
                displayStrings = new boolean[maxLabels];
                for (int ctr = 0; ctr < maxLabels; ctr++) {
                    displayStrings[ctr] = (ctr >= 0 && ctr <= 2) || ctr == maxLabels - 1;
                }
            }
            
            int numDisplay = 0;
            for (boolean displayString : displayStrings) {
                if (displayString)
                    numDisplay++;
            }
            
            currentLabel = new String[numDisplay];
        }
        catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
        catch (VolumeIOException ex) {
            AppLogger.error(ex);
        }
        catch (AtlasFormatException ex) {
            AppLogger.error(ex);
        }
    }
    
    /**
     * Parses the descriptor a second time and appends one token array per label element under each
     * data element, in document order, so a list position matches a voxel value. Each label's text
     * comes from its first child node.
     */
    private void parseData() throws AtlasFormatException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
            //do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xmlPath.toString());
            doc.getDocumentElement().normalize();
            
            NodeList headerList = doc.getElementsByTagName("data");
            for (int ctr = 0; ctr < headerList.getLength(); ctr++) {
                
                Node node = headerList.item(ctr);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element) node;
                    NodeList labelList = fstElmnt.getElementsByTagName("label");
                    for (int ctrL = 0; ctrL < labelList.getLength(); ctrL++) {
                        Element labelElem = (Element) labelList.item(ctrL);
                        NodeList labelNodeList = labelElem.getChildNodes();
                        String labelStr = labelNodeList.item(0).getNodeValue();
                        
                        labels.add(parseLabel(labelStr));
                    }
                }
            }
        } catch (DOMException | ParserConfigurationException | SAXException | IOException ex) {
            //if parsing fails...
            AppLogger.error(ex);
            // Every parser, DOM or I/O failure is logged here and rethrown wrapped, and loadAtlas
            // logs it once more.
            throw new AtlasFormatException(ex);
        }
    }
    
    /**
     * Splits on "." and marks a position shown only when its trimmed token is "*"; e.g. "*.*.-.*"
     * gives [T,T,F,T]. StringTokenizer drops empty tokens, so "*..*" gives two positions, not
     * three. A string with no tokens leaves the mask null, and loadAtlas then uses its default.
     */
    private void parseDisplayStrings(String str) {
        StringTokenizer st = new StringTokenizer(str, ".");
        int numTokens = st.countTokens();
        
        if (numTokens > 0) {
            displayStrings = new boolean[numTokens];
            
            int index = 0;
            while (st.hasMoreTokens()) {
                displayStrings[index++] = "*".equals(st.nextToken().trim());
            }
        }
    }
    
    /**
     * Each header element sets the name, type, image path, mask and transform; a later header
     * element overwrites the fields an earlier one set, apart from the name, which is kept once
     * found.
     */
    private void parseHeader() throws AtlasFormatException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
            //do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xmlPath.toString());
            doc.getDocumentElement().normalize();
            
            NodeList headerList = doc.getElementsByTagName("header");
            for (int ctr = 0; ctr < headerList.getLength(); ctr++) {
                
                Node node = headerList.item(ctr);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element fstElmnt = (Element) node;
                    NodeList nameList = fstElmnt.getElementsByTagName("shortname");
                    
                    //name
                    if (nameList.getLength() > 0) {
                        Element nameElem = (Element) nameList.item(0);
                        NodeList nameNodeList = nameElem.getChildNodes();
                        name = nameNodeList.item(0).getNodeValue();
                    }
                    
                    // The name falls back from shortname to name to the descriptor's file name cut
                    // at its first dot, e.g. "atlas.sub.xml" gives "atlas".
                    if (name == null) {
                        nameList = fstElmnt.getElementsByTagName("name");
                        if (nameList.getLength() > 0) {
                            Element nameElem = (Element) nameList.item(0);
                            NodeList nameNodeList = nameElem.getChildNodes();
                            name = nameNodeList.item(0).getNodeValue();
                        }
                    }
                    
                    if (name == null) {
                        String xmlName = FileUtilities.getName(xmlPath);
                        if (xmlName.indexOf('.') != -1)
                            xmlName = xmlName.substring(0, xmlName.indexOf('.'));
                        name = xmlName;
                    }
                    
                    //type (if probabalistic)
                    NodeList typeList = fstElmnt.getElementsByTagName("type");
                    Element typeElem = (Element) typeList.item(0);
                    NodeList typeNodeList = typeElem.getChildNodes();
                    // A type element with text is required; its value decides the voxel-to-index
                    // offset used in getLabel.
                    String type = typeNodeList.item(0).getNodeValue().trim().toLowerCase();
                    
                    isProbabalistic = type.equals(PROBABILISTIC.get(0)) || type.equals(PROBABILISTIC.get(1));
                    
                    //images list
                    NodeList imagesList = fstElmnt.getElementsByTagName("images");
                    Header highestResHeader = null;
                    URI highestResPath = null;
                    for (int ctrI = 0; ctrI < imagesList.getLength(); ctrI++) {
                        Node imagesNode = imagesList.item(ctrI);
                        if (imagesNode.getNodeType() == Node.ELEMENT_NODE) {
                            NodeList summaryList = ((Element) imagesNode).getElementsByTagName("summaryimagefile");
                            
                            Element summaryElem = (Element) summaryList.item(0);
                            NodeList summaryNodeList = summaryElem.getChildNodes();
                            String relativeImagePath = summaryNodeList.item(0).getNodeValue().trim();
                            
                            URI currentPath = null;
                            // Candidate path: the descriptor's parent, then the summaryimagefile
                            // text, then ".nii.gz"; e.g. a descriptor in /atlases with text
                            // "X/x-maxprob" gives /atlases/X/x-maxprob.nii.gz.
                            String imagePathStr = FileUtilities.getParent(xmlPath) + "/" + relativeImagePath + ".nii.gz";
                            
                            //if local use File, if remote use URI constructor on the encoded path
                            if (FileUtilities.uriIsFile(xmlPath)) {
                                currentPath = new File(imagePathStr).toURI();
                            }
                            else {
                                // Remote paths are encoded before the URI is built, because new
                                // URI would throw URISyntaxException on characters such as spaces;
                                // if encoding returns null the raw string is used.
                                StringBuffer buf = URLUtilities.encodePath(null, imagePathStr);
                                if (buf != null)
                                    imagePathStr = buf.toString();
                                currentPath = new URI(imagePathStr);
                            }
                            
                            //check if exists
                            if (FileUtilities.exists(currentPath)) {
                                Header currentHeader = new Header(currentPath);
                                
                                if (highestResHeader != null) {
                                    int highestNumVoxels = highestResHeader.getImageDimensions().getNumVoxelsVolume();
                                    int currentNumVoxels = currentHeader.getImageDimensions().getNumVoxelsVolume();
                                    
                                    //check if current header has higher number of vox
                                    if (currentNumVoxels > highestNumVoxels) {
                                        highestResHeader = currentHeader;
                                        highestResPath = currentPath;
                                    }
                                }
                                else {
                                    highestResHeader = currentHeader;
                                    highestResPath = currentPath;
                                }
                            }
                        }
                    }
                    
                    //if everything goes well, highestResPath will be pointing towards summary image
                    //if else fails, throw new atlasformat exception
                    if (highestResPath == null) {
                        throw new AtlasFormatException("AtlasFSL.parseXMLHeader(): Cannot find summary image file!");
                    }
                    else {
                        imagePath = highestResPath;
                    }
                    
                    //display
                    NodeList displayList = fstElmnt.getElementsByTagName("display");
                    // The display element is optional; without it displayStrings stays as it was,
                    // null on a fresh atlas.
                    if (displayList.getLength() > 0) {
                        Element displayElem = (Element) displayList.item(0);
                        NodeList displayNodeList = displayElem.getChildNodes();
                        String displayStr = displayNodeList.item(0).getNodeValue();
                        
                        parseDisplayStrings(displayStr);
                    }
                    
                    //transform
                    NodeList xtransList = fstElmnt.getElementsByTagName("transform");
                    // The transform element is optional; parseTransform ignores a value that does
                    // not hold 16 tokens.
                    if (xtransList.getLength() > 0) {
                        Element xtransElem = (Element) xtransList.item(0);
                        NodeList xtransNodeList = xtransElem.getChildNodes();
                        String transformStr = xtransNodeList.item(0).getNodeValue();
                        
                        parseTransform(transformStr);
                    }
                }
                
                // This runs after every node in the header list, including nodes that are not
                // elements.
                if (name != null && name.equals(TALAIRACH_NAME_OVERWRITE.get(0)))
                    name = TALAIRACH_NAME_OVERWRITE.get(1);
            }
        } catch (ParserConfigurationException | SAXException | IOException | URISyntaxException | InvalidHeaderException ex) {
            //if parsing fails...
            AppLogger.error(ex);
            throw new AtlasFormatException(ex);
        }
    }
    
    /**
     * Splits on any of ".,/:" and trims each token, so "Frontal Pole, Left" gives ["Frontal Pole",
     * "Left"]; runs of delimiters count as one. A string with no tokens returns null.
     */
    private String[] parseLabel(String str) {
        StringTokenizer st = new StringTokenizer(str, ".,/:");
        int numTokens = st.countTokens();
        
        String[] currentLabels = null;
        if (numTokens > 0) {
            currentLabels = new String[numTokens];
            int index = 0;
            while (st.hasMoreTokens()) {
                String aLabel = st.nextToken().trim();
                currentLabels[index++] = aLabel;
            }
        }
        
        // The running maximum over all labels later sizes the default display mask.
        if (numTokens > maxLabels)
            maxLabels = numTokens;
        
        return currentLabels;
    }
    
    /**
     * Expects 16 whitespace-separated numbers and otherwise leaves transform as it was. A token
     * that is not a number throws NumberFormatException, which is unchecked and escapes the catch
     * in parseHeader.
     */
    private void parseTransform(String str) {
        StringTokenizer st = new StringTokenizer(str);
        int numTokens = st.countTokens();
        
        if (numTokens == 16) {
            double[] xform = new double[16];
            int index = 0;
            
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                xform[index++] = Double.parseDouble(token);
            }
            
            // Jama fills this matrix column by column, and getLabel multiplies a row vector by it.
            // Together these apply the 16 values, read in row-major order, as a matrix times the
            // column [x y z 1], so the translation sits at positions 3, 7 and 11.
            transform = new Matrix(xform, 4);
            
            //initialize temporary matrix for coordinate transform
            tempCoord = new Matrix(1, 4);
            // The homogeneous 1 is set once; later calls to getLabel write only entries 0 to 2.
            tempCoord.set(0, 3, 1.0);
        }
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public URI getXmlPath() {
        return xmlPath;
    }
}
