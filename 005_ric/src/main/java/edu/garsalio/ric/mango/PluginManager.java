/*
 * Builds the Swing panel that lists installed plugins and atlas folders in a four-column table and
 * lets the user add, remove and visit them. makeData scans the plugin and atlas directories, loads
 * each entry and records each name-to-file pair in pluginFileMap; the renderer, the remove-button
 * logic and removePlugin later look files up there by the name in column 0. Each refresh goes
 * through updateTableData, which rebuilds the rows and starts a background thread that fills the
 * status column. The owner must pass in the remove and add buttons through setRemoveButton and
 * setAddButton before the user can select rows or open the add menu, because those handlers use
 * the buttons directly. The static helpers read plugin details defensively, so plugins built
 * against an older interface are still listed.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFormatException;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.Version;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.WritableHeader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own popup menu to time cancels, and acts as the action listener for the two add
 * actions.
 */
public class PluginManager extends JPanel implements PopupMenuListener, ActionListener {
    
    private Mango mango;
    private JPopupMenu popup;
    private JTable table;
    private DefaultTableModel model;
    private JScrollPane scroller;
    private JScrollBar scrollBar;
    private JButton removeButton;
    private JButton addButton;
    /**
     * Rows as built by makeData: the plugin object, a Version (or "Atlas"), a "Visit Website"
     * JButton or an empty string, and a status string. The same vectors back the table model and
     * are written to by the version-check thread.
     */
    private Vector<Vector<Object>> data;
    /**
     * Maps each listed plugin's name to its .jar/.zip file or .atlas folder. Refreshes only put
     * into it, so a later plugin with the same name overwrites the earlier entry, and names from
     * earlier refreshes keep their last file.
     */
    private final Map<String, File> pluginFileMap = new HashMap<String, File>();
    
    // Scroll state and time of the last popup cancel
    private boolean isAddingNewLine;
    /**
     * Milliseconds since the epoch at the last cancel of the add popup. It is zero until the first
     * cancel, so the first showAddOptions call always shows the menu.
     */
    private long popupTimeCanceled;
    
    // Runtime constants
    public static final String TITLE = "Plugin Manager";
    /**
     * Each entry's index becomes its action command suffix, show0 or show1, and actionPerformed
     * dispatches on that suffix, so reordering this array swaps which method each menu item runs.
     */
    public static final String[] ACTIONS = {"Add Plugin...", "Add Atlas..."};
    public static final String MESSAGE_UPDATE = "Please update this plugin";
    public static final String MESSAGE_NEW = "New version available!";
    public static final String MESSAGE_CURRENT = "This is current version";
    public static final String MESSAGE_VERSION = "Requires Mango";
    public static final Color BACKGROUND = Color.LIGHT_GRAY;
    public static final Dimension START_SIZE = new Dimension(575, 500);
    public static final Font BOLD_FONT = new Font("SansSerif",Font.BOLD, 12);
    public static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
    public static final Color SELECTED_COLOR = new Color(177, 222, 255);
    // Recognized extentions for plugins files
    public static final String[] EXTENSIONS = {".zip", ".jar"};
    // Plugins that cannot be removed by the user
    public static final String[] UNREMOVABLE = {"AtlasTD.jar",
            "GenerateLayout.jar"};
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new PluginManager object.
     */
    public PluginManager(Mango aMango) {
        mango = aMango;
        model = new DefaultTableModel();
        // No cell is editable, so clicks reach the mouse listener below instead of starting an
        // editor. The Support column's buttons are only painted by the renderer, so their clicks
        // must be triggered by hand.
        table = new JTable(model){
            private static final long serialVersionUID = 1L;
            
            public boolean isCellEditable(int row, int col){
                return false;
            }
        };
        // Fills the model and sets column widths and renderers before any listener is attached.
        updateTableData();
        table.getTableHeader().setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Emulates button clicks for the Support column. A press on that column marks the row's
        // button selected so it paints pressed. A release fires the button under the release row
        // only if it is still selected, so press and release must land on the same row, though the
        // release may be in any column.
        table.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                // rowAtPoint returns -1 below the last row, so presses on empty table space are
                // ignored.
                if (table.rowAtPoint(me.getPoint()) != -1){
                    // Column 2 is the model index of the Support column; converting it to a view
                    // index keeps the comparison right even if columns were moved.
                    if (table.columnAtPoint(me.getPoint()) == table.convertColumnIndexToView(2)){
                        Object obj = table.getValueAt(table.rowAtPoint(me.getPoint()),table.convertColumnIndexToView(2));
                        if (obj instanceof JButton){
                            JButton button = (JButton)obj;
                            button.setSelected(true);
                            table.repaint();
                        }
                    }
                }
            }
            
