/*
 * Lists file types in a three-column table and registers the ones the user checks with the
 * operating system, and separately rewrites Mango's launcher so it starts in 32- or 64-bit mode.
 * Rows come from Mango's known associations, and addRow can append more. On Mac, doAssociate
 * replaces the CFBundleDocumentTypes array in the bundle's Info.plist and then runs lsregister; on
 * Windows it runs assoc and an ftype batch file for each checked extension. The static
 * doSet64BitMode picks a launcher by platform: the JVMArchs array in Info.plist on Mac, a bash
 * script on Linux, or a batch file on Windows. The isAddingNewLine flag links addRow to the
 * scrollbar listener so the view jumps to the new last row once.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel used to associate file types with Mango.
 */
public class PlatformTools extends JPanel
{
    /**
     * Serializable reference.
     */
    private static final long serialVersionUID = 1;

    /**
     * Access to top-level application.
     */
    private Mango mango;

    /**
     * Table of file types.
     */
    private JTable table;

    /**
     * Model.
     */
    private DefaultTableModel model;

    /**
     * Scroller.
     */
    private JScrollPane scroller;

    /**
     * Scroller.
     */
    private JScrollBar scrollBar;

    /**
     * A text description.
     */
    private JTextArea text;

    /**
     * Flag indicating that an new line has just been added.
     */
    private boolean isAddingNewLine;

    /**
     * Background.
     */
    private static final Color BACKGROUND = Color.LIGHT_GRAY;

    /**
     * Size.
     */
    private static final Dimension START_SIZE = new Dimension(400,400);

    /**
     * Font.
     */
    private static final Font FONT = new Font("SansSerif",Font.PLAIN,11);

    /**
     * Plist key for the document types on mac.
     */
    public static final String MAC_DOC_TYPE_NAME = "CFBundleDocumentTypes";

    /**
     * Text for mac.
     */
    public static final String MAC_TEXT = "Select all file types that you wish to associate with Mango.  " +
        "Files of types that are associated can be double-clicked or dragged onto the dock icon to open.\n\n" +
        "File types may have been previously associated with other applications.  If you wish to make " +
        "Mango the default application for a file type, select a file of this type from the Finder and run Get Info " +
        "from the file menu.  Here you will find an option to change the default application.";

    /**
     * Text for windows.
     */
    public static final String WIN_TEXT = "Select all file types that you wish to associate with Mango.  " +
        "Files of types that are associated can be double-clicked or dragged onto the desktop shortcut to open.\n\n" +
        "File types may have been previously associated with other applications.  If a file type is not " +
        "automatically associated with Mango after running this utility, select a file of this type from My Computer " +
        "and right-click to open its properties.  Here you will find an option to change the default application.";

    /**
     * Header for the linux command.
     */
    public static final String LINUX_HEADER = "#!/bin/bash";

    /**
     * Commands for the linux command.
     */
    public static final String LINUX_COMMAND_32 = "java -Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M -jar ~/Mango/Mango.jar \"$@\"";
    /**
     * The 64-bit commands differ from the 32-bit ones only in maximum heap and direct memory. "$@"
     * forwards all launch arguments to the jar, each kept whole.
     */
    public static final String LINUX_COMMAND_64 = "java -Xms64M -Xmx2000M -XX:MaxDirectMemorySize=8g -jar ~/Mango/Mango.jar \"$@\"";

    /**
     * Header for the windows command.
     */
    public static final String WINDOWS_HEADER = "@ echo off";

    /**
     * Commands for the windows command.
     */
    public static final String WINDOWS_COMMAND_32 = "java -Dwindows.exedir=%1 -Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M -jar %2 %3 %4 %5 %6 %7 %8 %9";
    /**
     * %1 becomes the windows.exedir system property, %2 is the jar to run, and %3 through %9
     * forward up to seven more launch arguments.
     */
    public static final String WINDOWS_COMMAND_64 = "java -Dwindows.exedir=%1 -Xms64M -Xmx2000M -XX:MaxDirectMemorySize=8g -jar %2 %3 %4 %5 %6 %7 %8 %9";
    
