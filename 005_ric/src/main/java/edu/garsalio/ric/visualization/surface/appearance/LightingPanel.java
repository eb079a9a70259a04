/*
 * Edits a Lighting through six slider and text-field pairs: ambient, diffuse and specular levels
 * from 0 to 1, and the X, Y and Z parts of the light direction from -1 to 1, each in steps of
 * 0.01. The constructor copies the given Lighting and attaches the copy to it as a temporary
 * override. Every edit then changes only the copy, yet the original's apply shows the result at
 * once. A slider change rebuilds the copy from all six sliders, rewrites all six text fields and
 * asks the SurfaceUpdater to redraw. Pressing Enter in a text field parses every field and pushes
 * the numbers into the sliders, which then runs the same slider path.
 */
package edu.garsalio.ric.visualization.surface.appearance;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ListeningTextField;
import edu.garsalio.ric.visualization.surface.SurfaceUpdater;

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

public class LightingPanel extends JPanel implements ChangeListener, ActionListener {
    /**
     * Asked to redraw after every slider change that is applied to the copy.
     */
    private SurfaceUpdater updater;
    /*This is a copy of the given Lighting object. The copy is handed to the original
     * as its temporary lighting, so while it is set, applying the original applies
     * this copy instead. On every stateChanged(), only this copy is updated. */
    private Lighting tempLighting;
    
    /**
     * Slider values are hundredths of the number shown in the matching text field.
     */
    private JSlider ambientSlider;
    private JSlider diffuseSlider;
    private JSlider specularSlider;
    private JSlider directionXSlider;
    private JSlider directionYSlider;
    private JSlider directionZSlider;
    private JTextField ambientText;
    private JTextField diffuseText;
    private JTextField specularText;
    private JTextField directionXText;
    private JTextField directionYText;
    private JTextField directionZText;
    
    /**
     * Set as the last constructor step so that stateChanged does nothing until every slider and
     * text field exists. stateChanged reads all six sliders and writes all six fields, so an
     * earlier event would reach fields that are still null.
     */
    private boolean inited;
    
    private static final DisplayNumberFormatter FORMATTER = new DisplayNumberFormatter(0);
    private static final long serialVersionUID = 1L;
    
