/*
 * Converts region-of-interest metadata between an XML string with a MangoROI root and the managers
 * that a MetadataUser exposes: points of interest, lines of interest in three slice directions,
 * and names of labelled regions. readMetadata parses the string and pushes each item into the
 * matching manager, or only counts the items when no user is given. writeMetadata walks the same
 * managers in the opposite direction, builds a DOM tree and serializes it to a single-line string.
 * addLines is a helper for writeMetadata that emits one manager's lines. The attribute names
 * written by one side are exactly the ones the other side reads, so a written string can be read
 * back.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.manager.POIManager;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility functions for metadata.
 */
public final class  Metadata
{
    /** Attribute identifier for a name. */
    public static final String ATTRIBUTE_NAME = "name";
    
    /** Attribute identifier for a color. */
    public static final String ATTRIBUTE_COLOR = "color";
    
    /** Name of the DTD file. */
    public static final String DTD_FILE_NAME = "mangoroi.dtd";
    
    /** Path to the DTD file. */
    public static final String DTD_FILE_PATH = "http://dtd.example/mango/"+DTD_FILE_NAME;
    
     /** Root tag identifier. */
    public static final String ROOT_TAG = "MangoROI";
    

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Metadata()
    {
    	//Empty constructor
    }
    
    /**
     * Read a metadata string.
     * @param user Information holder about metadata.
     * @param singleColor True to apply the name of a single ROI to the current ROI.
     * @param data The metadata string.
     * @return The counts from reading the data.
     * @throws SAXException If a parsing error occurs.
     * @throws IOException If trouble accessing the stored data file.
     */
    public static int[] readMetadata(MetadataUser user, boolean singleColor, String data)
    throws ParserConfigurationException, SAXException, IOException
    {
        // Index 0 counts points, index 1 counts lines and index 2 counts regions; the array stays
        // all zeros when the data is blank or has no root tag.
        int[] counts = new int[3];
        
        // isBlank treats null, empty and whitespace-only strings alike, so any of them returns the
        // zero counts without parsing.
        if(! StringUtils.isBlank(data) )
        {
            // A plain substring test, not a parse: data that mentions the root tag anywhere is
            // handed to the parser, and malformed XML then surfaces as a SAXException.
            if(data.indexOf(Metadata.ROOT_TAG) != -1)
            {
                //Then valid data
                
                //Now read the data in, because valid
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // These four settings turn on secure processing and turn off external general
                // entities, external parameter entities and XInclude before the builder is
                // created, because the builder takes its features from the factory at creation
                // time.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setXIncludeAware(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                
                //Resolve any external entity to the bundled DTD
                builder.setEntityResolver(new EntityResolver()
                {
                    // Ignores both identifiers and answers every entity request with the DTD
                    // bundled next to this class, so a DOCTYPE naming the DTD is resolved from the
                    // classpath rather than fetched.
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException
                    {
                        //Get the DTD
                        InputStream in = Metadata.class.getResourceAsStream(Metadata.DTD_FILE_NAME);
                        // getResourceAsStream on a relative name looks in this class's own
                        // package; if the resource is missing the stream is null and the parse
                        // fails.
                        BufferedReader input = new BufferedReader(new InputStreamReader(in));
                        
                        //Return a source
                        return new InputSource(input);
                    }
                });
                
                // Trimming removes leading whitespace, which the XML rules do not allow before an
                // XML declaration.
                InputSource is = new InputSource(new StringReader( data.trim() ) );
                Document doc = builder.parse(is);
                
                //ADD POINTS
                {
                    //Get pointListNode
                    NodeList pointsList = doc.getElementsByTagName("Points");
                    if(pointsList != null)
                    {
                        // Only a document with exactly one Points element is read; zero or several
                        // leave the point count at zero.
                        if(pointsList.getLength() == 1)
                        {
                            //Then what we want
                            Node pointListNode = pointsList.item(0);
                            if(pointListNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element points = (Element)pointListNode;
                                
                                //Get all POIs
                                NodeList poisList = points.getElementsByTagName("POI");
                                // getElementsByTagName matches descendants at any depth, not only
                                // direct children.
                                int numPois = poisList.getLength();
                                
                                //Iterate all pois
                                for(int ctr = 0; ctr < numPois; ctr++)
                                {
                                    Node poiNode = poisList.item(ctr);
                                    if(poiNode.getNodeType() == Node.ELEMENT_NODE)
                                    {
                                        //Get the values
                                        Element poiElem = (Element) poiNode;
                                        // getAttribute returns an empty string for a missing
                                        // attribute, and parseInt then throws
                                        // NumberFormatException; that exception leaves
                                        // readMetadata, and items already added to the managers
                                        // stay added.
                                        int x = Integer.parseInt(poiElem.getAttribute("x"));
                                        int y = Integer.parseInt(poiElem.getAttribute("y"));
                                        int z = Integer.parseInt(poiElem.getAttribute("z"));
                                        int color = Integer.parseInt(poiElem.getAttribute(ATTRIBUTE_COLOR));
                                        // An absent name attribute comes back as an empty string,
                                        // which is what the writer's omission of blank names reads
                                        // back as.
                                        String name = poiElem.getAttribute(ATTRIBUTE_NAME);
                                        
                                        //Create the POI
                                        POI poi = new POI(x, y, z, color);
                                        poi.setName(name);
                                        
                                        //Add it
                                        if (user != null)
                                        	user.getPOIManager().addPOI(poi, false, false);
                                        // Counted whether or not a user was given, so a null user
                                        // yields the counts without changing any manager.
                                        counts[0]++;
                                    }
                                }
                            }
                        }
                   }
                }
                
                //ADD LOI
                {
                    NodeList linesList = doc.getElementsByTagName("Lines");
                    if(linesList != null)
                    {
                        // As with points, lines are read only when exactly one Lines element
                        // exists.
                        if(linesList.getLength() == 1)
                        {
                            //Then what we want
                            Node linesListNode = linesList.item(0);
                            if(linesListNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element lines = (Element)linesListNode;
                                
                                //Get all LOIs
                                NodeList loisList = lines.getElementsByTagName("LOI");
                                int numPois = loisList.getLength();
                                
                                //Iterate all lois
                                for(int ctr = 0; ctr < numPois; ctr++)
                                {
                                    Node loiNode = loisList.item(ctr);
                                    if(loiNode.getNodeType() == Node.ELEMENT_NODE)
                                    {
                                        //Get the values
                                        Element loiElem = (Element) loiNode;
                                        int slice = Integer.parseInt(loiElem.getAttribute("slice"));
                                        int direction = Integer.parseInt(loiElem.getAttribute("direction"));
                                        int color = Integer.parseInt(loiElem.getAttribute(ATTRIBUTE_COLOR));
                                        String name = loiElem.getAttribute(ATTRIBUTE_NAME);
                                        // parseBoolean yields true only for the text true, in any
                                        // letter case; an absent attribute gives false.
                                        boolean closed = Boolean.parseBoolean(loiElem.getAttribute("closed"));
                                        // length sizes the point array, and each Point is stored
                                        // by its index attribute, so the order of Point elements
                                        // does not matter: length 3 with indices 2, 0, 1 still
                                        // fills slots 0, 1 and 2.
                                        int length = Integer.parseInt(loiElem.getAttribute("length"));
                                        
                                        //Create array of points
                                        Point[] points = new Point[length];
                                        
                                        //Get all points
                                        NodeList loiPointsList = loiElem.getElementsByTagName("Point");
                                        int numLOIPoints = loiPointsList.getLength();
                                        for(int ctrP = 0; ctrP < numLOIPoints; ctrP++)
                                        {
                                            //Get the current point and make sure right type
                                            Node pointNode = loiPointsList.item(ctrP);
                                            if(pointNode.getNodeType() == Node.ELEMENT_NODE)
                                            {
                                                Element pointElem = (Element)pointNode;
                                                
                                                int index = Integer.parseInt(pointElem.getAttribute("index"));
                                                int x = Integer.parseInt(pointElem.getAttribute("x"));
                                                int y = Integer.parseInt(pointElem.getAttribute("y"));
                                                
                                                //Add the point
                                                points[index] = new Point(x, y);
                                            }
                                        }
                                        
                                        //Now create the GeneralPath and get Path iterator
                                        GeneralPath path = new GeneralPath();
                                        // The path starts at point 0 and draws a straight segment
                                        // to each later point in index order.
                                        path.moveTo(points[0].x, points[0].y);
                                        for (int ctrP = 1; ctrP < points.length; ctrP++)
                                        {
                                            path.lineTo(points[ctrP].x, points[ctrP].y);
                                        }
                                        
                                        //Needs to possibly be closed
                                        if (closed)
                                            path.closePath();
                                        
                                        //Create the LOI
                                        if (user != null)
                                        {
                                        	// user must also implement LineListener and LineUser;
                                        	// otherwise these casts throw ClassCastException.
                                        	LOIShape loi = new LOIShape(path.getPathIterator(null), slice, color, (LineListener)user, (LineUser) user);
                                        	loi.setName(name);
                                        	
                                        	//Direction: 0 = axial, 1 = coronal, 2 = sagittal
                                        	if (direction == 0)
                                        		user.getLOIManagerAxial().addLOI(loi, false, false);
                                        	else if (direction == 1)
                                        		user.getLOIManagerCoronal().addLOI(loi, false, false);
                                        	else if (direction == 2)
                                        		user.getLOIManagerSagittal().addLOI(loi, false, false);
                                        }
                                        // Incremented for every parsed line element, including one
                                        // whose direction is not 0, 1 or 2 and so is handed to no
                                        // manager, and when user is null.
                                        counts[1]++;
                                    }
                                }
                            }
                        }
                   }
                }
                
                //ADD REGIONS
                {
                    //Get roiListNode
                    NodeList regionList = doc.getElementsByTagName("Regions");
                    if(regionList != null)
                    {
                        // Regions are likewise read only when exactly one Regions element exists.
                        if(regionList.getLength() == 1)
                        {
                            //Then what we want
                            Node regionListNode = regionList.item(0);
                            if(regionListNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element regions = (Element)regionListNode;
                                
                                //Get all ROIs
                                NodeList roisList = regions.getElementsByTagName("ROI");
                                int numROIs = roisList.getLength();
                                // Set to the number of ROI elements found, even in single-colour
                                // mode where at most the first one is used.
                                counts[2] = numROIs;
                                
                                //Are we just expecting one ROI?
                                if (singleColor && numROIs == 1)
                                {
		                            //Then what we want
		                            Node roiNode = roisList.item(0);
		                            // Single-colour mode applies only when the data holds exactly
		                            // one ROI; with any other count the loop below runs and uses
		                            // each stored colour instead.
		                            if(roiNode.getNodeType() == Node.ELEMENT_NODE  && user != null)
		                            {
		                                //Get the values
		                                Element roiElem = (Element) roiNode;
		                                String name = roiElem.getAttribute(ATTRIBUTE_NAME);
		                                // The stored colour is ignored here: the name goes to
		                                // whichever ROI index the manager currently has selected.
		                                int color = user.getROIManager().getCurrentROI();
		                                
		                                user.getROIManager().setLabel(color, name, false);
		                            }
                                }
                                else
	                            {
	                                //Iterate all rois
	                                for(int ctr = 0; ctr < numROIs; ctr++)
	                                {
	                                    Node roiNode = roisList.item(ctr);
	                                    if(roiNode.getNodeType() == Node.ELEMENT_NODE)
	                                    {
	                                        //Get the values
	                                        Element roiElem = (Element) roiNode;
	                                        // The colour attribute is the ROI index that
	                                        // writeMetadata wrote, so the name is restored to the
	                                        // same label index.
	                                        int color = Integer.parseInt(roiElem.getAttribute(ATTRIBUTE_COLOR));
	                                        String name = roiElem.getAttribute(ATTRIBUTE_NAME);
	                                        
	                                        if (user != null)
	                                        	user.getROIManager().setLabel(color, name, false);
	                                    }
	                                }
	                            }
                            }
                        }   
                    }
                }
            }
        }
        
        // Callers get the counts even when nothing was added, for example with a null user.
        return counts;
    }
    