    /**
     * Looked up under PlatformSpecific.WINDOWS_EXE_DIR; doAssociate runs it once per extension
     * with the type name and the quoted Mango.exe path as arguments.
     */
    public static final String FTYPE_FILE = "do_ftype.bat";
    /**
     * Rewritten by doSetWindows64BitMode; getStartFile places it under the user's Application
     * Data\Mango folder.
     */
    public static final String START_FILE = "start_mango.bat";
  
    /**
     * Constructor.
     */
    public PlatformTools(Mango aMango)
    {
        // Kept so the Windows branch of doAssociate can check isListenForFiles; dialogs go through
        // Mango.getInstance() instead.
        mango = aMango;

        //Column Names
        String[] columnNames = {"Name","Extensions","Associate"};

        //Set data
        Object[][] data = getData();

        //Create model
        model = new DefaultTableModel (data,columnNames)
        {
            //Serializable reference
            private static final long serialVersionUID = 1;

            // Returning Boolean for column 2 makes JTable draw and edit that column as a checkbox;
            // name and extension cells stay plain editable text.
            public Class<?> getColumnClass(int col)
            {
                switch (col)
                {
                    case 2:
                        return Boolean.class;

                    default:
                        return Object.class;
                }
            }
        };

        //Create table
        table = new JTable(model);
        // doAssociate reads cells by view column 0, 1 and 2 through table.getValueAt, so a dragged
        // column would swap the name, extensions and checkbox it picks up.
        table.getTableHeader().setReorderingAllowed(false);

        //Set characteristics over the table
        table.setShowGrid(true);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);

        //Set column widths
        table.getColumnModel().getColumn(0).setPreferredWidth(100);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(35);

        //Scroller
        scroller = new JScrollPane(table);
        scrollBar = scroller.getVerticalScrollBar();
        scrollBar.addAdjustmentListener
        (
            new AdjustmentListener()
            {
                public void adjustmentValueChanged(AdjustmentEvent ae)
                {
                    // Runs on every scrollbar change, but acts only once after addRow: it sets the
                    // largest allowed value, maximum minus visible amount (for example 500 - 100 =
                    // 400), then clears the flag so later scrolling by the user is left alone.
                    if ( isAddingNewLine )
                    {
                        scrollBar.setValue( scrollBar.getMaximum() - scrollBar.getVisibleAmount() );
                        isAddingNewLine = false;
                    }
                }
            }
        );
        JPanel scrollerPanel = new JPanel(new BorderLayout());
        scrollerPanel.add(scroller,BorderLayout.CENTER);
        scrollerPanel.setBackground(BACKGROUND);
        // BoxLayout stacks the panels vertically, and these preferred sizes give the table 100
        // pixels and the help text 150 at the same 350 width.
        scrollerPanel.setPreferredSize(new Dimension(350,100));

        //Text area
        text = new JTextArea();
        text.setWrapStyleWord(true);
        text.setLineWrap(true);
        text.setFont(FONT);
        // On platforms other than Mac and Windows, such as Linux, the text area is left empty.
        if ( PlatformSpecificSafe.isMac )
        {
            text.setText(MAC_TEXT);
        }
        else if ( PlatformSpecificSafe.isWindows )
        {
            text.setText(WIN_TEXT);
        }

        //Text panel
        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(text,BorderLayout.CENTER);
        textPanel.setBackground(BACKGROUND);
        textPanel.setPreferredSize(new Dimension(350,150));
        textPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        //Set the layout
        setLayout(new BoxLayout (this, BoxLayout.Y_AXIS));

        //Set the size and background
        setSize(START_SIZE);
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

        //Now add the scroller
        add(scrollerPanel);

        //Now add the text panel
        add(textPanel);

