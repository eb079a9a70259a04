/*
 * Shows installed plugins and atlas folders in a read-only four-column table (Name, Version,
 * Support, Status) and lets the user add or remove them. makeData scans the plugin folder for jar
 * and zip files and the atlas folder for ".atlas" directories, loads each one and builds one row
 * per item, then sorts the rows by plugin name. updateTableData puts those rows into the table
 * model, records each name's file in pluginFileMap for tooltips and removal, and starts
 * checkVersionInfo. That method fills the Status column on a background thread and posts repaints
 * back to the event thread. The add button opens a popup whose items reach addPlugin or addAtlas
 * through actionPerformed. removeButton is used by the selection and mouse handlers, so
 * setRemoveButton must be called before the user works with the table.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.MangoPluginType;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFormatException;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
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
import java.io.Serializable;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class PluginManagerDialog extends JPanel implements PopupMenuListener, ActionListener {
    
	/**
	 * Anchor for the add popup in showAddOptions; it stays null until setAddButton is called.
	 */
	private JButton addButton;
	private JButton removeButton;
	private JPopupMenu popup;
	
	/**
	 * One instance renders all four columns: plugin objects are shown by name, JButton values are
	 * returned as the cell itself, and everything else goes to the default label rendering.
	 */
	class CustomTableCellRenderer extends DefaultTableCellRenderer{
		
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel cell = null;
				// Strings, Version values and buttons give null here, so only column 0 takes the
				// first branch.
				String pluginName = PluginManagerDialog.getPluginName(value);
				
				if(pluginName != null) {
					cell = (JLabel)super.getTableCellRendererComponent(aTable, PluginManagerDialog.getPluginName(value), isSelected, hasFocus, row, column);
				} else if(value instanceof JButton) {
					return (JButton)value;
				} else {
					cell = (JLabel) super.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);
				}
				
				//Status column: messages asking for an update or a newer Mango version are shown in red
				if(column == 3) {
					// A substring test, so " Requires Mango 3.2" matches MESSAGE_VERSION and turns
					// red, while " New version available!" stays black.
					if(cell.getText().indexOf(MESSAGE_UPDATE) != -1) {
						cell.setForeground(Color.RED);
					} else if(cell.getText().indexOf(MESSAGE_VERSION) != -1) {
						cell.setForeground(Color.RED);
					} else {
						cell.setForeground(Color.BLACK);
					}
				} else {
					cell.setForeground(Color.BLACK);
				}
				
				// Removes the focus border the default renderer adds, so the focused cell looks
				// like the others.
				cell.setBorder(null);
	
				if(isSelected) cell.setBackground(SELECTED_COLOR);
				else cell.setBackground(Color.WHITE);
				
				if(column == 0 && pluginName != null) {
					// The tooltip shows the jar path or atlas folder that makeData recorded under
					// this name.
					cell.setToolTipText(pluginFileMap.get(pluginName).toString());
				}
					
				return cell;
		}
		
	}
	
	/**
	 * Orders rows by the name of their column 0 object using String.compareTo, so the order is
	 * case-sensitive: "Zeta" sorts before "alpha".
	 */
	static class PluginDataComparator implements Comparator<Vector<Object>>, Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Sorts alphabetically by plugin name
		 */
		@Override
		public int compare(Vector<Object> o1, Vector<Object> o2) {
			return PluginManagerDialog.getPluginName(o1.get(0)).compareTo(PluginManagerDialog.getPluginName(o2.get(0)));
		}
	}
	
	/**
	 * For a given plugin object, retrieves the name of the plugin
	 * @param obj
	 * @return Plugin name, or null
	 */
	public static String getPluginName(Object obj) {
		String name = null;
		
		if(obj != null) {
			// MangoPluginType is tried first. A plugin built against a different form of that
			// interface throws AbstractMethodError or IncompatibleClassChangeError, which is
			// logged, and the older naming path below is used instead.
			if(obj instanceof MangoPluginType) {
				try {
					MangoPluginType mpt = (MangoPluginType) obj;
					name = mpt.getPluginName();
				} catch(java.lang.AbstractMethodError err) {
					AppLogger.error(err);
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
				}
			} 
 
			//Else, try traditional plugin naming
			if(name == null) {
				try {
					if(obj instanceof MangoPlugin) {
						MangoPlugin mangoPlugin = (MangoPlugin) obj;
						name = mangoPlugin.getPluginName();
					} else if(obj instanceof SurfacePlugin) {
						SurfacePlugin surfacePlugin = (SurfacePlugin) obj;
						name = surfacePlugin.getPluginName();
					} else if(obj instanceof Atlas) {
						Atlas atlas = (Atlas) obj;
						name = atlas.getPluginName();
					} else if(obj instanceof ImageLoader) {
						ImageLoader imageLoader = (ImageLoader) obj;
						name = imageLoader.getPluginName();					
					} else if(obj instanceof ReadableHeader) {
						ReadableHeader readableHeader = (ReadableHeader) obj;
						name = readableHeader.getPluginName();	
					}
				} catch(java.lang.AbstractMethodError err) {
					AppLogger.error(err);
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
				}
			}
		}
		
		return name;
	}
	
	/**
	 * Checks if any of the installed plugins have newer versions available
	 * 
	 * @return True if newer versions are available, false otherwise
	 */
	public static boolean hasNewVersionsAvailable() {
		// Builds a fresh row set, which reloads every plugin, and passes no map. It returns true
		// at the first plugin that reports a newer version.
		Vector<Vector<Object>> data = makeData(null);

		for(Iterator<Vector<Object>> it = data.iterator(); it.hasNext();) {
			Vector<Object> vec = it.next();			
			Object plugin = vec.get(0);
			
			if(hasNewVersion(plugin)) return true;
		}
		
		return false;
	}
	
	/**
	 * @param  obj
	 * @return True if this plugin is supported 
	 */
	public static boolean supportsCurrentMangoVersion(Object obj) {
		Version mangoVersionSupported = null;
		Version mangoVersionCurrent = null;		
		
		// Only a MangoPluginType whose declared minimum is above the running version gives false.
		// For example, a minimum of 3.1 with Mango at 3.0 makes isLessThan true. Other types and
		// linkage errors count as supported.
		if(obj != null  && obj instanceof MangoPluginType) {
			try {
				MangoPluginType mpt = (MangoPluginType) obj;
				mangoVersionSupported = new Version(mpt.getMinimumVersionSupported()); 
				mangoVersionCurrent = new Version(Mango.getVersionString());
				
				return !mangoVersionCurrent.isLessThan(mangoVersionSupported);
			} catch(java.lang.IncompatibleClassChangeError err) {
				AppLogger.errorMinimal(err);
				return true;
			}
		} 

		return true;
	}
	
	/**
	 * Gets the minimum Mango version supported by a plugin
	 * @param  obj
	 * @return Minimum supported Mango version, or null if none is given
	 */
	private static Version getMinimumSupportedMangoVersion(Object obj) {
		if(obj != null  && obj instanceof MangoPluginType) {
			try {
				MangoPluginType mpt = (MangoPluginType) obj;
				// The result is appended to the "Requires Mango" status text in checkVersionInfo.
				return new Version(mpt.getMinimumVersionSupported());
			} catch(java.lang.IncompatibleClassChangeError err) {
				AppLogger.error(err);
				return null;
			}
		} 
	
		return null;
	}
	
	/**
	 * @param  obj
	 * @return Version of this plugin
	 */
	private static Version getPluginVersion(Object obj) {
		// For objects that are not MangoPluginType, or after a linkage error, versionStr stays
		// null and is passed to Version as is.
		String versionStr = null;
		
		if(obj != null) {
			if(obj instanceof MangoPluginType) {
				try {
					MangoPluginType mpt = (MangoPluginType) obj;
					versionStr = mpt.getVersion();
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
				}
			} 
		}
		
		return new Version(versionStr);
	}
	
	/**
	 * @param obj
	 * @return True if this plugin has a newer version, false otherwise 
	 */
	private static boolean hasNewVersion(Object obj) {
		// Delegates to the plugin's own check; any other type, or a linkage error, counts as
		// having no newer version.
		if(obj != null) {
			if(obj instanceof MangoPluginType) {
				try {
					MangoPluginType mpt = (MangoPluginType) obj;
					return mpt.hasNewerVersion();
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
					return false;
				}
			} 
		}
		
		return false;
	}
	
	/**
	 * Decides whether a row gets a Support Page button: true only for a MangoPluginType that
	 * returns a non-null URL.
	 */
	private static boolean hasPluginURL(Object obj) {
		if(obj != null) {
			if(obj instanceof MangoPluginType) {
				try {
					MangoPluginType mpt = (MangoPluginType) obj;
					URL url = mpt.getPluginURL();
					
					if(url == null) {
						return false;
					} else {
						return true;
					}
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
					return false;
				}
			} 
		}
		
		return false;		
	}
	
	/**
	 * @param  obj
	 * @return True if this plugin is considered old, false otherwise
	 */
	private static boolean isOldPlugin(Object obj) {
		// "Old" means the object is not a MangoPluginType, or it throws a linkage error when asked
		// for its minimum version. The version value is only logged. A null object gives false.
		if(obj != null) {
			if(obj instanceof MangoPluginType) {
				try {
					MangoPluginType mpt = (MangoPluginType) obj;
					String version = mpt.getMinimumVersionSupported();
					
					if(AppLogger.isDebugEnabled()) {
						AppLogger.debug("Plugin " + obj + " request version " + version);
					}
					
					return false;
				} catch(java.lang.IncompatibleClassChangeError err) {
					AppLogger.error(err);
					return true;
				}
			} else {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each kept row holds four entries: the plugin object, its Version (or "Atlas"), a JButton or
	 * "", and a status placeholder. The map may be null when only the rows are wanted.
	 */
	private static Vector<Vector<Object>> makeData(Map<String, File> pluginFileMap) {
		Vector<Vector<Object>> someData = new Vector<Vector<Object>>();
		//Go through plugin folder
		File pluginDir = Platform.getPluginDir();
		
		File[] pluginFiles = pluginDir.listFiles();
		if(pluginFiles != null) {
			for(File file : pluginFiles) {
				// Files named with a "replace_" prefix are skipped. A jar is also hidden once a
				// companion file exists, such as foo.jar.delete for foo.jar, which is what
				// removePlugin creates.
				if((file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) && !file.getName().startsWith("replace_")) {
					File deleteFile = new File(file.getParent(), file.getName() + ".delete");
					
					if(!deleteFile.exists()) {
						Vector<Object> dataCurrent = new Vector<Object>();
						
						try {
							Object loaded = Mango.loadPlugin(file, false);
							
							if(pluginFileMap != null) {
								// Keyed by name, so a later file whose plugin has the same name
								// replaces the earlier entry in listFiles order.
								pluginFileMap.put(getPluginName(loaded), file);
							}
							
							//Image types
							if(loaded instanceof WritableHeader) {
								// WritableHeader is tested before ReadableHeader. An object
								// matching none of these types gets no name or version entries.
								WritableHeader writableHeader = (WritableHeader)loaded;
								dataCurrent.add(writableHeader);
								dataCurrent.add(getPluginVersion(writableHeader));
							} else if(loaded instanceof ReadableHeader) {
								ReadableHeader readableHeader = (ReadableHeader)loaded;
								dataCurrent.add(readableHeader);
								dataCurrent.add(getPluginVersion(readableHeader));
							}
							
							//Atlas
							else if(loaded instanceof Atlas) {
								Atlas atlasPlugin = (Atlas)loaded;
								dataCurrent.add(atlasPlugin);
								dataCurrent.add(getPluginVersion(atlasPlugin));
							} else if(loaded instanceof ImageLoader) {
								ImageLoader imageLoader = (ImageLoader)loaded;
								dataCurrent.add(imageLoader);
								dataCurrent.add(getPluginVersion(imageLoader));
							} 
							
							//Surfaces
							else if(loaded instanceof SurfacePlugin) {
								SurfacePlugin surfacePlugin = (SurfacePlugin)loaded;
								dataCurrent.add(surfacePlugin);
								dataCurrent.add(getPluginVersion(surfacePlugin));
							} 
							
							//Other types
							else if(loaded instanceof MangoPlugin) {
								MangoPlugin mangoPlugin = (MangoPlugin)loaded;
								dataCurrent.add(mangoPlugin);
								dataCurrent.add(getPluginVersion(mangoPlugin));
							} 
							
							//Surface formats
							else if(loaded instanceof SurfaceFormat) {
								SurfaceFormat surfaceFormat = (SurfaceFormat)loaded;
								dataCurrent.add(surfaceFormat);
								dataCurrent.add(getPluginVersion(surfaceFormat));
							}
							
							//Support link (represented as JButton)
							if(hasPluginURL(loaded)) {
								// A final copy lets the anonymous listener reach the loaded
								// object.
								final Object loadedStored = loaded;
								
								JButton button = new JButton("Support Page");

								button.addActionListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent ae) {
										MangoPluginType mpt = (MangoPluginType) loadedStored;
										DesktopUtilities.openURL(mpt.getPluginURL().toString());
									}});			
								
								dataCurrent.add(button);
							}
							else {
								dataCurrent.add("");
							}
							
							//Push back placeholder for version check info
							dataCurrent.add("");
						} catch (Exception ex) {
							AppLogger.error(ex);
						} catch (Error err) {
							AppLogger.error(err);
						}
						
						//Theoretically safe to add now.  At this point, size should be 4
						if(dataCurrent.size() == 4) {
							someData.add(dataCurrent);
						}
					}
				}
			}
		}
		
		//Atlas
		final File atlasDir = Platform.getAtlasDir();
		File[] atlasFiles = atlasDir.listFiles();
		if(atlasFiles != null) {
			for(File file : atlasFiles) {
				// Only directories whose path ends in ".atlas" are treated as atlases.
				if(file.isDirectory() && file.toString().endsWith(".atlas")) {
					try {					
						// The map entry and row are added only after the constructor succeeds, so
						// a malformed folder is logged and left out of both.
						final AtlasFSL atlas = new AtlasFSL(file);
						
						if(pluginFileMap != null) {
							pluginFileMap.put(getPluginName(atlas), file);
						}
						
						Vector<Object> dataCurrent = new Vector<Object>();					
						
						//Atlases are saved specially and receive the special designation 'Atlas' under version
						dataCurrent.add(atlas);
						dataCurrent.add("Atlas");
						
						//Support link (represented as JButton)
						if(hasPluginURL(atlas)) {							
							JButton button = new JButton("Support Page");

							button.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent ae) {
									MangoPluginType mpt = (MangoPluginType) atlas;
									DesktopUtilities.openURL(mpt.getPluginURL().toString());
								}});					
							
							dataCurrent.add(button);		
						} else {
							dataCurrent.add("");
						}
						
						//For version check info
						dataCurrent.add(" ");
						
						someData.add(dataCurrent);	
					} catch(AtlasFormatException ex) {
						AppLogger.error(ex);
					}
				}
			}
		}
		
		// Sorting runs after both scans, so atlases are interleaved with plugins alphabetically.
		Collections.sort(someData, new PluginDataComparator());
		
		return someData;
	}
	
	/**
	 * Milliseconds of the last popup cancel. It is zero until the first cancel, so the first
	 * showAddOptions call always opens the popup.
	 */
	private long popupTimeCanceled;
	/**
	 * Rows from the latest makeData. DefaultTableModel keeps this same Vector, so values written
	 * into its rows appear on the next repaint.
	 */
	private Vector<Vector<Object>> data;
	private final Map<String, File> pluginFileMap = new HashMap<String, File>();
	
	private final DefaultTableModel model;
	private final JScrollBar scrollBar;
	private final JTable table;
	
	private final Mango mango;
	
	/**
	 * While true, the next scroll adjustment jumps the bar to the bottom and then clears the flag.
	 */
	private boolean isAddingNewLine;

	
	private static final long serialVersionUID = 1L;	
	
	public static final Color BACKGROUND = Color.LIGHT_GRAY;
	public static final Color SELECTED_COLOR = new Color(177, 222, 255);
	public static final Dimension START_SIZE = new Dimension(575, 500);
	
	/**
	 * Each entry's index becomes the popup action command: "show0" leads to addPlugin and "show1"
	 * to addAtlas.
	 */
	public static final List<String> ACTIONS = CollectionUtilities.immutable(new String[]{"Select Plugin JAR File...", "Select Atlas Folder..."});
	
	public static final String MESSAGE_NEW     = "New version available!"; 
	/**
	 * MESSAGE_UPDATE and MESSAGE_VERSION are the texts the renderer matches to colour the status
	 * red.
	 */
	public static final String MESSAGE_UPDATE  = "Please update this plugin";
	public static final String MESSAGE_VERSION = "Requires Mango";
	public static final String TITLE             = "Plugin Manager";
	
	public PluginManagerDialog(Mango mango) {
		this.mango = mango;
		
		model = new DefaultTableModel();
		
		//Determines which cells are editable
		table = new JTable(model) {
			private static final long serialVersionUID = 1L; 
			public boolean isCellEditable(int row, int col) {
		    	//Note that the data/cell address is constant,  no matter where the
		        //cell appears onscreen.
		        return false;
		    }
		};
		
		// Must run after the table exists, because it sets the table's column widths and
		// renderers.
		updateTableData();
		
		table.getTableHeader().setReorderingAllowed(false); 
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			// A press on a Support cell only marks its button selected. The click itself fires on
			// release.
			public void mousePressed(MouseEvent me) {
				//No row under the pointer, do nothing
				if(table.rowAtPoint(me.getPoint()) != -1) {
					// Compares the view position of model column 2. Because reordering is
					// disabled, this is always the third column.
					if(table.columnAtPoint(me.getPoint()) == table.convertColumnIndexToView(2)) {
						Object obj = table.getValueAt(table.rowAtPoint(me.getPoint()), table.convertColumnIndexToView(2));
						
						if(obj instanceof JButton) {
							JButton button = (JButton)obj;
							button.setSelected(true);
							
							table.repaint();
						}
					}
				}
			}
			
			public void mouseReleased(MouseEvent me) {
				//No row under the pointer, skip the button handling
				if(table.rowAtPoint(me.getPoint()) != -1) {
					// Uses the release row's button whatever the column. A press on row 1's
					// Support cell released over row 1's Name still clicks. Released over row 2,
					// it does not, because that row's button was never selected.
					Object obj = table.getValueAt(table.rowAtPoint(me.getPoint()), table.convertColumnIndexToView(2));
					if(obj instanceof JButton) {
						JButton button = (JButton)obj;
						if(button.isSelected()) button.doClick();
						button.setSelected(false);
						
						table.repaint();
					}					
				}
				
				// Clears the selected flag on every button, so a press that ended elsewhere leaves
				// nothing armed.
				for(int r = 0; r < table.getRowCount(); r++) {
					Object other = table.getValueAt(r, table.convertColumnIndexToView(2));
					if(other instanceof JButton) ((JButton)other).setSelected(false);
				}
				table.repaint();
				updateRemoveButton();
			}
		});
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
				        updateRemoveButton();
					}	
				});
		
		final JScrollPane scroller = new JScrollPane(table);
		scroller.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				//Clicked outside the rows, clear the selection
				if(table.rowAtPoint(me.getPoint()) <= 0) {
					table.clearSelection();
					removeButton.setEnabled(false);
				}
			}});
		scrollBar = scroller.getVerticalScrollBar();
		
		scrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent ae) {	
				//Keep bar focused bottom as updates are made
				if(isAddingNewLine) {
					// Moves the bar to its lowest position, which is the maximum minus the visible
					// amount.
					scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
					isAddingNewLine = false;
				}
			}});
		
		JPanel scrollerPanel = new JPanel(new BorderLayout());
		scrollerPanel.add(scroller, BorderLayout.CENTER);
		scrollerPanel.setBackground(BACKGROUND);
		scrollerPanel.setPreferredSize(new Dimension(500, 200));
		
		JPanel linkPanel = new JPanel();
		linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.X_AXIS));
		
		// The HTML only styles the text. The browser is opened by the mouse listener.
		JLabel linkLabel = new JLabel("<html>" +
			"<i><a href=\"http://plugins.example/mango/"+
			"/mango.html#pluginslist\">" +
			"Get more plugins...</a></i></html>");
		linkLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
		linkLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				DesktopUtilities.openURL("http://plugins.example/mango/"+
						"/mango.html#pluginslist");
			}
		});
		// Caps the label at its preferred size so BoxLayout does not stretch it and the glue can
		// spread the three links.
		linkLabel.setMaximumSize(linkLabel.getPreferredSize());
		
		JLabel linkLabel3 = new JLabel("<html>" +
				"<i><a href=\"http://plugins.example/mango/"+
				"/atlas_spec.html\">" +
				"Learn more about atlases...</a></i></html>");
		linkLabel3.setFont(new Font("SansSerif", Font.PLAIN, 11));
		linkLabel3.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				DesktopUtilities.openURL("http://plugins.example/mango/"+
						"/atlas_spec.html");
			}
		});
		linkLabel3.setMaximumSize(linkLabel3.getPreferredSize());
		
		JLabel linkLabel2 = new JLabel("<html>" +
				"<i><a href=\"http://plugins.example/mango/"+
				"/develop.html\">" +
				"Learn more about plugins...</a></i></html>");
		linkLabel2.setFont(new Font("SansSerif", Font.PLAIN, 11));
		linkLabel2.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				DesktopUtilities.openURL("http://plugins.example/mango/"+
						"/develop.html");
			}
		});
		linkLabel2.setMaximumSize(linkLabel2.getPreferredSize());
		
		// Layout order: strut, plugins link, glue, develop link, glue, atlas link, strut.
		linkPanel.add(Box.createHorizontalStrut(8));
		linkPanel.add(linkLabel);
		linkPanel.add(Box.createHorizontalGlue());
		linkPanel.add(linkLabel2);
		linkPanel.add(Box.createHorizontalGlue());
		linkPanel.add(linkLabel3);
		linkPanel.add(Box.createHorizontalStrut(8));
		
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(START_SIZE);
		this.setBackground(BACKGROUND);
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		this.add(scrollerPanel);
		this.add(linkPanel);
		
		makePopupMenu();
		checkVersionInfo();
	}
	
    public void actionPerformed(ActionEvent ae) {
    	String command = ae.getActionCommand();
    	
    	// Matches the commands that makePopupMenu gives to its items.
    	if(command.indexOf("show0") != -1) {
    		addPlugin();
    	} else if(command.indexOf("show1") != -1) {
    		addAtlas();
    	}
    }
	
    
	public void popupMenuCanceled(PopupMenuEvent pme) {
		// Records when the popup was cancelled, so a click on the add button that closed it does
		// not reopen it at once.
		if(pme.getSource() == popup) {
        	popupTimeCanceled = new Date().getTime();
        }
	}
	
	
	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}

	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {}
	    

    /**
     * A jar or zip is only flagged with a ".delete" file, so the plugin remains loaded until
     * restart. An atlas folder is deleted at once. A file name containing none of ".jar", ".zip"
     * and ".atlas" leaves the file untouched.
     */
    public void removePlugin() {
    	// Acts only when a row is selected; the file is found through the row's plugin name.
    	int row = table.getSelectedRow();
    	if(row >= 0) {
    		Object obj = table.getValueAt(row, 0);
    		String pluginName = getPluginName(obj);
    		File file = pluginFileMap.get(pluginName);
    		String name = null;
    		
    		if(file != null) {
    			name = file.getName();
	    	
	    		if(name != null) {
		    		if(name.indexOf(".jar") != -1 || name.indexOf(".zip") != -1) {
						//The jar file is not deleted here, a deletion flag is made instead
		    			File deleteFile = new File(Platform.getPluginDir(), name + ".delete");
						
						try {
							// createNewFile returning false for an existing marker is not an error
							// here, so removal goes on.
							deleteFile.createNewFile();
						} catch (Exception ex) {
							AppLogger.warn(ex);
							mango.showErrorDialog("There was a problem removing this " +
									"plugin!  See the console...", "Plugin Error");
							return;
						}
						
						updateTableData();
						mango.showWarningDialog("Please restart Mango to remove the " +
												"selected plugin.  ", "Plugin Updated");
						
						
			    	} else if(name.indexOf(".atlas") != -1) {
			    		File deleteFile = new File(Platform.getAtlasDir(), name);
						// An atlas folder is deleted from disk immediately, so the rebuild no
						// longer lists it.
						FileUtilities.deleteFolder(deleteFile.toString());
						
						updateTableData();
						mango.showWarningDialog("Please restart Mango to remove the " +
												"deleted atlas.  ", "Plugin Updated");
			    	}
	    		}
    		}
    	}
    }
    
    public void setAddButton(JButton button) {
    	this.addButton = button;
    }
    
    public void setRemoveButton(JButton button) {
    	this.removeButton = button;
    	// Removal starts disabled until a row is selected or clicked.
    	removeButton.setEnabled(false);
    }
    
	public void showAddOptions() {
		// For example, a cancel at time t followed by a click at t+100 ms gives 100, which is not
		// above 250, so the popup stays closed.
		long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
        
        //Prevent repeat if clicking in rapid succession
		if(timeSinceCancel > 250) {
        	// Opens the menu at offset (2, 35) from the add button's corner.
        	popup.show(addButton, 2, 35);
        }
	}
    
    private void addAtlas() {
    	// The result of Mango.addAtlas is not checked, and the table is rebuilt both before and
    	// after the directory is remembered.
    	File selectedFile = OpenFileDialog.showOpenFolderChooser(mango.getToolBox(), mango.getLoadFileDirectory());
		
		if(selectedFile != null) {
			Mango.addAtlas(selectedFile);
			updateTableData();
			
			mango.setLastAccessedDirectory(selectedFile.toString());
			
			updateTableData();
		}
    }
    
    private void addPlugin() {
    	File selectedFile = ViewerMenuAction.makeOpenFileChooser(new String[]{".jar", ".zip"}, mango.getLoadFileDirectory(), "All JAR Files");
	   		
   		if(selectedFile != null) {
   			// On failure an error is shown and the last directory is left unchanged.
   			boolean success = Mango.addPlugin(selectedFile, true);
   			
            if(success) {
            	mango.setLastAccessedDirectory(selectedFile.getParent());

            	updateTableData();
            } else {
            	Mango.getInstance().showErrorDialog("There was a problem loading this " +
            			"plugin!  See the console...", "Plugin Error");
            }
   		}
    }
    
    ///Each time the table data is built, checkVersionInfo is run

	
	private void checkVersionInfo() {
		// A shallow copy: a later updateTableData that replaces data does not change what this
		// thread iterates. The row vectors are still the model's own, so vec.set changes what the
		// table shows.
		final Vector<Vector<Object>> rows = new Vector<Vector<Object>>(data);
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				for(Iterator<Vector<Object>> it = rows.iterator(); it.hasNext();) {
					final Vector<Object> vec = it.next();						
					Object plugin = vec.get(0);
					
					boolean isOldPlugin = isOldPlugin(plugin);
					boolean hasNewVersion = hasNewVersion(plugin);
					boolean supportsMangoVersion = supportsCurrentMangoVersion(plugin);
					
					// Precedence: old plugin, then atlas (blank), then new version, then
					// unsupported Mango version, and otherwise empty. Only the first true case
					// sets the status.
					if(isOldPlugin) {
						vec.set(3, " " + MESSAGE_UPDATE);
						
					} else if(plugin instanceof AtlasFSL) {
						vec.set(3, " ");
						
					} else if(hasNewVersion) {
						vec.set(3, " " + MESSAGE_NEW);
						
						
					} else if(!supportsMangoVersion) {
						//Plugin does not support current Mango version
						vec.set(3, " " + MESSAGE_VERSION + " " + getMinimumSupportedMangoVersion(plugin));
						
					} else {
						vec.set(3, "");
					}
					
					//Make sure updates displayed
					SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
						public void run() {
							table.repaint();
						}});
				}
			}
		}, "PluginManager.checkVersionInfo() Thread");
		
		workThread.start();
	}

			
	private void makePopupMenu() {
        popup = new JPopupMenu();
        // Action commands are "show" plus the item index, matching what actionPerformed tests.
        for(int ctr = 0; ctr < ACTIONS.size(); ctr++) {
        	JMenuItem mi = new JMenuItem(ACTIONS.get(ctr));
        	mi.setActionCommand("show" + ctr);
        	mi.addActionListener(this);
        	popup.add(mi);
        }
        // Lets popupMenuCanceled record cancel times for showAddOptions.
        popup.addPopupMenuListener(this);
	}
	
	private void updateRemoveButton() {
		// Enables removal without checking whether a row is actually selected.
		removeButton.setEnabled(true);
	}
	
	private void updateTableData() {
		Vector<String> columnNames = new Vector<String>();
		columnNames.add("Name");
		columnNames.add("Version");
		columnNames.add("Support");
		columnNames.add("Status");
		
		model.getDataVector().removeAllElements();
		
		// Each rebuild loads every plugin again and adds to pluginFileMap.
		data = makeData(pluginFileMap);
		
		// setDataVector rebuilds the table columns, so the widths and renderers below must be
		// applied again after every call.
		model.setDataVector(data, columnNames);
		
		TableColumnModel cm = table.getColumnModel();
		
		CustomTableCellRenderer ctcr  = new CustomTableCellRenderer();
		
		cm.getColumn(0).setPreferredWidth(200);
		cm.getColumn(1).setPreferredWidth(65);
		cm.getColumn(2).setPreferredWidth(125);
		cm.getColumn(3).setPreferredWidth(175);
		
		cm.getColumn(0).setCellRenderer(ctcr);
		cm.getColumn(1).setCellRenderer(ctcr);
		cm.getColumn(2).setCellRenderer(ctcr);
		cm.getColumn(3).setCellRenderer(ctcr);
	
		// Each rebuild starts a new background status pass over the new rows.
		checkVersionInfo();
	}
}