    public LightingPanel(Lighting lighting, SurfaceUpdater updater) {
        this.updater = updater;
        // The copy starts with the original's values and no override of its own, because the copy
        // constructor clears it.
        tempLighting = new Lighting(lighting);
        // From here on, applying the original draws the copy, while the original's own arrays keep
        // the values they had before the panel was built.
        lighting.setTempLighting(tempLighting);

        // Intensity controls
        JLabel ambientLabel = new JLabel("Ambient");
        // Slider units are hundredths: an ambient of 0.1 starts the slider at 10. The stored level
        // must lie in 0 to 1, because the slider model rejects an initial value outside its range.
        ambientSlider = new JSlider(0, 100, Math.round(tempLighting.getAmbient() * 100));
        ambientSlider.addChangeListener(this);
        ambientSlider.setMaximumSize(ambientSlider.getPreferredSize());
        ambientSlider.setMinimumSize(ambientSlider.getPreferredSize());
        // The text starts from the Lighting's own value; from then on stateChanged rewrites it
        // from the slider.
        ambientText = new ListeningTextField(FORMATTER.format(tempLighting.getAmbient()),
        		4);
        ambientText.setMaximumSize(ambientText.getPreferredSize());
        ambientText.setMinimumSize(ambientText.getPreferredSize());
        // Enter in any one field runs actionPerformed, which re-reads all six fields, not only
        // this one.
        ambientText.addActionListener(this);
        JPanel ambientPanel = new JPanel();
        ambientPanel.setLayout(new BoxLayout(ambientPanel, BoxLayout.X_AXIS));
        ambientPanel.add(Box.createHorizontalStrut(8));
        ambientPanel.add(ambientLabel);
        ambientPanel.add(Box.createHorizontalGlue());
        ambientPanel.add(ambientSlider);
        ambientPanel.add(Box.createHorizontalStrut(4));
        ambientPanel.add(ambientText);
        ambientPanel.add(Box.createHorizontalStrut(8));

        JLabel diffuseLabel = new JLabel("Diffuse");
        diffuseSlider = new JSlider(0, 100, Math.round(tempLighting.getDiffuse() * 100));
        diffuseSlider.addChangeListener(this);
        diffuseSlider.setMaximumSize(diffuseSlider.getPreferredSize());
        diffuseSlider.setMinimumSize(diffuseSlider.getPreferredSize());
        diffuseText = new ListeningTextField(FORMATTER.format(tempLighting.getDiffuse()),
        		4);
        diffuseText.setMaximumSize(diffuseText.getPreferredSize());
        diffuseText.setMinimumSize(diffuseText.getPreferredSize());
        diffuseText.addActionListener(this);
        JPanel diffusePanel = new JPanel();
        diffusePanel.setLayout(new BoxLayout(diffusePanel, BoxLayout.X_AXIS));
        diffusePanel.add(Box.createHorizontalStrut(8));
        diffusePanel.add(diffuseLabel);
        diffusePanel.add(Box.createHorizontalGlue());
        diffusePanel.add(diffuseSlider);
        diffusePanel.add(Box.createHorizontalStrut(4));
        diffusePanel.add(diffuseText);
        diffusePanel.add(Box.createHorizontalStrut(8));

        JLabel specularLabel = new JLabel("Specular");
        specularSlider = new JSlider(0, 100, Math.round(tempLighting.getSpecular() * 100));
        specularSlider.addChangeListener(this);
        specularSlider.setMaximumSize(specularSlider.getPreferredSize());
        specularSlider.setMinimumSize(specularSlider.getPreferredSize());
        specularText = new ListeningTextField(FORMATTER.format(tempLighting.getSpecular()),
        		4);
        specularText.setMaximumSize(specularText.getPreferredSize());
        specularText.setMinimumSize(specularText.getPreferredSize());
        specularText.addActionListener(this);
        JPanel specularPanel = new JPanel();
        specularPanel.setLayout(new BoxLayout(specularPanel, BoxLayout.X_AXIS));
        specularPanel.add(Box.createHorizontalStrut(8));
        specularPanel.add(specularLabel);
        specularPanel.add(Box.createHorizontalGlue());
        specularPanel.add(specularSlider);
        specularPanel.add(Box.createHorizontalStrut(4));
        specularPanel.add(specularText);
        specularPanel.add(Box.createHorizontalStrut(8));

        // Direction controls
        JPanel directionXSliderPanel = new JPanel();
        // The stored direction is already unit length, so each part times 100 lies within -100 to
        // 100 and fits the slider range.
        directionXSlider = new JSlider(-100, 100, Math.round(tempLighting.getDirection()[0] * 100));
        directionXSlider.addChangeListener(this);
        directionXSlider.setMaximumSize(directionXSlider.getPreferredSize());
        directionXSlider.setMinimumSize(directionXSlider.getPreferredSize());
        directionXText = new ListeningTextField(FORMATTER.format(tempLighting.getDirection()[0]),
        		4);
        directionXText.setMaximumSize(directionXText.getPreferredSize());
        directionXText.setMinimumSize(directionXText.getPreferredSize());
        directionXText.addActionListener(this);
        directionXSliderPanel.setLayout(new BoxLayout(directionXSliderPanel, BoxLayout.X_AXIS));
        directionXSliderPanel.add(Box.createHorizontalStrut(8));
        directionXSliderPanel.add(Box.createHorizontalGlue());
        directionXSliderPanel.add(new JLabel("X"));
        directionXSliderPanel.add(Box.createHorizontalGlue());
        directionXSliderPanel.add(directionXSlider);
        directionXSliderPanel.add(Box.createHorizontalStrut(4));
        directionXSliderPanel.add(directionXText);
        directionXSliderPanel.add(Box.createHorizontalStrut(8));

        JPanel directionYSliderPanel = new JPanel();
        directionYSlider = new JSlider(-100, 100, Math.round(tempLighting.getDirection()[1] * 100));
        directionYSlider.addChangeListener(this);
        directionYSlider.setMaximumSize(directionYSlider.getPreferredSize());
        directionYSlider.setMinimumSize(directionYSlider.getPreferredSize());
        directionYText = new ListeningTextField(FORMATTER.format(tempLighting.getDirection()[1]),
        		4);
        directionYText.setMaximumSize(directionYText.getPreferredSize());
        directionYText.setMinimumSize(directionYText.getPreferredSize());
        directionYText.addActionListener(this);
        directionYSliderPanel.setLayout(new BoxLayout(directionYSliderPanel, BoxLayout.X_AXIS));
        directionYSliderPanel.add(Box.createHorizontalStrut(8));
        directionYSliderPanel.add(Box.createHorizontalGlue());
        directionYSliderPanel.add(new JLabel("Y"));
        directionYSliderPanel.add(Box.createHorizontalGlue());
        directionYSliderPanel.add(directionYSlider);
        directionYSliderPanel.add(Box.createHorizontalStrut(4));
        directionYSliderPanel.add(directionYText);
        directionYSliderPanel.add(Box.createHorizontalStrut(8));

        JPanel directionZSliderPanel = new JPanel();
        directionZSlider = new JSlider(-100, 100, Math.round(tempLighting.getDirection()[2] * 100));
        directionZSlider.addChangeListener(this);
        directionZSlider.setMaximumSize(directionZSlider.getPreferredSize());
        directionZSlider.setMinimumSize(directionZSlider.getPreferredSize());
        directionZText = new ListeningTextField(FORMATTER.format(tempLighting.getDirection()[2]),
        		4);
        directionZText.setMaximumSize(directionZText.getPreferredSize());
        directionZText.setMinimumSize(directionZText.getPreferredSize());
        directionZText.addActionListener(this);
        directionZSliderPanel.setLayout(new BoxLayout(directionZSliderPanel, BoxLayout.X_AXIS));
        directionZSliderPanel.add(Box.createHorizontalStrut(8));
        directionZSliderPanel.add(Box.createHorizontalGlue());
        directionZSliderPanel.add(new JLabel("Z"));
        directionZSliderPanel.add(Box.createHorizontalGlue());
        directionZSliderPanel.add(directionZSlider);
        directionZSliderPanel.add(Box.createHorizontalStrut(4));
        directionZSliderPanel.add(directionZText);
        directionZSliderPanel.add(Box.createHorizontalStrut(8));
        
        JPanel directionLabelPanel = new JPanel();
        directionLabelPanel.setLayout(new BoxLayout(directionLabelPanel, BoxLayout.X_AXIS));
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
        directionPanel.add(directionZSliderPanel);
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
        inited = true;
    }

