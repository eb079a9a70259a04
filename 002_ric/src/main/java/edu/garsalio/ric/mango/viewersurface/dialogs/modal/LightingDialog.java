/*
 * Edits a copy of a Lighting through five slider-and-text rows: ambient, diffuse and specular on 0
 * to 100, and horizontal and vertical direction on -100 to 100. Each slider holds its value times
 * 100. Moving any slider pushes all five values into the copy, rewrites all five text fields and
 * calls updater.updateSurface. Pressing Enter in any text field re-parses all five fields and
 * moves the sliders, which then run the slider path. The copy is registered on the original
 * lighting with setTempLighting, and getLighting returns it; the original is never written here.
 */
package edu.garsalio.ric.mango.viewersurface.dialogs.modal;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.MangoTextField;
import edu.garsalio.ric.mango.viewersurface.screen.Lighting;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceUpdater;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LightingDialog extends JPanel implements ChangeListener, ActionListener {
    private final JSlider ambientSlider;
    private final JSlider diffuseSlider;
    private final JSlider directionXSlider;
    private final JSlider directionYSlider;
    private final JSlider specularSlider;
    
    private final JTextField ambientText;
    private final JTextField diffuseText;
    private final JTextField directionXText;
    private final JTextField directionYText;
    private final JTextField specularText;
    
    /**
     * Copy that receives every edit; the caller decides whether to keep it through getLighting.
     */
    private final Lighting tempLighting;
    
    private final SurfaceUpdater updater;
    
    /**
     * False until the constructor's last statement, so stateChanged ignores any change event fired
     * before all sliders and text fields exist.
     */
    private final boolean inited;
    private static final MangoNumberFormatter FORMATTER = new MangoNumberFormatter(0);
    private static final long serialVersionUID = 1L;
    
    public LightingDialog(Lighting lighting, SurfaceUpdater updater) {
        this.updater = updater;
        // The copy is taken before any slider is built, since each slider's starting value is read
        // from it.
        this.tempLighting = new Lighting(lighting);
        lighting.setTempLighting(tempLighting);
        
        JLabel ambientLabel = new JLabel("Ambient");
        // Scaled by 100 with rounding, e.g. ambient 0.2 gives 20. JSlider's constructor throws
        // IllegalArgumentException if the value is outside 0..100, so the ambient, diffuse and
        // specular values passed in must lie in 0..1.
        this.ambientSlider = new JSlider(JSlider.HORIZONTAL, 
            0, 100, Math.round(tempLighting.getAmbient()*100));
        this.ambientSlider.addChangeListener(this);
        // Pinning the size to the preferred size stops BoxLayout from stretching the slider across
        // the row.
        this.ambientSlider.setMaximumSize(ambientSlider.getPreferredSize());
        this.ambientSlider.setMinimumSize(ambientSlider.getPreferredSize());
        // The field shows the unscaled value, so its text and the slider differ by the factor of
        // 100.
        this.ambientText = new MangoTextField(
            FORMATTER.format(tempLighting.getAmbient()), 4);
        this.ambientText.setMaximumSize(ambientText.getPreferredSize());
        this.ambientText.setMinimumSize(ambientText.getPreferredSize());
        this.ambientText.addActionListener(this);
        JPanel ambientPanel = new JPanel();
        ambientPanel.setLayout(new BoxLayout(ambientPanel, BoxLayout.X_AXIS));
        ambientPanel.add(Box.createHorizontalStrut(8));
        ambientPanel.add(ambientLabel);
        ambientPanel.add(Box.createHorizontalGlue());
        ambientPanel.add(this.ambientSlider);
        ambientPanel.add(Box.createHorizontalStrut(4));
        ambientPanel.add(this.ambientText);
        ambientPanel.add(Box.createHorizontalStrut(8));
        
        JLabel diffuseLabel = new JLabel("Diffuse");
        this.diffuseSlider = new JSlider(JSlider.HORIZONTAL, 
            0, 100, Math.round(tempLighting.getDiffuse()*100));
        this.diffuseSlider.addChangeListener(this);
        this.diffuseSlider.setMaximumSize(diffuseSlider.getPreferredSize());
        this.diffuseSlider.setMinimumSize(diffuseSlider.getPreferredSize());
        this.diffuseText = new MangoTextField(
            FORMATTER.format(tempLighting.getDiffuse()), 4);
        this.diffuseText.setMaximumSize(diffuseText.getPreferredSize());
        this.diffuseText.setMinimumSize(diffuseText.getPreferredSize());
        this.diffuseText.addActionListener(this);
        JPanel diffusePanel = new JPanel();
        diffusePanel.setLayout(new BoxLayout(diffusePanel, BoxLayout.X_AXIS));
        diffusePanel.add(Box.createHorizontalStrut(8));
        diffusePanel.add(diffuseLabel);
        diffusePanel.add(Box.createHorizontalGlue());
        diffusePanel.add(this.diffuseSlider);
        diffusePanel.add(Box.createHorizontalStrut(4));
        diffusePanel.add(this.diffuseText);
        diffusePanel.add(Box.createHorizontalStrut(8));
        
        JLabel specularLabel = new JLabel("Specular");
        this.specularSlider = new JSlider(JSlider.HORIZONTAL, 
            0, 100, Math.round(tempLighting.getSpecular()*100));
        this.specularSlider.addChangeListener(this);
        this.specularSlider.setMaximumSize(specularSlider.getPreferredSize());
        this.specularSlider.setMinimumSize(specularSlider.getPreferredSize());
        this.specularText = new MangoTextField(
            FORMATTER.format(tempLighting.getSpecular()), 4);
        this.specularText.setMaximumSize(specularText.getPreferredSize());
        this.specularText.setMinimumSize(specularText.getPreferredSize());
        this.specularText.addActionListener(this);
        JPanel specularPanel = new JPanel();
        specularPanel.setLayout(new BoxLayout(specularPanel, BoxLayout.X_AXIS));
        specularPanel.add(Box.createHorizontalStrut(8));
        specularPanel.add(specularLabel);
        specularPanel.add(Box.createHorizontalGlue());
        specularPanel.add(this.specularSlider);
        specularPanel.add(Box.createHorizontalStrut(4));
        specularPanel.add(this.specularText);
        specularPanel.add(Box.createHorizontalStrut(8));
        
        JPanel directionXSliderPanel = new JPanel();
        this.directionXSlider = new JSlider(JSlider.HORIZONTAL, 
            -100, 100, Math.round(tempLighting.getDirection()[0]*100));
        this.directionXSlider.addChangeListener(this);
        this.directionXSlider.setMaximumSize(directionXSlider.getPreferredSize());
        this.directionXSlider.setMinimumSize(directionXSlider.getPreferredSize());
        this.directionXText = new MangoTextField(
            FORMATTER.format(tempLighting.getDirection()[0]), 4);
        this.directionXText.setMaximumSize(directionXText.getPreferredSize());
        this.directionXText.setMinimumSize(directionXText.getPreferredSize());
        this.directionXText.addActionListener(this);
        directionXSliderPanel.setLayout(new BoxLayout(directionXSliderPanel, 
            BoxLayout.X_AXIS));
        directionXSliderPanel.add(Box.createHorizontalStrut(8));
        directionXSliderPanel.add(Box.createHorizontalGlue());
        directionXSliderPanel.add(new JLabel("Horizontal"));
        directionXSliderPanel.add(Box.createHorizontalGlue());
        directionXSliderPanel.add(this.directionXSlider);
        directionXSliderPanel.add(Box.createHorizontalStrut(4));
        directionXSliderPanel.add(this.directionXText);
        directionXSliderPanel.add(Box.createHorizontalStrut(8));
        
        JPanel directionYSliderPanel = new JPanel();
        this.directionYSlider = new JSlider(JSlider.HORIZONTAL, 
            -100, 100, Math.round(tempLighting.getDirection()[1]*100));
        this.directionYSlider.addChangeListener(this);
        this.directionYSlider.setMaximumSize(directionYSlider.getPreferredSize());
        this.directionYSlider.setMinimumSize(directionYSlider.getPreferredSize());
        this.directionYText = new MangoTextField(
            FORMATTER.format(tempLighting.getDirection()[1]), 4);
        this.directionYText.setMaximumSize(directionYText.getPreferredSize());
        this.directionYText.setMinimumSize(directionYText.getPreferredSize());
        this.directionYText.addActionListener(this);
        directionYSliderPanel.setLayout(new BoxLayout(directionYSliderPanel, 
            BoxLayout.X_AXIS));
        directionYSliderPanel.add(Box.createHorizontalStrut(8));
        directionYSliderPanel.add(Box.createHorizontalGlue());
        directionYSliderPanel.add(new JLabel("Vertical"));
        directionYSliderPanel.add(Box.createHorizontalGlue());
        directionYSliderPanel.add(this.directionYSlider);
        directionYSliderPanel.add(Box.createHorizontalStrut(4));
        directionYSliderPanel.add(this.directionYText);
        directionYSliderPanel.add(Box.createHorizontalStrut(8));
        
        JPanel directionLabelPanel = new JPanel();
        directionLabelPanel.setLayout(new BoxLayout(directionLabelPanel, 
            BoxLayout.X_AXIS));
        directionLabelPanel.add(Box.createHorizontalGlue());
        directionLabelPanel.add(new JLabel("Position"));
        directionLabelPanel.add(Box.createHorizontalGlue());
        
        JPanel directionPanel = new JPanel();
        directionPanel.setLayout(new BoxLayout(directionPanel, BoxLayout.Y_AXIS));
        directionPanel.add(Box.createHorizontalGlue());
        directionPanel.add(directionLabelPanel);
        directionPanel.add(Box.createHorizontalStrut(8));
        directionPanel.add(directionXSliderPanel);
        directionPanel.add(Box.createHorizontalStrut(4));
        directionPanel.add(directionYSliderPanel);
        directionPanel.add(Box.createHorizontalStrut(4));
        directionPanel.add(Box.createHorizontalStrut(4));
        directionPanel.add(Box.createHorizontalGlue());
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(ambientPanel);
        add(Box.createVerticalStrut(2));
        add(diffusePanel);
        add(Box.createVerticalStrut(2));
        add(specularPanel);
        add(Box.createVerticalStrut(12));
        add(directionPanel);
        
        // Set last so that stateChanged starts acting only once construction is complete.
        inited = true;
    }
    
    /**
     * Runs on Enter in any of the five fields but re-reads all of them. Each setValue fires
     * stateChanged only when the slider value actually changes.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Fallback used if the text does not parse; e.g. "abc" resets the field to the formatted
        // 0.2 and the slider to 20.
        float value = 0.2f;
        try {
            value = Float.parseFloat(ambientText.getText());
        } catch (Exception ex) {
            AppLogger.info(ex);
            ambientText.setText(FORMATTER.format(0.2f));
        }
        // Math.round on value*100 maps text to slider units, e.g. 0.35 gives 35. The slider model
        // clamps out-of-range results, so 1.5 leaves the slider at 100.
        ambientSlider.setValue(Math.round(value*100));
        
        value = 0.9f;
        try {
            value = Float.parseFloat(diffuseText.getText());
        } catch (Exception ex) {
            AppLogger.info(ex);
            diffuseText.setText(FORMATTER.format(0.9f));
        }
        diffuseSlider.setValue(Math.round(value*100));
        
        value = 0.4f;
        try {
            value = Float.parseFloat(specularText.getText());
        } catch (Exception ex) {
            AppLogger.info(ex);
            specularText.setText(FORMATTER.format(0.4f));
        }
        specularSlider.setValue(Math.round(value*100));

        // The direction fallbacks come from Lighting.DEFAULT_DIRECTION, index 0 for x and index 1
        // for y.
        value = Lighting.DEFAULT_DIRECTION.get(0).floatValue();
        try {
            value = Float.parseFloat(directionXText.getText());
        } catch (Exception ex) {
            AppLogger.info(ex);
            directionXText.setText(FORMATTER.format(
                Lighting.DEFAULT_DIRECTION.get(0).floatValue()));
        }
        directionXSlider.setValue(Math.round(value*100));
        
        value = Lighting.DEFAULT_DIRECTION.get(1).floatValue();
        try {
            value = Float.parseFloat(directionYText.getText());
        } catch (Exception ex) {
            AppLogger.info(ex);
            directionYText.setText(FORMATTER.format(
                Lighting.DEFAULT_DIRECTION.get(1).floatValue()));
        }
        directionYSlider.setValue(Math.round(value*100));
    }

    /**
     * Converts slider units back to a fraction, e.g. 20 gives 0.2; the same applies to the other
     * getters.
     */
    public float getAmbient() {
        return ((float) ambientSlider.getValue()) / 100;
    }
    
    public float getDiffuse() {
        return ((float) diffuseSlider.getValue()) / 100;
    }
    
    /**
     * Builds a fresh three-element array with z fixed at 1, e.g. sliders 50 and -25 give {0.5,
     * -0.25, 1}.
     */
    public float[] getDirection() {
        float[] value = new float[3];
        value[0] = ((float) directionXSlider.getValue()) / 100;
        value[1] = ((float) directionYSlider.getValue()) / 100;
        value[2] = 1;
        return value;
    }
    
    /**
     * Returns the same copy that stateChanged keeps updating, not a snapshot.
     */
    public Lighting getLighting() {
        return this.tempLighting;
    }
    
    public float getSpecular() {
        return ((float) specularSlider.getValue()) / 100;
    }
    
    /**
     * Uses the same defaults as the fallbacks in actionPerformed. Each slider that changes fires
     * stateChanged, so the copy, the text fields and the surface may be updated up to five times.
     */
    public void setToDefault() {
        ambientSlider.setValue(Math.round(0.2f*100));
        diffuseSlider.setValue(Math.round(0.9f*100));
        specularSlider.setValue(Math.round(0.4f*100));
        directionXSlider.setValue(
            Math.round(Lighting.DEFAULT_DIRECTION.get(0).floatValue()*100));
        directionYSlider.setValue(
            Math.round(Lighting.DEFAULT_DIRECTION.get(1).floatValue()*100));
    }
    
    @Override
    public void stateChanged(ChangeEvent ce) {
        // Skipped while inited is still false.
        if (inited) {
            // All parameters are pushed from the current slider positions, whichever slider moved.
            tempLighting.setLightingParameters(getAmbient(), getDiffuse(), 
                getSpecular());
            tempLighting.setLightingDirection(getDirection());
            // Text is rewritten from the slider, so a typed value is replaced by its rounded form;
            // e.g. 0.333 becomes slider 33, and the text is then formatted from 0.33.
            ambientText.setText(
                FORMATTER.format(ambientSlider.getValue() / 100f));
            diffuseText.setText(
                FORMATTER.format(diffuseSlider.getValue() / 100f));
            specularText.setText(
                FORMATTER.format(specularSlider.getValue() / 100f));
            directionXText.setText(
                FORMATTER.format(directionXSlider.getValue() / 100f));
            directionYText.setText(
                FORMATTER.format(directionYSlider.getValue() / 100f));
            // Called after the copy and the text fields are updated, so the redraw uses the new
            // values.
            updater.updateSurface();
        }
    }
}