    /**
     * Write the metadata information.
     * @param selectedROI The only ROI to write, or -1 to write all used ROIs.
     * @return The metadata string
     */
    public static String writeMetadata(MetadataUser user, int selectedROI)
    throws ParserConfigurationException, TransformerException
    {
        //Now create a DOM document
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        
        //Root element
        Element rootElement = doc.createElement(Metadata.ROOT_TAG);
        doc.appendChild(rootElement);
        // Unlike readMetadata, this method calls user directly, so user must not be null.
        rootElement.setAttribute("version", user.getMangoVersion());
        
        //Points
        POIManager poiManager = user.getPOIManager();
        // Each section is skipped when its manager is null, so the output can lack Points, Lines
        // or Regions.
        if (poiManager != null)
        {
	        POI[] pois = poiManager.getAllPOIs();
	        // A null array writes no Points element, while an empty array writes an empty one.
	        if(pois != null)
	        {
	            Element points = doc.createElement("Points");
	            rootElement.appendChild(points);
	            
	            for(POI poi : pois)
	            {
	                //Create the element
	                Element poiElem = doc.createElement("POI");
	                
	                poiElem.setAttribute("x", String.valueOf(poi.getX()) );
	                poiElem.setAttribute("y", String.valueOf(poi.getY()) );
	                poiElem.setAttribute("z", String.valueOf(poi.getZ()) );
	                poiElem.setAttribute(ATTRIBUTE_COLOR, String.valueOf(poi.getColor()) );
	                
	                String name = poi.getName();
	                // Blank names are left out rather than written as empty attributes.
	                if( StringUtils.isNotBlank(name) )
	                    poiElem.setAttribute(ATTRIBUTE_NAME, String.valueOf(poi.getName()) );
	                
	                points.appendChild(poiElem);
	            }
	        }
        }
        
        //LINES
        LOIManager loiManagerAxial = user.getLOIManagerAxial();
        LOIManager loiManagerCoronal = user.getLOIManagerCoronal();
        LOIManager loiManagerSagittal = user.getLOIManagerSagittal();
        // Lines are written only when all three direction managers exist.
        if (loiManagerAxial != null && loiManagerCoronal != null && loiManagerSagittal != null)
        {
	        // The Lines element is added only when at least one direction has shapes, so an empty
	        // Lines element is never written.
	        boolean axialHasLines = loiManagerAxial.hasShapes();
	        boolean coronalHasLines = loiManagerCoronal.hasShapes();
	        boolean sagittalHasLines = loiManagerSagittal.hasShapes();
	        
	        //Are there any lines present?
	        if (axialHasLines || coronalHasLines || sagittalHasLines )
	        {
	            //Create attachment point for all lines
	            Element lines = doc.createElement("Lines");
	            rootElement.appendChild(lines);
	            
	            // Directions are written in axial, coronal, sagittal order; each line carries its
	            // own direction attribute, so the reader does not rely on this order.
	            if (axialHasLines)
	                addLines(loiManagerAxial, doc, lines);
	            if (coronalHasLines)
	                addLines(loiManagerCoronal, doc, lines);
	            if (sagittalHasLines)
	                addLines(loiManagerSagittal, doc, lines);
	        }
        }
        
        //Regions: color and name of each used region
        ROIManager roiManager = user.getROIManager();
        if (roiManager != null)
        {
	        // When a ROI manager exists the Regions element is always written, even if no index is
	        // used or none matches selectedROI.
	        Element regions = doc.createElement("Regions");
	        rootElement.appendChild(regions);
	        Vector<Integer> usedROIs = roiManager.getUsedIndices();
	        
	        for(Integer index : usedROIs)
	        {
	        	//If just writing a specific ROI
	        	if (selectedROI == -1 || selectedROI == index)
	        	{
		            //Create the element
		            Element roi = doc.createElement("ROI");
		            // The ROI index is stored under the colour attribute, which readMetadata
		            // passes back to setLabel.
		            roi.setAttribute(ATTRIBUTE_COLOR, String.valueOf(index) );
		            
		            String label = roiManager.getLabel(index, null);
		            if( StringUtils.isNotBlank(label) )
		            	roi.setAttribute(ATTRIBUTE_NAME, label);
		            
		            regions.appendChild(roi);
	        	}
	        }
        }
        
        //Convert the document to a string
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        
        // This property makes the serializer emit a DOCTYPE naming the DTD, which the reader's
        // entity resolver then maps to the bundled copy.
        transformer.setOutputProperty("doctype-system", "http://dtd.example/mango/mangoroi.dtd");
        
        //Pull the string in
        StringWriter writer = new StringWriter();
        // The default transformer copies the tree unchanged into the StringWriter.
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        
        // Every carriage return and line feed in the serialized text is removed, so the result is
        // one line.
        return writer.getBuffer().toString().replaceAll("\n|\r", "");
    }
    