    public float getAmbient() {
        // Reads the slider rather than the Lighting, so the result is the hundredths step the
        // slider holds; for example, slider 37 gives 0.37.
        return ambientSlider.getValue() / 100f;
    }

    public float getDiffuse() {
        return diffuseSlider.getValue() / 100f;
    }

    public float getSpecular() {
        return specularSlider.getValue() / 100f;
    }

    public float[] getDirection() {
        // Returns a new array of raw slider values that need not be unit length.
        // setLightingDirection normalizes it, so sliders at X 100, Y 0, Z 100 light along about
        // (0.707, 0, 0.707) while the sliders stay at 100, 0 and 100.
        float[] value = new float[3];
        value[0] = directionXSlider.getValue() / 100f;
        value[1] = directionYSlider.getValue() / 100f;
        value[2] = directionZSlider.getValue() / 100f;
        return value;
    }
    
    public void setToDefault(){
        // Moves each slider to its default. Each move that changes a value fires stateChanged, so
        // the copy, the text fields and the surface update once per changed slider, up to six
        // times. The default direction (0, 0, 1) sets X and Y to 0 and Z to 100.
        ambientSlider.setValue(Math.round((Lighting.DEFAULT_AMBIENT*100)));
        diffuseSlider.setValue(Math.round((Lighting.DEFAULT_DIFFUSE*100)));
        specularSlider.setValue(Math.round((Lighting.DEFAULT_SPECULAR*100)));
        directionXSlider.setValue(Math.round((Lighting.DEFAULT_DIRECTION[0]*100)));
        directionYSlider.setValue(Math.round((Lighting.DEFAULT_DIRECTION[1]*100)));
        directionZSlider.setValue(Math.round((Lighting.DEFAULT_DIRECTION[2]*100)));        
    }