        //Add some space
        add(Box.createVerticalStrut(4));
    }

    /**
     * Add a new row to the end of the table.
     */
    public void addRow()
    {
        // The flag must be set before the row is added, because adding the row is what grows the
        // table and fires the scrollbar adjustment. The new row starts unchecked with placeholder
        // text, so doAssociate ignores it until the user checks it.
        isAddingNewLine = true;
        model.addRow(new Object[]{"<Name>","<Extensions>",new Boolean(false)});
    }

    /**
     * Get data.
     */
    private Object[][] getData()
    {
        // The keys of the TreeMap come out in sorted order, so table rows are sorted by name; an
        // empty map gives a zero-row array and an empty table.
        TreeMap<String,String> fileAssociations = Mango.getKnownFileAssociations();
        Set<String> keys = fileAssociations.keySet();
        Iterator<String> it = keys.iterator();
        // The array has one slot per key and index advances once per key, so every slot is filled
        // with a name, its extension string and an unchecked flag.
        Object[][] data = new Object[keys.size()][];
        int index = 0;
        while ( it.hasNext() )
        {
            String name = it.next();
            String ext = fileAssociations.get(name);
            Object[] row = new Object[3];
            row[0] = name;
            row[1] = ext;
            row[2] = new Boolean(false);
            data[index++] = row;
        }

        return data;
    }

    /**
     * Go through the selections and perform the association.
     */
    public void doAssociate()
    {
        // Reads the live table, so edited cells and rows added by addRow count. Keying the TreeMap
        // by name means two checked rows with the same name keep only the later row's extensions.
        int rowCount = table.getRowCount();
        TreeMap<String,String> associations = new TreeMap<String,String>();

        for ( int ctr = 0; ctr < rowCount; ctr++ )
        {
            // Comparing toString() with "true" matches a checked Boolean cell, so unchecked rows
            // are skipped.
            if ( table.getValueAt(ctr,2).toString().equals("true") )
            {
                String key = (String)table.getValueAt(ctr,0);
                String value = (String)table.getValueAt(ctr,1);
                associations.put(key,value);
            }
        }

        //Now write an appropriate command
        if ( PlatformSpecificSafe.isMac )
        {
            try
            {
                //First obtain the old file
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document doc = docBuilder.parse( getMacApplicationInfoPlistFile() );
                // Every key element is checked, and each one whose text is CFBundleDocumentTypes
                // gets the array that follows it replaced.
                NodeList list = doc.getElementsByTagName("key");
                for ( int ctr = 0; ctr < list.getLength(); ctr++ )
                {
                    //First obtain the node and text node, and the text node's value
                    Node node = list.item(ctr);
                    // A key element's first child is its text node; getNodeValue returns null for
                    // node kinds that carry no value, hence the null test below.
                    Node textNode = node.getFirstChild();
                    String value = textNode.getNodeValue();

                    //Look for File Instructions
                    if ( value != null && value.equals(MAC_DOC_TYPE_NAME) )
                    {
                        //Now get the array key
                        //How to find it a bit tricky here.  Skip over various
                        //items until you reach the "array" key.
                        Node nextNode = node.getNextSibling();
                        // Siblings such as the whitespace text between elements are skipped until
                        // the first sibling named array, which holds the value paired with this
                        // key.
                        String nextNodeName = nextNode.getNodeName();

                        //First, skip over whatever text is here.
                        //Could be "\n    ".
                        while ( nextNodeName == null || ! nextNodeName.equals("array") )
                        {
                            nextNode = nextNode.getNextSibling();
                            nextNodeName = nextNode.getNodeName();
                        }
                        Node oldNode = nextNode;
                        // The replacement array is built from scratch, so document types no longer
                        // checked are dropped, and checking nothing leaves an empty array.
                        Node newNode = doc.createElement("array");

                        //Loop through all of the associations for one type
                        Set<String> keys = associations.keySet();
                        Iterator<String> keyIt = keys.iterator();
                        while ( keyIt.hasNext() )
                        {
                            String rawKey = keyIt.next();
                            // Both the name and the extension string pass through
                            // Utilities.convertToLetterDigitOnly before the extensions are split
                            // on whitespace; each token becomes its own string entry in the
                            // extensions array.
                            String key = Utilities.convertToLetterDigitOnly(rawKey);
                            String valueString = Utilities.convertToLetterDigitOnly(associations.get(rawKey));
                            StringTokenizer tokenizer = new StringTokenizer(valueString);

                            //DICT
                            Node nodeDict = doc.createElement("dict");

                            //EXTENSIONS KEY
                            Node extensionsNode = doc.createElement("key");
                            extensionsNode.setTextContent("CFBundleTypeExtensions");

                            //ARR
                            Node arrayNode = doc.createElement("array");

                            while ( tokenizer.hasMoreTokens() )
                            {
                                String token = tokenizer.nextToken();
                                Node itemNode = doc.createElement("string");
                                itemNode.setTextContent(token);
                                arrayNode.appendChild(itemNode);
                            }

                            //TYPENAME KEY
                            Node typeNameNode = doc.createElement("key");
                            typeNameNode.setTextContent("CFBundleTypeName");

                            //TYPE NODE
                            Node typeNode = doc.createElement("string");
                            typeNode.setTextContent(key);

                            //TYPEROLENAME KEY
                            Node typeRoleNameNode = doc.createElement("key");
                            typeRoleNameNode.setTextContent("CFBundleTypeRole");

                            //TYPEROLE NODE
                            Node typeRoleNode = doc.createElement("string");
                            typeRoleNode.setTextContent("Editor");

                            //CREATE DICT
                            nodeDict.appendChild(extensionsNode);
                            nodeDict.appendChild(arrayNode);
                            nodeDict.appendChild(typeNameNode);
                            nodeDict.appendChild(typeNode);
                            nodeDict.appendChild(typeRoleNameNode);
                            nodeDict.appendChild(typeRoleNode);

                            //ADD TO ARRAY
                            newNode.appendChild(nodeDict);
                        }

                        //Finally, replace existing node with new one
                        oldNode.getParentNode().insertBefore(newNode,oldNode);
                        oldNode.getParentNode().removeChild(oldNode);

                        // normalizeDocument merges adjacent text nodes left by the edits before
                        // the tree is serialized.
                        doc.normalizeDocument();
                    }
                }

                //Perform the write
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The document is written back with indentation over the same Info.plist it was
                // read from, which replaces the file's contents even when no matching key was
                // found.
                transformer.setOutputProperty(OutputKeys.INDENT,"yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
                StreamResult result = new StreamResult( getMacApplicationInfoPlistFile() );
                DOMSource source = new DOMSource(doc);
                transformer.transform(source,result);

                // The dialog comes before lsregister because the exec below blocks on waitFor
                // until the re-registration ends.
                Mango.getInstance().showWarningDialog("The OS will now be updated.  The application will be unresponsive \n" +
                    "during this time.  This may take a minute...  ",
                    "File Associations Updating");

                //Run the lsregister application
                if ( PlatformSpecificSafe.isLeopard || PlatformSpecificSafe.isSnowLeopard  || PlatformSpecificSafe.isLion )
                {
                    Runtime.getRuntime().exec("/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister -kill -r -domain local -domain system -domain user").waitFor();
                }
                else
                {
                    Runtime.getRuntime().exec("/System/Library/Frameworks/ApplicationServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister -kill -r -domain system -domain local -domain user").waitFor();
                }

            }
            catch(Exception ex)
            {
                // A failure in parsing, writing or running lsregister is logged with its stack
                // trace and reported in an error dialog, and the early return skips the success
                // dialog.
                System.err.println("doAssociate(): " + ex.getMessage());
                ex.printStackTrace();
                Mango.getInstance().showErrorDialog("File associations could not be updated.  ","File Associations Error");
                return;
            }

            // This dialog is shown only when no exception was caught above.
            Mango.getInstance().showWarningDialog("File associations have been updated.  ","File Associations Updated");
        }
        else if ( PlatformSpecificSafe.isWindows )
        {
            Set<String> keys = associations.keySet();
            // With no checked rows, keyCount is 0 and no commands run, but the updating and
            // updated dialogs are still shown.
            int keyCount = keys.size();

            Mango.getInstance().showWarningDialog("The OS will now be updated.  The application may be unresponsive\n" +
                "during this time.  This may take a minute...  ",
                "File Associations Updating");

            if ( keyCount > 0 )
            {
                Object[] keysObjs = keys.toArray();
                for ( int ctr = 0; ctr < keysObjs.length; ctr++ )
                {
                    String key = keysObjs[ctr].toString();
                    String value = associations.get(key);
                    // Name and extensions are cleaned before tokenizing, and each token then loses
                    // one leading dot and is cleaned again; for example ".nii" becomes "nii",
                    // giving "cmd /c assoc .nii=" followed by the cleaned name.
                    value = Utilities.convertToLetterDigitOnly(value);
                    key = Utilities.convertToLetterDigitOnly(key);
                    StringTokenizer tokenizer = new StringTokenizer(value);
                    while ( tokenizer.hasMoreTokens() )
                    {
                        String token = tokenizer.nextToken();
                        if ( token.startsWith(".") )
                        {
                            token = token.substring(1);
                        }

                        token = Utilities.convertToLetterDigitOnly(token);

                        try
                        {
                            //Run the associate command
                            Runtime.getRuntime().exec("cmd /c assoc ." + token + "=" + key).waitFor();

                            //Run the ftype batch file
                            String[] ftypeArgs =
                            {
                                "\"" + PlatformSpecific.WINDOWS_EXE_DIR + FTYPE_FILE + "\"",
                                key,
                                "\"" + PlatformSpecific.WINDOWS_EXE_DIR + "Mango.exe" + "\""
                            };
                            Runtime.getRuntime().exec(ftypeArgs).waitFor();
                        }
                        catch(Exception ex)
                        {
                            // A failing extension is only logged; the loop goes on with the
                            // remaining tokens, and the updated dialog is still shown.
                            System.err.println("doAssociate(): " + ex.getMessage());
                            ex.printStackTrace();
                        }
                   }
                }
            }

            // On Windows the dialog adds a reminder that the Listen for Files preference must be
            // on for associated files to open in Mango.
            if ( ! mango.isListenForFiles() )
            {
                Mango.getInstance().showWarningDialog("File associations have been updated. The use of file associations requires that\nthe Listen for Files option, found in Preferences, be turned on. ","File Associations Updated");
            }
            else
            {
                Mango.getInstance().showWarningDialog("File associations have been updated.  ","File Associations Updated");
            }
        }
    }

    /**
     * Set whether or not 64 bit mode Mango will start in.
     * @return true if successful
     */
    public static boolean doSet64BitMode(boolean set64Mode)
    {
        // Only Mac, Linux and Windows are handled; on any other platform nothing is changed and
        // false is returned.
        if ( PlatformSpecificSafe.isMac )
        {
            return doSetMac64BitMode(set64Mode);
        }
        else if ( PlatformSpecificSafe.isLinux )
        {
            return doSetLinux64BitMode(set64Mode);
        }
        else if ( PlatformSpecificSafe.isWindows )
        {
            return doSetWindows64BitMode(set64Mode);
        }

        return false;
    }

    /**
     * Set 64 bit mode on Windows.
     * @return true if successful
     */
    public static boolean doSetWindows64BitMode(boolean set64Mode)
    {
        // On a 32-bit JVM the start file is left as it is and false is returned, whether 64-bit
        // mode was being turned on or off.
        if ( ! PlatformSpecificSafe.isJava64Bit )
        {
            String warning = "This computer appears to be capable of running\n" +
                "64-bit Java, but it is not installed or it is not\n" +
                "the default JRE.  To install the 64-bit version,\n" +
                "visit: http://java.sun.com/javase/downloads\n\n" +
                "Select JRE and a 64-bit platform (e.g., Windows x64)";
            Mango.getInstance().showWarningDialog(warning,"Java Version");

            return false;
        }

        PrintWriter writer = null;

        try
        {
            File appFile = getStartFile();

            // Only an existing start file is rewritten; a missing one is reported rather than
            // created.
            if ( ! appFile.exists() )
            {
                Mango.getInstance().showErrorDialog("Cannot change platform parameters.  The following file cannot be found:\n" + appFile,"Preferences Error");
                return false;
            }

            //Java is installed, so go ahead and write the file
            writer = new PrintWriter(new BufferedWriter(new FileWriter(appFile)));
            writer.println(WINDOWS_HEADER);

            if ( set64Mode )
            {
                writer.println(WINDOWS_COMMAND_64);
            }
            else
            {
                writer.println(WINDOWS_COMMAND_32);
            }

            // PrintWriter does not throw on I/O errors, so the stream is closed first to push out
            // the buffered lines and checkError then reports whether any write failed.
            writer.close();
            if ( writer.checkError() )
            {
                return false;
            }
            // The second argument false grants execute permission to all users, not only the
            // owner.
            appFile.setExecutable(true,false);
        }
        catch(Exception ex)
        {
            System.err.println("PlatformTools.doSetWindows64BitMode(): " + ex.getMessage());
            return false;
        }
        catch(Error err)
        {
            // Errors as well as exceptions are turned into a false result instead of propagating
            // to the caller.
            System.err.println("PlatformTools.doSetWindows64BitMode(): " + err.getMessage());
            return false;
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch(Exception ex) {}
        }

        // False is returned for a 32-bit JVM, a missing start file or a failed write.
        return true;
    }

    /**
     * Get the Windows startup batch file.
     */
    public static File getStartFile()
    {
        // For a home of C:\Users\x this gives C:\Users\x\Application Data\Mango\start_mango.bat;
        // if user.home is unset the "" default makes the path relative to the working directory.
        return new File(System.getProperty("user.home", "") + "\\Application Data\\Mango", START_FILE);
    }

    /**
     * Set 64 bit mode on Linux.
     * @return true if successful
     */
    public static boolean doSetLinux64BitMode(boolean set64Mode)
    {
        if ( ! PlatformSpecificSafe.isJava64Bit )
        {
            String warning = "This computer appears to be capable of running\n" +
                "64-bit Java, but it is not installed or it is not\n" +
                "the default JRE.  To install the 64-bit version,\n" +
                "visit: http://java.sun.com/javase/downloads\n\n" +
                "Select JRE and a 64-bit platform (e.g., Linux x64)";
            Mango.getInstance().showWarningDialog(warning,"Java Version");

            return false;
        }

        PrintWriter writer = null;

        try
        {
            // The script path comes from PlatformSpecific.APP_UNIX, and only an existing file is
            // rewritten.
            File appFile = new File(PlatformSpecific.APP_UNIX);

            if ( ! appFile.exists() )
            {
                Mango.getInstance().showErrorDialog("Cannot change platform parameters.  The following file cannot be found:\n" + appFile,"Preferences Error");
                return false;
            }

            //Java is installed, so go ahead and write the file
            //First, write out file to change platform parameters
            writer = new PrintWriter(new BufferedWriter(new FileWriter(appFile)));
            // The script is a bash shebang and one java line; bash expands the tilde, so the jar
            // is looked for at ~/Mango/Mango.jar in the home of whoever runs the script.
            writer.println(LINUX_HEADER);

            if ( set64Mode )
            {
                writer.println(LINUX_COMMAND_64);
            }
            else
            {
                writer.println(LINUX_COMMAND_32);
            }

            writer.close();
            if ( writer.checkError() )
            {
                return false;
            }
            appFile.setExecutable(true,false);
        }
        catch(Exception ex)
        {
            System.err.println("PlatformTools.doSetLinux64BitMode(): " + ex.getMessage());
            return false;
        }
        catch(Error err)
        {
            System.err.println("PlatformTools.doSetLinux64BitMode(): " + err.getMessage());
            return false;
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch(Exception ex) {}
        }

        // False is returned for a 32-bit JVM, a missing script or a failed write.
        return true;
    }

    /**
     * Set 64 bit mode on mac.
     * @return true if successful
     */
    public static boolean doSetMac64BitMode(boolean set64Mode)
    {
        // Unlike the Linux and Windows variants, this one does not check isJava64Bit, so the plist
        // is changed either way.
        try
        {
            //Obtain the old file
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse( getMacApplicationInfoPlistFile() );
            NodeList list = doc.getElementsByTagName("key");
            for ( int ctr = 0; ctr < list.getLength(); ctr++ )
            {
                //First obtain the node and text node, and the text node's value
                Node node = list.item(ctr);
                Node textNode = node.getFirstChild();
                String value = textNode.getNodeValue();

                //Look for element to change
                if ( value != null && value.equals("JVMArchs") )
                {
                    //Now get the array key
                    //How to find it a bit tricky here.  Skip over various
                    //items until you reach the "array" key.
                    Node nextNode = node.getNextSibling();
                    String nextNodeName = nextNode.getNodeName();

                    //First, skip over whatever text is here.
                    //Could be "\n    ".
                    while ( nextNodeName == null || ! nextNodeName.equals("array") )
                    {
                        nextNode = nextNode.getNextSibling();
                        nextNodeName = nextNode.getNodeName();
                    }
                    Node oldNode = nextNode;
                    Node arrayNode = doc.createElement("array");

                    Node itemNode1 = doc.createElement("string");
                    itemNode1.setTextContent("x86_64");

                    Node itemNode2 = doc.createElement("string");
                    itemNode2.setTextContent("x86");

                    Node itemNode3 = doc.createElement("string");
                    itemNode3.setTextContent("i386");

                    Node itemNode4 = doc.createElement("string");
                    itemNode4.setTextContent("ppc");

                    // x86_64 is listed only in 64-bit mode; true gives x86_64, x86, i386, ppc, and
                    // false gives x86, i386, ppc.
                    if ( set64Mode )
                    {
                        arrayNode.appendChild(itemNode1);
                    }

                    arrayNode.appendChild(itemNode2);
                    arrayNode.appendChild(itemNode3);
                    arrayNode.appendChild(itemNode4);

                    //Finally, replace existing node with new one
                    oldNode.getParentNode().insertBefore(arrayNode,oldNode);
                    oldNode.getParentNode().removeChild(oldNode);

                    doc.normalizeDocument();

                    //Perform the write
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT,"yes");
                    // The write sits inside the loop, so the file is written once for each
                    // JVMArchs key found; if there is none, nothing is written and true is still
                    // returned.
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","6");
                    StreamResult result = new StreamResult( getMacApplicationInfoPlistFile() );
                    DOMSource source = new DOMSource(doc);
                    transformer.transform(source,result);
                }
            }
        }
        catch(Exception ex)
        {
            System.err.println("doSetMac64BitMode(): " + ex.getMessage());
            return false;
        }

       // True is returned unless an exception was caught above.
       return true;
    }

    /**
     * Get a pointer to the Info.plist file for Mango.
     */
    public static File getMacApplicationInfoPlistFile()
    {
        // The plist sits at Contents/Info.plist inside the application folder, and its path is
        // echoed to standard error each time it is looked up.
        String loc = getMacApplicationFolder().toString() + "/Contents/Info.plist";
        System.err.println(loc);

        return new File(loc);
    }

    /**
     * Get a reference to the Mango application folder on the mac.
     */
    public static File getMacApplicationFolder()
    {
        File file = null;

        try
        {
            // Walks up four levels from where PlatformSpecific was loaded; a jar at
            // Mango.app/Contents/Resources/Java/Mango.jar goes to Java, Resources, Contents and
            // then Mango.app.
            file = new File(PlatformSpecific.class.getProtectionDomain().getCodeSource().getLocation().toURI()).
                getParentFile().getParentFile().getParentFile().getParentFile();
        }
        catch(URISyntaxException e)
        {
            // If the code location cannot be turned into a URI, the default application path is
            // used instead.
            file = new File("/Applications/Mango.app");
        }

        return file;
    }
}