    /**
     * Helper function to just add a list of lines to the root element
     * @param manager The set of lines to add.
     * @param doc The document to add the lines to
     * @param lines The root LOI element
     */
    private static void addLines(LOIManager manager, Document doc, Element lines)
    {
        // Each non-null row of this array starts a chain of shapes linked through getNext; only
        // the first element of a row is used as the chain's head.
        LOIShape[][] lois = manager.getAll();
        for (LOIShape[] row : lois)
        {
            if (row != null)
            {
                // The loop runs until getNext returns null, so every shape in the chain is
                // written, not only the row's first element.
                LOIShape currentLOI = row[0];
                while(currentLOI != null)
                {
                    //Create the element
                    Element loi = doc.createElement("LOI");
                    loi.setAttribute("slice", String.valueOf(currentLOI.getSliceNum()) );
                    loi.setAttribute("direction", String.valueOf(currentLOI.getSliceDirection()) );
                    loi.setAttribute(ATTRIBUTE_COLOR, String.valueOf(currentLOI.getColor()) );
                    loi.setAttribute("closed", String.valueOf(currentLOI.isClosed()) );
                    
                    String name = currentLOI.getName();
                    if( StringUtils.isNotBlank(name) )
                        loi.setAttribute(ATTRIBUTE_NAME, String.valueOf(currentLOI.getName()) );
                    
                    Vector<Point> points = currentLOI.getPoints();
                    // length equals the number of points, and the indices written below run from 0
                    // to length minus 1 without gaps, which is the layout readMetadata needs to
                    // fill its array.
                    loi.setAttribute("length", String.valueOf(points.size()) );
                    
                    //Add points
                    int pointIndex = 0;
                    Iterator<Point> it = points.iterator();
                    while(it.hasNext())
                    {
                        Point point = it.next();
                        
                        //Add each point
                        Element loiPoint = doc.createElement("Point");
                        // Post-increment gives the first point index 0, the second index 1, and so
                        // on.
                        loiPoint.setAttribute("index", String.valueOf(pointIndex++) );
                        loiPoint.setAttribute("x", String.valueOf(point.x) );
                        loiPoint.setAttribute("y", String.valueOf(point.y) );
                        loi.appendChild(loiPoint);
                    }
                    
                    // The line is appended only after all of its Point children are attached.
                    lines.appendChild(loi);
                    
                    //Get the next one
                    currentLOI = currentLOI.getNext();
                }
            }
        }
    }
}
