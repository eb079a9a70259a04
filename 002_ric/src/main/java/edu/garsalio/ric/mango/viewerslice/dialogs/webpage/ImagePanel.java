/*
 * Builds one row of controls for one image volume and exposes what the user picks through
 * WebpageImage. Each constructor stores the volume, its icon and an optional parametric partner
 * before calling createUI, which reads them all. Nothing is applied back to the volume: getters
 * read the widgets at call time. Typed min and max values fall back to the volume's screen range.
 * The chosen color table name is matched against every known LUT to build a new
 * LookupTableManager.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.webpage;

import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySlider;
import edu.garsalio.ric.mango.components.transparencyslider.MangoTransparencySliderUser;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LUT;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Dimension;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImagePanel extends JPanel implements MangoTransparencySliderUser, WebpageImage {
    private static final long serialVersionUID = 1L;
    private final File file;
    private final ScreenVolume screenVol;
    private JTextField minText;
    private JTextField maxText;
    private JComboBox<String> lutBox;
    private JComboBox<String> lutParametricBox; //Used if parametric partner for image is specified
    private MangoTransparencySlider slider;
    private final ImageIcon icon;
    private ImageIcon iconPartner; //Used if parametric partner for image is specified
    private ScreenVolume parametricPartner; //Used if parametric partner for image is specified
    /**
     * Shared by every panel to format the initial min and max text.
     */
    public final static MangoNumberFormatter FORMATTER_NUMBER = new MangoNumberFormatter();
    
    /**
     * Without a partner, lutParametricBox, iconPartner and parametricPartner stay null and no
     * second row is built.
     */
    public ImagePanel(File file, ScreenVolume screenVol, ImageIcon icon) {
        this.file = file;
        this.screenVol = screenVol;
        this.icon = icon;
        
        createUI();
    }
    
    public ImagePanel(File file, ScreenVolume screenVol, ImageIcon icon, ScreenVolume parametricPartner, ImageIcon iconPartner) {
        this.file = file;
        this.screenVol = screenVol;
        this.icon = icon;
        this.parametricPartner = parametricPartner;
        this.iconPartner = iconPartner;
        
        createUI();
    }  
    
    private void createUI() {
        // Base images get no transparency slider.
        boolean isBaseImage = screenVol.isBaseImage();
        
        JLabel imageIconLabel = new JLabel(icon);
        // Both fields start with the volume's current screen range and are four columns wide.
        minText = new MangoTextField(FORMATTER_NUMBER.format(screenVol.getScreenMin()), 4);
        maxText = new MangoTextField(FORMATTER_NUMBER.format(screenVol.getScreenMax()), 4);
        lutBox = new MangoComboBox<>(LookupTableManager.getAllLUTNames());
        lutBox.setSelectedItem(screenVol.getLookupTableManager().getName());
        // Pinning minimum and maximum to the preferred size stops BoxLayout from stretching the
        // combo box across the spare width.
        lutBox.setMinimumSize(lutBox.getPreferredSize());
        lutBox.setMaximumSize(lutBox.getPreferredSize());
        
        if(!isBaseImage) {
            // The slider is seeded with 255 minus the volume's alpha, so its value measures
            // transparency; getAlpha turns it back into opacity.
            slider = new MangoTransparencySlider(0, 0, 255, 255-screenVol.getAlphaInteger(), this, false);
            slider.setPreferredSize(new Dimension(80, 30));
            slider.setMaximumSize(new Dimension(80, 30));
            slider.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        }
        
        //Panel for the image
        JPanel panel = new JPanel();
        // Equal glue between groups shares the extra width among them, while 4-pixel struts keep a
        // fixed gap around each control.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(imageIconLabel);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(new JLabel("Min: "));
        panel.add(minText);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(new JLabel("Max: "));
        panel.add(maxText);
        panel.add(Box.createHorizontalStrut(4));
        // The slider is null for a base image, so its group is left out of the row.
        if (slider!=null) {
            panel.add(Box.createHorizontalGlue());
            panel.add(Box.createHorizontalStrut(4));
            panel.add(slider);
            panel.add(Box.createHorizontalStrut(4));
        }
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(4));
        panel.add(lutBox);
        panel.add(Box.createHorizontalStrut(4));
        panel.add(Box.createHorizontalGlue());
        
        //Panel for the parametric partner
        JPanel parametricPanel = null;
        // The partner row has only its icon, a "(Parametric)" label and its own color table box,
        // with no range or slider.
        if (parametricPartner!=null) {
            JLabel imageIconLabelPartner = new JLabel(iconPartner);
            lutParametricBox = new MangoComboBox<>(LookupTableManager.getAllLUTNames());
            lutParametricBox.setSelectedItem(parametricPartner.getLookupTableManager().getName());
            lutParametricBox.setMinimumSize(lutParametricBox.getPreferredSize());
            lutParametricBox.setMaximumSize(lutParametricBox.getPreferredSize());
            
            parametricPanel = new JPanel();
            parametricPanel.setLayout(new BoxLayout(parametricPanel, BoxLayout.X_AXIS));
            parametricPanel.add(Box.createHorizontalStrut(4));
            parametricPanel.add(imageIconLabelPartner);
            parametricPanel.add(Box.createHorizontalGlue());
            parametricPanel.add(new JLabel("(Parametric)"));
            parametricPanel.add(Box.createHorizontalGlue());
            parametricPanel.add(lutParametricBox);
            parametricPanel.add(Box.createHorizontalStrut(4));
        }
        
        //Add panels to this panel
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The rows stack vertically, with the partner row below the main one.
        add(panel);
        if (parametricPanel!=null)
            add(parametricPanel);
    }

    @Override
    public boolean canEnable(MangoTransparencySlider slider) {
        // The slider is always enabled.
        return true;
    }

    /**
     * Moving the slider does nothing here; its value is read only when getAlpha is called.
     */
    @Override
    public void sliderChanged(MangoTransparencySlider slider) {
        
    }

    @Override
    public void sliderControlReleased(MangoTransparencySlider slider) {
        
    }

    @Override
    public File getFile() {
        return file;
    }
    
    /**
     * The fallback is this volume's screen min, with or without a partner.
     * Typed text overrides it.
     */
    @Override
    public double getMin() {
        double min = screenVol.getScreenMin();
        
        // Empty or non-numeric text logs a warning and keeps the fallback, so the caller still
        // gets a number.
        try {
            min = Double.parseDouble(minText.getText());
        } catch(NumberFormatException ex) {
            AppLogger.warn(ex);
        }
        
        return min;
    }

    @Override
    public double getMax() {
        // Same rule as getMin: this volume's screen max is the fallback, and the typed value wins
        // when it parses.
        double max = screenVol.getScreenMax();
        try {
            max = Double.parseDouble(maxText.getText());
        } catch(NumberFormatException ex) {
            AppLogger.warn(ex);
        }
        
        return max;
    }

    @Override
    public String getColorTableName() {
        // Returns the name as shown in the box, without checking that a LUT with that name exists.
        return lutBox.getSelectedItem().toString();
    }
    
    @Override
    public LookupTableManager getColorTable() {
        // Scans all LUTs for the selected name and builds a fresh manager from that LUT's knots
        // and expression on each call, flagged with whether this volume is the base image. It
        // returns null if no LUT name matches.
        LUT[] luts = LookupTableManager.getAllLUTs();
        for(LUT lut : luts) {
            if(lut.getName().equals(lutBox.getSelectedItem().toString())) {
                LookupTableManager ltm = new LookupTableManager(lut.getName(), screenVol.isBaseImage(), lut.getKnots());
                ltm.setExpression(lut.getExpression());
                return ltm;
            }
        }
        
        return null;
    }
    
    @Override
    public String getColorTableNameParametric() {
        return lutParametricBox.getSelectedItem().toString();
    }
    
    @Override
    public LookupTableManager getColorTableParametric() {
        LUT[] luts = LookupTableManager.getAllLUTs();
        for(LUT lut : luts) {
            if(lut.getName().equals(lutParametricBox.getSelectedItem().toString())) {
                // Same lookup as getColorTable, but the base-image flag comes from the partner
                // volume.
                LookupTableManager ltm = new LookupTableManager(lut.getName(), parametricPartner.isBaseImage(), lut.getKnots());
                ltm.setExpression(lut.getExpression());
                return ltm;
            }
        }
        
        return null;
    }

    @Override
    public double getAlpha() {
        // For example, a volume with alpha 64 seeds the slider at 191, giving (255 - 191) / 255 ≈
        // 0.251; alpha 255 seeds it at 0 and gives 1.0.
        return (255-slider.getValue())/255.0;
    }
    
    @Override
    public ScreenVolume getParametricPartner() {
        return parametricPartner;
    }
    
    @Override
    public ScreenVolume getScreenVol() {
        return screenVol;
    }
}
