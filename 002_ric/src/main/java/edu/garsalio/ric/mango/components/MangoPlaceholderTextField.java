package edu.garsalio.ric.mango.components;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A <code>MangoPlaceholderTextField</code> displays placeholder text in a
 * lighter color when the field is unfocused and empty.
 */
public final class MangoPlaceholderTextField extends MangoTextField {
   /**
    * The placeholder lives in the document itself, in light gray; super.getText() returns it raw
    * while getText() hides it.
    */
   private String placeholderText;
   
   public static final Color PLACEHOLDER_COLOR = Color.LIGHT_GRAY;
   public static final Color TEXT_COLOR = Color.BLACK;
   private static final long serialVersionUID = 1L;
   
   /**
    * Creates a new placeholder text field with the given placeholder text.
    * 
    * @param placeholderText
    *           the text to display when this field is not focused and is empty
    */
   public MangoPlaceholderTextField(String placeholderText) {
      super("");
      this.placeholderText = placeholderText;
      
      createUI();
   }
   
   /**
    * Creates a new placeholder text field with the given placeholder text.
    * 
    * @param placeholderText
    *           the text to display when this field is not focused and is empty
    * @param size
    *           the size of this field as number of columns
    */
   public MangoPlaceholderTextField(String placeholderText, int size) {
      super("", size);
      this.placeholderText = placeholderText;
      
      createUI();
   }
   
   private void createUI() {
      fillPlaceholder();
      super.setFocusable(true);
      
      addFocusListener(new FocusListener() {
         @Override
         public void focusGained(FocusEvent fe) {
            // Cleared only if the field still shows the placeholder, so user text survives focus
            // changes.
            if(MangoPlaceholderTextField.super.getText().equals(placeholderText))
               removePlaceholder();
         }
         
         @Override
         public void focusLost(FocusEvent fe) {
            // Whitespace-only content counts as empty and is replaced by the placeholder.
            if(StringUtils.isBlank(MangoPlaceholderTextField.super.getText()))
               fillPlaceholder();
         }
      });
   }
   
   private void fillPlaceholder() {
      setForeground(PLACEHOLDER_COLOR);
      super.setText(placeholderText);
   }
   
   private void removePlaceholder() {
      setForeground(TEXT_COLOR);
      super.setText("");
   }
   
   @Override
   public String getText() {
      String string = super.getText();
      // Text equal to the placeholder reads as empty, even if the user typed it.
      if(string.equals(placeholderText))
         return "";
      return string;
   }
   
   /**
    * Gets the placeholder text displayed in this field.
    * 
    * @return the placeholder text displayed in this field
    */
   public String getPlaceholderText() {
      return placeholderText;
   }
   
   /**
    * Sets the text to show when the field is empty.
    * 
    * @param placeholderText
    *           the text to show when the field is empty
    */
   public void setPlaceholderText(String placeholderText) {
      String oldPlaceholderText = this.placeholderText;
      this.placeholderText = placeholderText;
      // Refills when the field is empty or still shows the old placeholder.
      if(StringUtils.isBlank(getText()) || super.getText().equals(oldPlaceholderText))
         fillPlaceholder();
      //Otherwise, don't change what's actually in the field. This will have to be updated next time setText is called
   }
   
   @Override
   public void setText(String text) {
      // Blank text shows the placeholder at once, even while the field has focus.
      if(StringUtils.isNotBlank(text)) {
         removePlaceholder();
         super.setText(text);
      } else {
         super.setText(text);
         fillPlaceholder();
      }
   }
}