    public void stateChanged(ChangeEvent ce) {
        // Runs for a change on any of the six sliders and rebuilds the whole copy from all of
        // them, so it does not matter which slider moved.
        if (inited) {
            /*Lighting is very special. See description
            of this variable at beginning of file.*/
            tempLighting.setLightingParameters(getAmbient(), getDiffuse(), getSpecular());
            tempLighting.setLightingDirection(getDirection());
            
            // Every field is rewritten from its slider, so text typed into another field but not
            // yet entered is replaced.
            ambientText.setText(FORMATTER.format(ambientSlider.getValue() / 100f));
            diffuseText.setText(FORMATTER.format(diffuseSlider.getValue() / 100f));
            specularText.setText(FORMATTER.format(specularSlider.getValue() / 100f));
            directionXText.setText(FORMATTER.format(directionXSlider.getValue() / 100f));
            directionYText.setText(FORMATTER.format(directionYSlider.getValue() / 100f));
            directionZText.setText(FORMATTER.format(directionZSlider.getValue() / 100f));
            // The redraw comes after the copy is updated, so the new values are the ones applied.
            updater.updateSurface();
        }
    }
    
    public Lighting getLighting() {
        // Returns the edited copy, not the Lighting passed to the constructor.
        return tempLighting;
    }

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Each field falls back to its default when parsing fails: the field text is reset to that
		// default and the slider is set to it. For example, an empty or non-numeric ambient field
		// sends the slider to 10.
		float value = Lighting.DEFAULT_AMBIENT;
		try {
			// Float.parseFloat also accepts forms such as "NaN", which Math.round turns into 0.
			value = Float.parseFloat(ambientText.getText());
		} catch (Exception ex) {
			ambientText.setText(FORMATTER.format(Lighting.DEFAULT_AMBIENT));
		}
		// setValue clamps to the slider's range, so 1.5 becomes 100. The slider fires stateChanged
		// only when its value actually changes; if it already held the clamped value, no event
		// follows and the typed text stays as entered.
		ambientSlider.setValue(Math.round(value * 100)); //This will automatically update "ambientText"

		value = Lighting.DEFAULT_DIFFUSE;
		try {
			value = Float.parseFloat(diffuseText.getText());
		} catch (Exception ex) {
			diffuseText.setText(FORMATTER.format(Lighting.DEFAULT_DIFFUSE));
		}
		// Each setValue that changes a slider runs stateChanged by itself, so one Enter can redraw
		// the surface several times, once per changed field.
		diffuseSlider.setValue(Math.round(value * 100));

		value = Lighting.DEFAULT_SPECULAR;
		try {
			value = Float.parseFloat(specularText.getText());
		} catch (Exception ex) {
			specularText.setText(FORMATTER.format(Lighting.DEFAULT_SPECULAR));
		}
		specularSlider.setValue(Math.round(value * 100));

		// Direction fields accept any number. After rounding to hundredths the slider clamps it to
		// -100 to 100, so -2 becomes -100.
		value = Lighting.DEFAULT_DIRECTION[0];
		try {
			value = Float.parseFloat(directionXText.getText());
		} catch (Exception ex) {
			directionXText.setText(FORMATTER.format(Lighting.DEFAULT_DIRECTION[0]));
		}
		directionXSlider.setValue(Math.round(value * 100));

		value = Lighting.DEFAULT_DIRECTION[1];
		try {
			value = Float.parseFloat(directionYText.getText());
		} catch (Exception ex) {
			directionYText.setText(FORMATTER.format(Lighting.DEFAULT_DIRECTION[1]));
		}
		directionYSlider.setValue(Math.round(value * 100));

		// Z falls back to 1 on bad input, matching the default direction (0, 0, 1).
		value = Lighting.DEFAULT_DIRECTION[2];
		try {
			value = Float.parseFloat(directionZText.getText());
		} catch (Exception ex) {
			directionZText.setText(FORMATTER.format(Lighting.DEFAULT_DIRECTION[2]));
		}
		directionZSlider.setValue(Math.round(value * 100));
	}
}