            public void mouseReleased(MouseEvent me){
                if (table.rowAtPoint(me.getPoint()) != -1){
                    Object obj = table.getValueAt(table.rowAtPoint(me.getPoint()),table.convertColumnIndexToView(2));
                    if (obj instanceof JButton){
                        JButton button = (JButton)obj;
                        if (button.isSelected()) button.doClick();
                        button.setSelected(false);
                        table.repaint();
                    }
                }
                // Clears every button's pressed state after any release, so a press on one row and
                // a release on another fires nothing and leaves no button stuck pressed.
                for (int r = 0; r < table.getRowCount(); r++){
                    Object other = table.getValueAt(r, table.convertColumnIndexToView(2));
                    if (other instanceof JButton) ((JButton)other).setSelected(false);
                }
                table.repaint();
                updateRemoveButton();
            }
        });
        
        // Re-evaluates the remove button whenever the selection moves; removeButton must already
        // be set through setRemoveButton by then.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            
            public void valueChanged(ListSelectionEvent e) {
                updateRemoveButton();
            }
            
        });
        
        scroller = new JScrollPane(table);
        // A press on the scroll pane whose point maps to row 0 or to no row clears the selection
        // and disables removal.
        scroller.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                if (table.rowAtPoint(me.getPoint()) <= 0) {
                    table.clearSelection();
                    removeButton.setEnabled(false);
                }
            }
        });
        
        scrollBar = scroller.getVerticalScrollBar();
        // While isAddingNewLine is set, the next scroll adjustment jumps to the bottom (maximum
        // minus visible amount, e.g. 400 - 150 = 250) and clears the flag, so only one adjustment
        // is forced.
        scrollBar.addAdjustmentListener(new AdjustmentListener(){
            
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if(isAddingNewLine){
                    scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
                    isAddingNewLine = false;
                }
            }
        });
        
        JPanel scrollerPanel = new JPanel(new BorderLayout());
        scrollerPanel.add(scroller, BorderLayout.CENTER);
        scrollerPanel.setBackground(PluginManager.BACKGROUND);
        scrollerPanel.setPreferredSize(new Dimension(500, 200));
        
        JPanel linkPanel = new JPanel();
        linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.X_AXIS));
        // Each link label opens its page in the system browser on mouse press; the HTML anchor
        // only styles the text, because a JLabel does not follow links by itself.
        JLabel linkLabel = new JLabel("<html><i><a href=\"http://imaging-lab.example/viewer/" +
                "/download.html\">Get more plugins...</a></i></html>");
        linkLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        linkLabel.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                BrowserLauncher.openURL("http://imaging-lab.example/viewer//download.html");
            }
        });
        // Capping the maximum size at the preferred size keeps BoxLayout from stretching the
        // label, so only the glue between labels grows.
        linkLabel.setMaximumSize(linkLabel.getPreferredSize());
        
        JLabel linkLabel3 = new JLabel("<html><i><a href=\"http://imaging-lab.example/viewer/" +
                "/imango_guide_atlas.html\">Learn more about atlases...</a></i></html>");
        linkLabel3.setFont(new Font("SansSerif", Font.PLAIN, 11));
        linkLabel3.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                BrowserLauncher.openURL("http://imaging-lab.example/viewer//imango_guide_atlas.html");
            }
        });
        linkLabel3.setMaximumSize(linkLabel3.getPreferredSize());
        
        JLabel linkLabel2 = new JLabel("<html><i><a href=\"http://imaging-lab.example/viewer/" +
                "/develop.html\">Learn more about plugins...</a></i></html>");
        linkLabel2.setFont(new Font("SansSerif", Font.PLAIN, 11));
        linkLabel2.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                BrowserLauncher.openURL("http://imaging-lab.example/viewer//develop.html");
            }
        });
        linkLabel2.setMaximumSize(linkLabel2.getPreferredSize());
        // Struts pad both ends by 8 pixels and the two glues split the spare width, which places
        // the three links at left, centre and right.
        linkPanel.add(Box.createHorizontalStrut(8));
        linkPanel.add(linkLabel);
        linkPanel.add(Box.createHorizontalGlue());
        linkPanel.add(linkLabel2);
        linkPanel.add(Box.createHorizontalGlue());
        linkPanel.add(linkLabel3);
        linkPanel.add(Box.createHorizontalStrut(8));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setSize(START_SIZE);
        setBackground(BACKGROUND);
        setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        add(scrollerPanel);
        add(linkPanel);
        // The popup must exist before showAddOptions is called.
        makePopupMenu();
        checkVersionInfo();
    }
    
    /**
     * Disables removal when the selected row's file name is in UNREMOVABLE and enables it
     * otherwise; with no selected row the button is left as it is. A row whose name has no file in
     * pluginFileMap stays removable, though removePlugin then does nothing for it.
     */
    private void updateRemoveButton(){
        int row = table.getSelectedRow();
        if(row >= 0){
            // The file name of the row's plugin is matched against UNREMOVABLE.
            File file = pluginFileMap.get(getPluginName(table.getValueAt(row, 0)));
            String name = (file != null) ? file.getName() : null;
            if(name != null && checkForUnremovable(name))
                removeButton.setEnabled(false);
            else
                removeButton.setEnabled(true);
        }
    }
    
    /**
     * Rebuilds the table from disk: makeData reloads every plugin and atlas, and setDataVector
     * replaces the model's rows and columns. JTable recreates its columns when the model's
     * structure changes, so widths and renderers must be set again after every refresh. The status
     * column stays blank until checkVersionInfo fills it.
     */
    private void updateTableData(){
        Vector<String> columnNames = new Vector<String>();
        columnNames.add("Name");
        columnNames.add("Version");
        columnNames.add("Support");
        columnNames.add("Status");
        model.getDataVector().removeAllElements();
        // The data field must point at the new rows before checkVersionInfo starts, since the
        // worker thread iterates whatever data refers to when it runs.
        data = PluginManager.makeData(pluginFileMap);
        model.setDataVector(data, columnNames);
        TableColumnModel cm = table.getColumnModel();
        CustomTableCellRenderer ctcr = new CustomTableCellRenderer();
        cm.getColumn(0).setPreferredWidth(200);
        cm.getColumn(1).setPreferredWidth(65);
        cm.getColumn(2).setPreferredWidth(125);
        cm.getColumn(3).setPreferredWidth(175);
        cm.getColumn(0).setCellRenderer(ctcr);
        cm.getColumn(1).setCellRenderer(ctcr);
        cm.getColumn(2).setCellRenderer(ctcr);
        cm.getColumn(3).setCellRenderer(ctcr);
        checkVersionInfo();
    }
    
    /**
     * Renders every column. Plugin objects in column 0 show their plugin name with the file path
     * as a tooltip. JButtons in column 2 are returned as they are, so they paint as real buttons.
     * Status text in column 3 turns red for update and version warnings.
     */
    class CustomTableCellRenderer extends DefaultTableCellRenderer{
        
        private static final long serialVersionUID = 1L;
        
        public Component getTableCellRendererComponent(
                JTable aTable,Object value,boolean isSelected,boolean hasFocus,
                int row,int column)
        {
            JLabel cell = null;
            // A non-null name means the value is a plugin object, which is then shown by that name
            // instead of by its toString.
            String pluginName = getPluginName(value);
            if(pluginName != null){
                cell = (JLabel)super.getTableCellRendererComponent(
                        aTable,getPluginName(value),isSelected,hasFocus,row,column);
            }else{
                // The button is returned before the colouring below, so it keeps its own look and
                // pressed state whatever the row selection.
                if(value instanceof JButton)
                    return (JButton)value;
                else
                    cell = (JLabel)super.getTableCellRendererComponent(
                            aTable,value,isSelected,hasFocus,row,column);
            }
            
            // Matching is by substring, so " Requires Mango 3.1" turns red because it contains
            // MESSAGE_VERSION, while text containing MESSAGE_NEW stays black.
            if(column == 3){
                if(cell.getText().indexOf(PluginManager.MESSAGE_UPDATE) != -1)
                    cell.setForeground(Color.RED);
                else if(cell.getText().indexOf(PluginManager.MESSAGE_VERSION) != -1)
                    cell.setForeground(Color.RED);
                else
                    cell.setForeground(Color.BLACK);
            }else
                cell.setForeground(Color.BLACK);
            
            // DefaultTableCellRenderer hands back the same label for every cell, and this renderer
            // serves all four columns. Foreground, background and border are therefore set on
            // every call, so one cell's colours never carry into the next.
            cell.setBorder(null);
            if(isSelected)
                cell.setBackground(SELECTED_COLOR);
            else
                cell.setBackground(Color.WHITE);
            // The tooltip shows the plugin's file or atlas folder path as recorded by makeData.
            if(column == 0 && pluginName != null)
                cell.setToolTipText(pluginFileMap.get(pluginName).toString());
            return cell;
        }
        
    }
    
    /**
     * Builds sorted table rows from the plugin directory and then the atlas directory, and puts
     * each name-to-file pair into fileMap unless fileMap is null. A .jar or .zip qualifies only if
     * its name does not start with "replace_" and no sibling file named after it plus ".delete"
     * exists; that marker is how removePlugin hides a plugin before a restart.
     */
    private static Vector<Vector<Object>> makeData(final Map<String, File> fileMap){
        Vector<Vector<Object>> someData = new Vector<Vector<Object>>();
        File pluginDir = Platform.getPluginDir();
        // listFiles returns null when the directory is missing or unreadable, which gives no
        // plugin rows instead of an exception.
        File[] pluginFiles = pluginDir.listFiles();
        
        if(pluginFiles != null){
            for(File file : pluginFiles){
                if((file.getName().endsWith(".jar")
                        || file.getName().endsWith(".zip"))
                        && !file.getName().startsWith("replace_"))
                {
                    File deleteFile = new File(file.getParent(), file.getName() + ".delete");
                    
                    if(!deleteFile.exists()){
                        Vector<Object> dataCurrent = new Vector<Object>();
                        try{
                            final Object plugin = Mango.loadPlugin(file, false);
                            // The name is recorded before the type checks, so a plugin that
                            // matches none of the listed types still enters the map even though
                            // its row is dropped.
                            if(fileMap != null) fileMap.put(PluginManager.getPluginName(plugin), file);
                            
                            // The first matching type wins, so an object implementing several of
                            // these types is listed once, under the earliest check.
                            if (plugin instanceof WritableHeader) {
                                WritableHeader writableHeader = (WritableHeader) plugin;
                                dataCurrent.add(writableHeader);
                                dataCurrent.add(getPluginVersion(writableHeader));
                            } else if (plugin instanceof ReadableHeader) {
                                ReadableHeader readableHeader = (ReadableHeader) plugin;
                                dataCurrent.add(readableHeader);
                                dataCurrent.add(PluginManager.getPluginVersion(readableHeader));
                            } else if (plugin instanceof Atlas) {
                                Atlas atlasPlugin = (Atlas) plugin;
                                dataCurrent.add(atlasPlugin);
                                dataCurrent.add(PluginManager.getPluginVersion(atlasPlugin));
                            } else if (plugin instanceof ImageLoader) {
                                ImageLoader imageLoader = (ImageLoader) plugin;
                                dataCurrent.add(imageLoader);
                                dataCurrent.add(PluginManager.getPluginVersion(imageLoader));
                            } else if (plugin instanceof SurfacePlugin) {
                                SurfacePlugin surfacePlugin = (SurfacePlugin) plugin;
                                dataCurrent.add(surfacePlugin);
                                dataCurrent.add(PluginManager.getPluginVersion(surfacePlugin));
                            } else if (plugin instanceof MangoPlugin) {
                                MangoPlugin mangoPlugin = (MangoPlugin) plugin;
                                dataCurrent.add(mangoPlugin);
                                dataCurrent.add(PluginManager.getPluginVersion(mangoPlugin));
                            } else if (plugin instanceof SurfaceFormat) {
                                SurfaceFormat surfaceFormat = (SurfaceFormat) plugin;
                                dataCurrent.add(surfaceFormat);
                                dataCurrent.add(PluginManager.getPluginVersion(surfaceFormat));
                            }
                            
                            // hasPluginURL is true only for a MangoPluginType, so the cast in the
                            // click handler holds; the URL is fetched again at click time.
                            if (hasPluginURL(plugin)) {
                                final JButton button = new JButton("Visit Website");
                                button.addActionListener(new ActionListener(){
                                    
                                    public void actionPerformed(ActionEvent ae) {
                                        MangoPluginType pluginType = (MangoPluginType) plugin;
                                        BrowserLauncher.openURL(pluginType.getPluginURL().toString());
                                    }
                                });
                                dataCurrent.add(button);
                            } else {
                                dataCurrent.add("");
                            }
                            // Status placeholder, later replaced by checkVersionInfo.
                            dataCurrent.add("");
                        }catch(Exception ex){
                            System.err.println("PluginManager.getData(): " + ex.getMessage());
                        }catch(Error ex){
                            System.err.println("PluginManager.getData(): " + ex.getMessage());
                        }
                        // A row reaches four entries only when a type matched. An unmatched plugin
                        // gets just the Support and Status entries (two), and a failure part way
                        // leaves fewer, so neither kind of row is shown.
                        if(dataCurrent.size() == 4)
                            someData.add(dataCurrent);
                    }
                }
            }
        }
        
        File atlasDir = Platform.getAtlasDir();
        File[] atlasFiles = atlasDir.listFiles();
        if(atlasFiles != null){
            for(File file : atlasFiles){
                // Atlases are directories whose path ends in ".atlas"; plain files with that
                // ending are ignored.
                if(file.isDirectory() && file.toString().endsWith(".atlas")){
                    try{
                        // An AtlasFormatException from a malformed folder skips only that atlas.
                        final AtlasFSL atlas = new AtlasFSL(file);
                        if(fileMap != null) fileMap.put(getPluginName(atlas), file);
                        
                        Vector<Object> dataCurrent = new Vector<Object>();
                        dataCurrent.add(atlas);
                        
                        if (atlas instanceof AtlasFSL) {
                            // Atlas rows show the word "Atlas" in the Version column instead of a
                            // version number.
                            dataCurrent.add("Atlas");
                        } else {
                            dataCurrent.add(getPluginVersion(atlas));
                        }
                        
                        if (hasPluginURL(atlas)) {
                            final JButton button = new JButton("Visit Website");
                            button.addActionListener(new ActionListener(){
                                
                                public void actionPerformed(ActionEvent ae) {
                                    MangoPluginType pluginType = (MangoPluginType) atlas;
                                    BrowserLauncher.openURL(pluginType.getPluginURL().toString());
                                }
                            });
                            dataCurrent.add(button);
                        } else {
                            dataCurrent.add("");
                        }
                        
                        // A single space rather than an empty string; checkVersionInfo writes " "
                        // again for AtlasFSL rows.
                        dataCurrent.add(" ");
                        someData.add(dataCurrent);
                    }catch(AtlasFormatException ex){
                        System.err.println("PluginManager.getData(): " + ex.getMessage());
                    }
                }
            }
        }
        
        // Sorts by plugin name with String.compareTo, which is case-sensitive: "Zeta" comes before
        // "alpha" because uppercase letters sort first.
        Collections.sort(someData, new PluginDataComparator());
        return someData;
    }
    
    /**
     * Computes each row's status on a new thread, writes it into column 3 of the shared row
     * vectors and queues a repaint for each row. The first matching case wins: an old plugin gets
     * MESSAGE_UPDATE, an AtlasFSL a blank, a plugin with a newer release MESSAGE_NEW, one needing
     * a later host version MESSAGE_VERSION plus that minimum, and any other plugin an empty
     * string.
     */
    private void checkVersionInfo(){
        Thread workThread = new Thread(new Runnable(){
            
            public void run() {
                Iterator<Vector<Object>> it = data.iterator();
                while(it.hasNext()){
                    Vector<Object> vec = it.next();
                    Object plugin = vec.get(0);
                    // All three checks run for every row, even when the first one decides the
                    // result.
                    boolean isOldPlugin = PluginManager.isOldPlugin(plugin);
                    boolean hasNewVersion = PluginManager.hasNewVersion(plugin);
                    boolean supportsMangoVersion = PluginManager.supportsCurrentMangoVersion(plugin);
                    if(isOldPlugin)
                        vec.set(3, " " + MESSAGE_UPDATE);
                    else if (plugin instanceof AtlasFSL) {
                        vec.set(3, " ");
                    } else if(hasNewVersion)
                        vec.set(3, " " + MESSAGE_NEW);
                    else if(!supportsMangoVersion)
                        vec.set(3, " " + MESSAGE_VERSION + " "
                            + PluginManager.getMinimumSupportedMangoVersion(plugin));
                    else
                        vec.set(3, "");
                    // The repaint goes through invokeLater because Swing components may only be
                    // touched on the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable(){
                        
                        public void run(){
                            table.repaint();
                        }
                    });
                }
            }
        });
        workThread.start();
    }
    
    /**
     * Lets the user pick a .jar or .zip and installs it through Mango.addPlugin. On success it
     * stores the file's folder as the last used directory and reloads the table; on failure it
     * shows an error dialog and the table is unchanged.
     */
    private void addPlugin(){
        File selectedFile = ViewerMenuAction.makeOpenFileChooser(new String[]{
                PluginManager.EXTENSIONS[1],PluginManager.EXTENSIONS[0]},
                    mango.getLoadFileDirectory(), "All JAR Files");
        if(selectedFile != null){
            boolean success = Mango.addPlugin(selectedFile, true);
            if(success){
                mango.setLastAccessedDirectory(selectedFile.getParent());
                updateTableData();
            }else
                Mango.getInstance().showErrorDialog(
                    "There was a problem loading this plugin!", "Plugin Error");
        }
    }
    
    /**
     * Picks an atlas folder with the platform's folder chooser and installs it through
     * Mango.addAtlas. If no platform flag matches or the user cancels, selectedFile stays null and
     * nothing changes.
     */
    public void addAtlas(){
        File selectedFile = null;
        if(PlatformSpecificSafe.isMac)
            selectedFile = FileChooserOpen.makeMacintoshOpenFolderChooser(Mango.getInstance().getToolBox(), mango.getLoadFileDirectory());
        else if(PlatformSpecificSafe.isWindows
                || PlatformSpecificSafe.isUnix)
            selectedFile = FileChooserOpen.makeWindowsOpenFolderChooser(null, mango.getLoadFileDirectory());
        if(selectedFile != null){
            Mango.addAtlas(selectedFile);
            updateTableData();
            // Unlike addPlugin, stores the chosen folder itself, not its parent, as the last
            // accessed directory.
            mango.setLastAccessedDirectory(selectedFile.toString());
            updateTableData();
        }
    }
    
    /**
     * Exact, case-sensitive match against UNREMOVABLE: "AtlasTD.jar" is protected but
     * "atlastd.jar" is not.
     */
    private boolean checkForUnremovable(String name){
        for (int ctr = 0; ctr < PluginManager.UNREMOVABLE.length; ctr++){
            if(name.equals(PluginManager.UNREMOVABLE[ctr]))
                return true;
        }
        return false;
    }
    
    /**
     * A .jar or .zip plugin is only marked with a ".delete" file and goes away after a restart, while an
     * atlas folder is deleted right away. The table refreshes in both cases, even if creating the
     * marker failed.
     */
    public void removePlugin(){
        int row = table.getSelectedRow();
        if(row >= 0){
            String pluginName = getPluginName(table.getValueAt(row, 0));
            // The row's plugin name is the only link back to its file, through pluginFileMap.
            File file = pluginFileMap.get(pluginName);
            String name = null;
            if (file != null) name = file.getName();
            if(name != null){
                // Tested by substring anywhere in the file name, and checked before ".atlas".
                if(name.indexOf(".jar") != -1 || name.indexOf(".zip") != -1){
                    // The marker is the file name plus ".delete" in the plugin directory, the same
                    // name makeData checks, so the following refresh hides the row.
                    File deleteFile = new File(Platform.getPluginDir(), name + ".delete");
                    try {
                        deleteFile.createNewFile();
                    } catch (Exception ex) {
                        System.err.println("removePlugin(): " + ex.getMessage());
                    }
                    // Refreshing reloads every remaining plugin from disk.
                    updateTableData();
                    mango.showWarningDialog("Please restart Mango to remove the selected plugin.  " ,
                            "Plugin Updated");
                }else if(name.indexOf(".atlas") != -1){
                    File deleteFile = new File(Platform.getAtlasDir(), name);
                    // Deletes the atlas folder by path; the refresh then omits it once makeData no
                    // longer finds the directory.
                    Utilities.deleteFolder(deleteFile.toString());
                    updateTableData();
                    mango.showWarningDialog("Please restart Mango to remove the deleted atlas.  " ,
                            "Plugin Updated");
                }
            }
        }
    }
    
    /**
     * Stores the button and starts it disabled, since nothing is selected yet; it must be called
     * before the table can fire selection events.
     */
    public void setRemoveButton(JButton button){
        removeButton = button;
        removeButton.setEnabled(false);
    }
    
    /**
     * The add popup is anchored to this button, so it must be set before showAddOptions is called.
     */
    public void setAddButton(JButton button){
        addButton = button;
    }
    
    /**
     * Builds one menu item per ACTIONS entry, each routed to actionPerformed by its "show" + index
     * command; the constructor calls it.
     */
    public void makePopupMenu(){
        popup = new JPopupMenu();
        JMenuItem mi;
        for(int ctr = 0; ctr < ACTIONS.length; ctr++){
            mi = new JMenuItem(ACTIONS[ctr]);
            mi.setActionCommand("show" + ctr);
            mi.addActionListener(this);
            popup.add(mi);
        }
        popup.addPopupMenuListener(this);
    }
    
    /**
     * Records when the popup was dismissed without a choice; only this panel's popup counts.
     */
    public void popupMenuCanceled(PopupMenuEvent pme){
        if(pme.getSource() == popup)
            popupTimeCanceled = new Date().getTime();
    }
    
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme){
    }
    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme){
    }
    
    /**
     * Shows the add menu 2 pixels right and 35 pixels down from the add button, unless the popup
     * was canceled within the last 250 ms. Clicking the add button while the menu is open cancels
     * the menu first. For example, a cancel at 10,000 ms and a click handled at 10,080 ms give 80
     * ms, so the menu stays closed instead of reopening.
     */
    public void showAddOptions(){
        long timeSinceCancel = new Date().getTime() - popupTimeCanceled; 
        if(timeSinceCancel > 250){
            popup.show(addButton, 2, 35);
        }
    }
    
    /**
     * "show0" runs addPlugin and "show1" runs addAtlas; any other command does nothing.
     */
    public void actionPerformed(ActionEvent ae){
        String command = ae.getActionCommand();
        if(command.indexOf("show0") != -1)
            addPlugin();
        else if(command.indexOf("show1") != -1)
            addAtlas();
        else if(command.indexOf("show2") != -1){
        }
    }
    
    // helper methods
    public static String getPluginName(final Object obj){
        // Asks MangoPluginType for the name first. IncompatibleClassChangeError, the supertype of
        // AbstractMethodError, is thrown when a plugin class built against an older interface
        // lacks that method. If the result is still null, the older type-specific name methods are
        // tried in order; null input or an unknown type returns null.
        String name = null;
        if(obj != null){
            if(obj instanceof MangoPluginType)
                try{
                    MangoPluginType pluginType = (MangoPluginType)obj;
                    name = pluginType.getPluginName();
                }catch(IncompatibleClassChangeError err){
                    // old plugin code
                }
            if(name == null){
                if(obj instanceof MangoPlugin){
                    MangoPlugin mangoPlugin = (MangoPlugin)obj;
                    name = mangoPlugin.getPluginName();
                }else if(obj instanceof SurfacePlugin){
                    SurfacePlugin surfacePlugin = (SurfacePlugin)obj;
                    name = surfacePlugin.getPluginName();
                }else if(obj instanceof Atlas){
                    Atlas atlas = (Atlas)obj;
                    name = atlas.getName();
                }else if(obj instanceof ImageLoader){
                    ImageLoader imageLoader = (ImageLoader)obj;
                    name = imageLoader.getName();
                }else if(obj instanceof ReadableHeader){
                    ReadableHeader readableHeader = (ReadableHeader)obj;
                    name = readableHeader.getPluginName();
                }
            }
        }
        return name;
    }
    
    /**
     * Builds a Version from MangoPluginType.getVersion, or from null when the object is not that
     * type or the call fails, so callers always receive a Version object.
     */
    public static Version getPluginVersion(final Object obj){
        String versionStr = null;
        if(obj != null && obj instanceof MangoPluginType)
            try{
                MangoPluginType pluginType = (MangoPluginType)obj;
                versionStr = pluginType.getVersion();
            }catch(IncompatibleClassChangeError err){
                // old plugin code
            }
        return new Version(versionStr);
    }
    
    /**
     * True only for a MangoPluginType whose getPluginURL returns non-null; a method missing in old
     * plugin code counts as no URL.
     */
    public static boolean hasPluginURL(final Object obj){
        if(obj != null && obj instanceof MangoPluginType)
            try{
                MangoPluginType pluginType = (MangoPluginType)obj;
                URL url = pluginType.getPluginURL();
                if(url == null)
                    return false;
                else
                    return true;
            }catch(IncompatibleClassChangeError err){
                // old plugin code
            }
        return false;
    }
    
    /**
     * Rebuilds the whole list from disk with no file map, reloading every plugin, and stops at the
     * first row whose plugin reports a newer version.
     */
    public static boolean hasNewVersionsAvailable(){
        Vector<Vector<Object>> data = PluginManager.makeData(null);
        Iterator<Vector<Object>> it = data.iterator();
        while(it.hasNext()){
            Vector<Object> vec = it.next();
            Object plugin = vec.get(0);
            if(PluginManager.hasNewVersion(plugin))
                return true;
        }
        return false;
    }
    
    /**
     * Asks the plugin itself; objects that are not MangoPluginType, and old plugin code, report no
     * new version.
     */
    public static boolean hasNewVersion(final Object obj){
        if(obj != null && obj instanceof MangoPluginType)
            try{
                MangoPluginType pluginType = (MangoPluginType)obj;
                return pluginType.hasNewerVersion();
            }catch(IncompatibleClassChangeError err){
                // old plugin code
            }
        return false;
    }
    
    /**
     * Compares the plugin's minimum required version with the version written in this method. If
     * isLessThan reports "3.0.2" below a minimum such as "3.1", the result is false and the row
     * gets MESSAGE_VERSION. Anything that cannot be asked, including old plugin code, is treated
     * as supported.
     */
    public static boolean supportsCurrentMangoVersion(final Object obj){
        if(obj != null && obj instanceof MangoPluginType)
            try{
                MangoPluginType pluginType = (MangoPluginType)obj;
                Version mangoVersionSupported = new Version(pluginType.getMinimumVersionSupported());
                Version mangoVersionCurrent = new Version("3.0.2");
                return !(mangoVersionCurrent.isLessThan(mangoVersionSupported));
            }catch(IncompatibleClassChangeError err){
                // old plugin code
            }
        return true;
    }
    
    /**
     * Supplies the version shown after MESSAGE_VERSION; returns null for objects that cannot be
     * asked.
     */
    public static Version getMinimumSupportedMangoVersion(final Object obj){
        if(obj != null && obj instanceof MangoPluginType)
            try{
                MangoPluginType pluginType = (MangoPluginType)obj;
                return new Version(pluginType.getMinimumVersionSupported());
            }catch(IncompatibleClassChangeError err){
                // old plugin code
            }
        return null;
    }
    
    /**
     * Old means not a MangoPluginType at all, or one lacking getMinimumVersionSupported. The call
     * is made only to probe for that method, and its result is discarded. Null counts as not old.
     */
    public static boolean isOldPlugin(final Object obj){
        if(obj != null){
            if(obj instanceof MangoPluginType)
                try{
                    MangoPluginType pluginType = (MangoPluginType)obj;
                    pluginType.getMinimumVersionSupported();
                }catch(IncompatibleClassChangeError err){
                    // old plugin code
                    return true;
                }
            else
                // old plugin code
                return true;
        }
        return false;
    }
    
    /**
     * Orders rows by the name of the plugin object in each row's first entry.
     */
    static class PluginDataComparator implements Comparator<Vector<Object>>{
        
        public int compare(Vector<Object> o1, Vector<Object> o2) {
            return getPluginName(o1.get(0)).compareTo(getPluginName(o2.get(0)));
        }
    }
}
