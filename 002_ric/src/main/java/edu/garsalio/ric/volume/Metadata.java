/*
 * Converts a volume's series labels and bookmarks to and from an XML string whose root element is
 * MangoVolume. readMetadata parses the string, answers DTD lookups from a bundled resource, and
 * pushes Point labels (shifted by the series offset) and Bookmark coordinates into the volume.
 * writeMetadata builds a DOM from the same volume data and serializes it with a DOCTYPE system id,
 * then strips line breaks. The element and attribute names written by one method are the ones the
 * other reads, so output from writeMetadata can be fed back to readMetadata.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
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
 * Utility class for reading and writing metadata associated with a {@link Volume}.
 */
public final class Metadata {

    /**
     * Only static members are offered; the private constructor stops instantiation.
     */
    private Metadata() {}
    
    /**
     * Resource name resolved relative to the Volume class's package whenever the parser asks for
     * an external entity.
     */
    public static final String DTD_FILENAME = "mangovolume.dtd";
    /**
     * System id placed in the DOCTYPE of written metadata; on reading, the entity resolver
     * supplies the bundled DTD in its place.
     */
    public static final String DTD_FILE_PATH = "http://schemas.example/mangovolume.dtd";

    // XML name for root tag.
    public static final String ROOT_TAG = "MangoVolume";
    
    // XML name for the name attribute.
    public static final String NAME2 = "name";
    
