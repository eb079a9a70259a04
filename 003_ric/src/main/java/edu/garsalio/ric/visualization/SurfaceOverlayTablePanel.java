/*
 * Shows the surface overlays held by the OverlayPanel as a table with a name column and two toggle
 * buttons per row, and shows a centered "No overlays added." label when there are none.
 * updateTable rebuilds the rows and the button arrays from overlayPanel.getSurfaceOverlays(). The
 * cell renderer paints the button objects themselves, and a JTable does not pass clicks into
 * rendered components, so the mouse listener presses and fires those buttons by hand. Each
 * button's action command carries its overlay's list index, which actionPerformed parses to have
 * OverlayPanel edit, remove or search that overlay.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SurfaceOverlayTablePanel extends JPanel implements ActionListener  {
	
	private OverlayPanel overlayPanel;
	private JTable table;
	private JPanel noOverlaysPanel;
	/**
	 * Both arrays are indexed by the overlay's position in the list, not by table row; buttons1
	 * holds the "Options" buttons and buttons2 the "Remove" or "Update" buttons.
	 */
	private JToggleButton[] buttons1, buttons2;
	
	public static final DisplayNumberFormatter formatter=new DisplayNumberFormatter(0);
	
	//SERIAL VERSION UID
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor
	 */
	public SurfaceOverlayTablePanel(final OverlayPanel overlayPanelNew){
		super();
		overlayPanel = overlayPanelNew;
		
		DefaultTableModel model = new DefaultTableModel();
		// Cells never report themselves as editable or selected, so a click starts no editor or
		// selection and only the mouse listener below reacts to it.
		table = new JTable(){
    		private static final long serialVersionUID = 1L;
    		public boolean isCellEditable(int row, int col){
    			return false;
    		}
    		
    		public boolean isCellSelected(int row, int col){
    			return false;
    		}
    	};
		table.setModel( model );
		table.setDragEnabled( false );
		
		CustomButtonCellRenderer cellRenderer = new CustomButtonCellRenderer();
		
		model.addColumn("col1");
		model.addColumn("col2");
		model.addColumn("col3");
		// These two columns hold JToggleButton objects as their values, and one shared renderer
		// paints them.
		table.getColumn("col2").setCellRenderer( cellRenderer );
		table.getColumn("col3").setCellRenderer( cellRenderer );
		
		table.getColumnModel().getColumn(0).setPreferredWidth(175);
		
		final JTable tableF = table;
		table.addMouseListener(new MouseAdapter(){
			
            // A press only selects the button under the pointer so it is drawn pressed; the action
            // fires on release. convertColumnIndexToView maps model columns 1 and 2 to their
            // screen positions, so these checks still hold if the columns are reordered.
            public void mousePressed(MouseEvent me){
            	if(tableF.rowAtPoint(me.getPoint()) != -1){
            		if (tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(1)) {
            			JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(1));
            			button.setSelected(true);
            			tableF.repaint();
            		}else if(tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(2)) {
            			JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(2));
            			button.setSelected(true);
            			tableF.repaint();
            		}
            	}
            }
            
            public void mouseReleased(MouseEvent me){
            	//fire the pressed button, then de-select all buttons
            	if(tableF.rowAtPoint(me.getPoint()) != -1){
	            	if(tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(1)){
	            		JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(1));
	            		// A release over a button other than the one pressed finds that button
	            		// unselected, so nothing fires.
	            		if(button.isSelected()){
	            			button.doClick();
	            		}
	            	}else if(tableF.columnAtPoint(me.getPoint()) == tableF.convertColumnIndexToView(2)){
	            		JToggleButton button = (JToggleButton)tableF.getValueAt(tableF.rowAtPoint(me.getPoint()), tableF.convertColumnIndexToView(2));
	            		if(button.isSelected()){
	            			button.doClick();
	            		}
	            	}
	            	// Every release over a row resets the pressed look of all buttons, whether or
	            	// not an action fired.
	            	clearButtons();
	            	tableF.repaint();
            	}
            }
            
            // Leaving the table clears all pressed states, so a button pressed and then dragged
            // off the table does not fire when the mouse is released.
            public void mouseExited(MouseEvent me){
	            clearButtons();
	            tableF.repaint();
            }
            
         });
		
		JLabel noOverlaysLabel = new JLabel("No overlays added.");
		
		noOverlaysPanel = new JPanel();
		noOverlaysPanel.setLayout(new BoxLayout(noOverlaysPanel, BoxLayout.X_AXIS));
		noOverlaysPanel.add(Box.createHorizontalGlue());
		noOverlaysPanel.add(noOverlaysLabel);
		noOverlaysPanel.add(Box.createHorizontalGlue());
		
		updateTable();
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(noOverlaysPanel);
		add(table);
		setBorder(javax.swing.BorderFactory.createEmptyBorder(4,4,4,4));
	}

	/**
	 * Commands look like "Options: 3", "Remove: 3" or "Update: 3". substring(9) skips the nine
	 * characters of "Options: ", and substring(8) skips "Remove: " or "Update: ", leaving 3. The
	 * index is the overlay's position in getSurfaceOverlays() as of the last updateTable.
	 */
	public void actionPerformed(ActionEvent ae){
		String command = ae.getActionCommand();
		if(command.indexOf("Options")!=-1){
			int index = Integer.parseInt(command.substring(9));
			overlayPanel.editSurfaceOverlay(overlayPanel.getSurfaceOverlays().get(index));
		}else if(command.indexOf("Remove")!=-1){
			int index = Integer.parseInt(command.substring(8));
			overlayPanel.removeSurfaceOverlay(index);			
		}else if(command.indexOf("Update")!=-1){
			int index = Integer.parseInt(command.substring(8));
			overlayPanel.searchSurfaceOverlay(overlayPanel.getSurfaceOverlays().get(index));
		}
	}
	
	/**
	 * The arrays are built in updateTable, which the constructor calls, so they are set before any
	 * mouse event can arrive.
	 */
	private void clearButtons(){
		for(int ctr = 0; ctr < buttons1.length; ctr++){
			buttons1[ctr].setSelected(false);
		}
		for(int ctr = 0; ctr < buttons2.length; ctr++){
			buttons2[ctr].setSelected(false);
		}
	}
	/**
	 * Updates table.
	 */
	public void updateTable(){
		
		Vector<SurfaceOverlay> overlays = overlayPanel.getSurfaceOverlays();
		
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		
		int numRows = model.getRowCount();
        // Rows are removed from the last one down to row 0, so the indexes still to be removed
        // stay valid.
        for (int ctr = numRows - 1; ctr >= 0 ; ctr--) {
        	model.removeRow(ctr);
        }
		
		//Data
		int index = 0;
		// Fresh arrays are made on each rebuild, sized to the current overlay count.
		buttons1 = new JToggleButton[overlays.size()];
		buttons2 = new JToggleButton[overlays.size()];
		Iterator<SurfaceOverlay> it = overlays.iterator();
		while(it.hasNext()){
			SurfaceOverlay so = it.next();
			ScreenVolume sv=(ScreenVolume)so.getOverlay();
			// An overlay with no volume counts as not logical.
			boolean isLogical=sv!=null && sv.isLogical();
			
			// Overlays loaded from a file get "Options" and "Remove". The others get "Options",
			// disabled when the volume is logical, and "Update".
			if(so.isLoadedFromFile()){
				buttons1[index] = new JToggleButton( "Options" );
				buttons1[index].setActionCommand("Options: "+index);
				buttons1[index].addActionListener(this);
				buttons1[index].setMargin( new Insets( 0, 0, 0, 0 ) );
				buttons1[index].setPreferredSize(new Dimension(30,15));
				buttons2[index] = new JToggleButton( "Remove" );
				buttons2[index].setActionCommand("Remove: "+index);
				buttons2[index].addActionListener(this);
				buttons2[index].setMargin( new Insets( 0, 0, 0, 0 ) );
				buttons2[index].setPreferredSize(new Dimension(30,15));
			}else{
				buttons1[index] = new JToggleButton( "Options" );
				buttons1[index].setEnabled(!isLogical);
				buttons1[index].setActionCommand("Options: "+index);
				buttons1[index].addActionListener(this);
				buttons1[index].setMargin( new Insets( 0, 0, 0, 0 ) );
				buttons1[index].setPreferredSize(new Dimension(30,15));
				buttons2[index] = new JToggleButton( "Update" );
				buttons2[index].setActionCommand("Update: "+index);
				buttons2[index].addActionListener(this);
				buttons2[index].setMargin( new Insets( 0, 0, 0, 0 ) );
				buttons2[index].setPreferredSize(new Dimension(30,15));
			}
			
			String name=so.getName();
			
			if(isLogical){
				name += " (Logical)";
			}
			
			((DefaultTableModel)table.getModel()).insertRow(0, new Object[]{name, buttons1[index], buttons2[index]});
			index++;
		}
		// The label is visible only for an empty list; the table stays in the layout with zero
		// rows.
		noOverlaysPanel.setVisible(overlays.isEmpty());
		table.validate();
		table.repaint();
	}
	
	/**
	 * Returns table
	 * @return the overlay table
	 */
	public JTable getTable(){
		return table;
	}
	
	class CustomButtonCellRenderer extends DefaultTableCellRenderer{
    	
		private static final long serialVersionUID = 1L;
	
	    /**
	     * The value itself is returned as the painted component, ignoring the selection and focus
	     * flags, so these columns must hold JToggleButton values.
	     */
	    public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected, boolean hasFocus, int row, int column){
	    	return (JToggleButton) value;
	    }
	}
}
