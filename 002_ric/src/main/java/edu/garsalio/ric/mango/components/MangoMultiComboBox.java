/*
 * A combo box whose entries behave as checkboxes: each item's checked state lives in a shared map,
 * and every action event flips the flag of the currently selected item. The renderer reads the map
 * both to draw each list entry as a checkbox and to summarise how many are checked in the closed
 * display area, while getAllSelected returns the checked items in list order.
 */
package edu.garsalio.ric.mango.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MangoMultiComboBox<T> extends JComboBox<T> implements ActionListener {
   /**
    * Keyed by item value, so equal items share one checked flag.
    */
   private final Map<Object, Boolean> map;
   private static final long serialVersionUID = 1L;
   
   public MangoMultiComboBox() {
      super();
      map = new HashMap<Object, Boolean>();
      setRenderer(new CheckComboRenderer<T>());
      addActionListener(this);
   }
   
   @Override
   public void addItem(T obj) {
      // Adding the first item selects it and fires actionPerformed, which unboxes this entry, so
      // the entry must exist before super.addItem runs.
      map.put(obj, Boolean.FALSE);
      super.addItem(obj);
      // The first item is auto-selected by the model, which toggles it; keep it unchecked.
      map.put(obj, Boolean.FALSE);
   }
   
   class CheckComboRenderer<E> implements ListCellRenderer<T> {
      JCheckBox checkBox;
      
      public CheckComboRenderer() {
         checkBox = new JCheckBox();
      }
      
      @Override
      public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
         if(index == -1) {
            String label; //The combo box's own display area rather than a list entry
            int numSelected = getNumSelected();
            // For example, with four items of which two are checked, the summary reads "Two items
            // selected"; with exactly one checked it shows that item's text.
            if(numSelected == 0)
               label = "<html><i>Nothing selected</i></html>";
            else if(numSelected == 1)
               label = getFirstSelected();
            else if(numSelected == 2)
               label = "<html><i>Two items selected</i></html>";
            else if(numSelected == 3)
               label = "<html><i>Three items selected</i></html>";
            else
               label = "<html><i>Multiple items selected</i></html>";
            return new JLabel(label);
         }
         checkBox.setText(value.toString());
         // Unboxing here needs a map entry, which only items added through addItem have.
         checkBox.setSelected(map.get(value));
         checkBox.setBackground(isSelected ? Color.lightGray : Color.white);
         checkBox.setForeground(isSelected ? Color.white : Color.black);
         return checkBox;
      }
   }
   
   private int getNumSelected() {
      int count = 0;
      int numItems = this.getItemCount();
      for(int ctr = 0; ctr < numItems; ctr++) {
         Object obj = this.getItemAt(ctr);
         if(map.get(obj) == true)
            count++;
      }
      return count;
   }
   
   private String getFirstSelected() {
      int numItems = this.getItemCount();
      for(int ctr = 0; ctr < numItems; ctr++) {
         Object obj = this.getItemAt(ctr);
         if(map.get(obj) == true)
            return obj.toString();
      }
      // Reached only when nothing is checked; the renderer calls this only when the count is 1.
      return "";
   }
   
   public List<Object> getAllSelected() {
      int numItems = this.getItemCount();
      List<Object> stores = new ArrayList<Object>();
      for(int ctr = 0; ctr < numItems; ctr++) {
         Object obj = this.getItemAt(ctr);
         if(map.get(obj) == true)
            stores.add(obj);
      }
      return stores;
   }
   
   @Override
   public void actionPerformed(ActionEvent ae) {
      JComboBox<T> cb = (JComboBox<T>) ae.getSource();
      Object obj = cb.getSelectedItem();
      // Choosing an already checked item unchecks it, because the flag is flipped rather than set.
      map.put(obj, !map.get(obj).booleanValue());
      repaint();
   }
}