    /**
     * Parse and process XML data from the specified metadata string, and then load it into the specified
     * {@link Volume}.
     * 
     * @param volume The volume to load the metadata into.
     * 
     * @param data The metadata, in XML format.
     * 
     * @throws ParserConfigurationException
     * 
     * @throws SAXException
     * 
     * @throws IOException
     */
    protected static void readMetadata(Volume volume, String data) throws ParserConfigurationException,
            SAXException, IOException {
        
        // Cheap substring guard: a string that never mentions the root tag name, such as an empty
        // string, returns before any parsing and leaves the volume untouched. A null string throws
        // NullPointerException here.
        if (data.indexOf(ROOT_TAG) == -1) {
            return;
        }
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        
        // Every external entity request, whatever its public or system id, is answered with the
        // bundled DTD, so the DOCTYPE emitted by writeMetadata is read from the resource rather
        // than from its system id.
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
                    IOException {
                
                // Use the bundled DTD, located in the same package as the Volume class.
                InputStream in = Volume.class.getResourceAsStream(DTD_FILENAME);
                
                // The reader decodes the resource with the platform default charset.
                BufferedReader input = new BufferedReader(new InputStreamReader(in));
                return new InputSource(input);
            }
        });
        
        // Trimming matters because an XML declaration preceded by whitespace makes the parse fail.
        InputSource is = new InputSource(new StringReader(data.trim()));
        Document doc = builder.parse(is);
        
        int seriesOffset = volume.getSeriesOffset();
        int seriesRange = volume.getSeriesOffsetRange();
        
        NodeList seriesList = doc.getElementsByTagName("Series");
        
        // Labels are read only when exactly one Series element exists; zero or several Series
        // elements skip labels entirely.
        if (seriesList != null && seriesList.getLength() == 1) {
            Node seriesListNode = seriesList.item(0);
            
            if (seriesListNode.getNodeType() == Node.ELEMENT_NODE) {
                Element series = (Element) seriesListNode;
                // getElementsByTagName searches all descendants, so Point elements nested deeper
                // under Series are included too.
                NodeList pointList = series.getElementsByTagName("Point");
                
                int numPoints = pointList.getLength();
                
                for (int ctr = 0; ctr < numPoints; ctr++) {
                    Node pointNode = pointList.item(ctr);
                    
                    if (pointNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element pointElem = (Element) pointNode;
                        
                        try {
                            // A missing index attribute yields an empty string, which throws
                            // NumberFormatException; the point is logged and skipped. Example:
                            // with seriesOffset 5 and range 10, index 7 becomes 2 and is kept,
                            // while 3 becomes -2 and 15 becomes 10, and both are skipped. A range
                            // of 0 removes the upper bound.
                            int index = Integer.parseInt(pointElem.getAttribute("index"));
                            
                            // Adjust index to be relative to series offset, so that it always
                            // starts at index 0. This makes it valid for dealing with a subset
                            // of the series range.
                            index -= seriesOffset;
                            
                            // If index is out of range, skip it.
                            if (index < 0 || seriesRange != 0 && index >= seriesRange) {
                                continue;
                            }
                            
                            // getAttribute returns an empty string when name is absent, so the
                            // label may be set to "".
                            String name = pointElem.getAttribute("name");
                            
                            volume.setLabel(index, name, false);
                        } catch (NumberFormatException ex) {
                            AppLogger.warn(ex);
                        }
                    }
                }
            }
        }
        
        NodeList bookmarksList = doc.getElementsByTagName("Bookmarks");
        
        // Same rule as for Series: only a single Bookmarks element is processed.
        if (bookmarksList != null && bookmarksList.getLength() == 1) {
            Node bookmarksListNode = bookmarksList.item(0);
            
            if (bookmarksListNode.getNodeType() == Node.ELEMENT_NODE) {
                Element bookmarks = (Element) bookmarksListNode;
                NodeList bookmarkList = bookmarks.getElementsByTagName("Bookmark");
                
                int numBookmarks = bookmarkList.getLength();
                
                for (int ctr = 0; ctr < numBookmarks; ctr++) {
                    Node bookmarkNode = bookmarkList.item(ctr);
                    
                    if (bookmarkNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element bookmarkElem = (Element) bookmarkNode;
                        
                        try {
                            // All three coordinates must parse; if any fails, the whole bookmark
                            // is logged and dropped, and none of its values reach the volume.
                            int x = Integer.parseInt(bookmarkElem.getAttribute("x"));
                            int y = Integer.parseInt(bookmarkElem.getAttribute("y"));
                            int z = Integer.parseInt(bookmarkElem.getAttribute("z"));
                            String name = bookmarkElem.getAttribute("name");
                            
                            volume.addBookmark(new Coordinate(x, y, z), name);
                        } catch (NumberFormatException ex) {
                            AppLogger.warn(ex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Write the metadata for the specified {@link Volume} to a string in XML format, and then return the
     * string.
     * 
     * @param version The version written to the root element.
     * 
     * @param volume The volume whose metadata will be written to the string.
     * 
     * @return The metadata in XML format.
     * 
     * @throws ParserConfigurationException
     * 
     * @throws TransformerException
     */
    protected static String writeMetadata(String version, Volume volume) throws ParserConfigurationException,
            TransformerException {
        
        // Serves both as the Series length attribute and as the bound of the label loop.
        int numTimepoints = volume.getNumTimepoints();
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        // Root elements.
        Document doc = docBuilder.newDocument();
        // Must equal ROOT_TAG so that readMetadata's substring check finds it.
        Element rootElement = doc.createElement(ROOT_TAG);
        doc.appendChild(rootElement);
        rootElement.setAttribute("version", version);
        
        // Series is written only when the volume reports labels, and its length is the full
        // timepoint count, not the number of Points.
        if (volume.hasLabels()) {
            Element series = doc.createElement("Series");
            series.setAttribute("length", String.valueOf(numTimepoints));
            rootElement.appendChild(series);
            
            for (int ctr = 0; ctr < numTimepoints; ctr++) {
                String name = volume.getLabel(ctr, null);
                
                // Points are optional.
                if (StringUtils.isNotBlank(name)) {
                    // Only non-blank labels become Points. Example: three timepoints labelled "",
                    // "A" and " " produce one Point with index 1 and name A under Series length 3.
                    Element seriesPoint = doc.createElement("Point");
                    // The index is the raw loop counter.
                    seriesPoint.setAttribute("index", String.valueOf(ctr));
                    seriesPoint.setAttribute("name", name);
                    series.appendChild(seriesPoint);
                }
            }
        }
        
        // Bookmarks is omitted when the list is empty; its length attribute records the list size
        // but is not read back by readMetadata.
        if (volume.getBookmarks().size() > 0 ) {
            List<Bookmark> bookmarksList = volume.getBookmarks();
            int bookmarksListSize = bookmarksList.size();
            Element bookmarks = doc.createElement("Bookmarks");
            bookmarks.setAttribute("length", String.valueOf(bookmarksListSize));
            rootElement.appendChild(bookmarks);
            
            for (Bookmark bookmark : bookmarksList) {
                Element bookmarkElem = doc.createElement("Bookmark");
                bookmarkElem.setAttribute("name", bookmark.getLabel());
                // Integer components are written, matching the Integer.parseInt calls used when
                // reading.
                bookmarkElem.setAttribute("x", String.valueOf(bookmark.getCoordinate().xInt));
                bookmarkElem.setAttribute("y", String.valueOf(bookmark.getCoordinate().yInt));
                bookmarkElem.setAttribute("z", String.valueOf(bookmark.getCoordinate().zInt));
                bookmarks.appendChild(bookmarkElem);
            }
        }
        
        // Transform the doc object into an XML string.
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        
        // Adds the DOCTYPE naming the DTD; readMetadata's resolver substitutes the bundled copy
        // for this system id.
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DTD_FILE_PATH);
        
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        // Every CR and LF is removed, so the result is a single line of XML.
        String data = writer.getBuffer().toString().replaceAll("\n|\r", "");
        
        return data;
    }
}
