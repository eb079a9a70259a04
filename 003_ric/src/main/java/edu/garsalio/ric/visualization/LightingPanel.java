/*
 * Builds a Swing panel with five labeled text fields for material lighting levels and three radio
 * buttons that choose how polygons are drawn. The constructor fills the fields from its arguments
 * and keeps those arguments as fallbacks. Each float getter parses the current field text and
 * returns its fallback when parsing throws. getPolygonType maps the selected radio button back to
 * a PolygonAttributes constant. setToDefault overwrites the field text with one of two fixed value
 * sets, chosen by SurfaceRender.isUsingDirectX().
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.utilities.ListeningTextField;

import javax.media.j3d.PolygonAttributes;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class LightingPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    
    private JTextField ambientLevel;
    private JTextField diffuseLevel;
    private JTextField specularLevel;
    private JTextField shininessLevel;
    private JTextField emissiveLevel;
    private JRadioButton fillOption;
    private JRadioButton lineOption;
    private JRadioButton pointOption;
    
    /**
     * These hold the constructor arguments and are never reassigned, so the getters fall back to
     * these values, not to the last valid text typed.
     */
    private float ambient;
    private float diffuse;
    private float emissive;
    private float specular;
    private float shininess;
    
    /**
     * setToDefault writes these same numbers as literal strings in its non-DirectX branch, so a
     * change here must also be made there to stay consistent.
     */
    public final static float DEFAULT_AMBIENT = 0.1f;
    public final static float DEFAULT_DIFFUSE = 0.9f;
    public final static float DEFAULT_SPECULAR = 0.1f;
    public final static float DEFAULT_EMISSIVE = 0.0f;
    public final static float DEFAULT_SHININESS = 1.0f;

    /**
     * These match the strings setToDefault writes when SurfaceRender.isUsingDirectX() is true.
     */
    public final static float DEFAULT_AMBIENT_D3D = 0.0f;
    public final static float DEFAULT_DIFFUSE_D3D = 0.0f;
    public final static float DEFAULT_SPECULAR_D3D = 1.0f;
    public final static float DEFAULT_EMISSIVE_D3D = 0.0f;
    public final static float DEFAULT_SHININESS_D3D = 0.0f;
    
    public final static float DEFAULT_AMBIENT_D3D_VERTEX_COLORS = 0.0f;
    public final static float DEFAULT_DIFFUSE_D3D_VERTEX_COLORS = 0.0f;
    public final static float DEFAULT_SPECULAR_D3D_VERTEX_COLORS = 0.0f;
    public final static float DEFAULT_EMISSIVE_D3D_VERTEX_COLORS = -0.5f;
    public final static float DEFAULT_SHININESS_D3D_VERTEX_COLORS = 0.0f;
    
    /**
     * Each level is shown as text by string concatenation, so 0.1f appears as "0.1", and is also
     * kept as the fallback for its getter.
     */
    public LightingPanel(float aAmbient, float aDiffuse, float aEmissive, float aSpecular, float aShininess, int showType)
    {
        ambient = aAmbient;
        diffuse = aDiffuse;
        emissive = aEmissive;
        specular = aSpecular;
        shininess = aShininess;
        

        JLabel ambientLabel = new JLabel("Ambient");
        JLabel ambientLabelLevels = new JLabel("(0.0 - 1.0)");
        ambientLevel = new ListeningTextField(""+ambient, 4);
        // Pinning the minimum and maximum to the preferred size (four columns) stops the X_AXIS
        // BoxLayout from stretching the field across the row.
        ambientLevel.setMaximumSize(ambientLevel.getPreferredSize());
        ambientLevel.setMinimumSize(ambientLevel.getPreferredSize());
        
        JPanel ambientPanel = new JPanel();
        ambientPanel.setLayout(new BoxLayout(ambientPanel, BoxLayout.X_AXIS));
        // Glue at both ends splits the spare width evenly, which centers the label, range hint and
        // field; the 8-pixel struts keep them apart.
        ambientPanel.add(Box.createHorizontalGlue());
        ambientPanel.add(ambientLabel);
        ambientPanel.add(Box.createHorizontalStrut(8));
        ambientPanel.add(ambientLabelLevels);
        ambientPanel.add(Box.createHorizontalStrut(8));
        ambientPanel.add(ambientLevel);
        ambientPanel.add(Box.createHorizontalGlue());
        
        

        JLabel diffuseLabel = new JLabel("Diffuse");
        JLabel diffuseLabelLevels = new JLabel("(0.0 - 1.0)");
        diffuseLevel = new ListeningTextField(""+diffuse, 4);
        diffuseLevel.setMaximumSize(ambientLevel.getPreferredSize());
        diffuseLevel.setMinimumSize(ambientLevel.getPreferredSize());
        
        JPanel diffusePanel = new JPanel();
        diffusePanel.setLayout(new BoxLayout(diffusePanel, BoxLayout.X_AXIS));
        diffusePanel.add(Box.createHorizontalGlue());
        diffusePanel.add(diffuseLabel);
        diffusePanel.add(Box.createHorizontalStrut(8));
        diffusePanel.add(diffuseLabelLevels);
        diffusePanel.add(Box.createHorizontalStrut(8));
        diffusePanel.add(diffuseLevel);
        diffusePanel.add(Box.createHorizontalGlue());
        
        

        JLabel emissiveLabel = new JLabel("Emissive");
        JLabel emissiveLabelLevels = new JLabel("(0.0 - 1.0)");
        emissiveLevel = new ListeningTextField(""+emissive, 4);
        emissiveLevel.setMaximumSize(ambientLevel.getPreferredSize());
        emissiveLevel.setMinimumSize(ambientLevel.getPreferredSize());
        
        JPanel emissivePanel = new JPanel();
        emissivePanel.setLayout(new BoxLayout(emissivePanel, BoxLayout.X_AXIS));
        emissivePanel.add(Box.createHorizontalGlue());
        emissivePanel.add(emissiveLabel);
        emissivePanel.add(Box.createHorizontalStrut(8));
        emissivePanel.add(emissiveLabelLevels);
        emissivePanel.add(Box.createHorizontalStrut(8));
        emissivePanel.add(emissiveLevel);
        emissivePanel.add(Box.createHorizontalGlue());
        
        

        JLabel specularLabel = new JLabel("Specular");
        JLabel specularLabelLevels = new JLabel("(0.0 - 1.0)");
        specularLevel = new ListeningTextField(""+specular, 4);
        specularLevel.setMaximumSize(specularLevel.getPreferredSize());
        specularLevel.setMinimumSize(specularLevel.getPreferredSize());
        
        JPanel specularPanel = new JPanel();
        specularPanel.setLayout(new BoxLayout(specularPanel, BoxLayout.X_AXIS));
        specularPanel.add(Box.createHorizontalGlue());
        specularPanel.add(specularLabel);
        specularPanel.add(Box.createHorizontalStrut(8));
        specularPanel.add(specularLabelLevels);
        specularPanel.add(Box.createHorizontalStrut(8));
        specularPanel.add(specularLevel);
        specularPanel.add(Box.createHorizontalGlue());
        
        

        JLabel shininessLabel = new JLabel("Shininess");
        JLabel shininessLabelLevels = new JLabel("(1.0 - 128.0)");
        shininessLevel = new ListeningTextField(""+shininess, 4);
        shininessLevel.setMaximumSize(shininessLevel.getPreferredSize());
        shininessLevel.setMinimumSize(shininessLevel.getPreferredSize());
        
        JPanel shininessPanel = new JPanel();
        shininessPanel.setLayout(new BoxLayout(shininessPanel, BoxLayout.X_AXIS));
        shininessPanel.add(Box.createHorizontalGlue());
        shininessPanel.add(shininessLabel);
        shininessPanel.add(Box.createHorizontalStrut(8));
        shininessPanel.add(shininessLabelLevels);
        shininessPanel.add(Box.createHorizontalStrut(8));
        shininessPanel.add(shininessLevel);
        shininessPanel.add(Box.createHorizontalGlue());
        
        
        
        fillOption = new JRadioButton("Surface");
        // Non-focusable buttons are left out of Tab traversal, so keyboard focus moves only among
        // the focusable components such as the text fields.
        fillOption.setFocusable(false);
        lineOption = new JRadioButton("Wireframe");
        lineOption.setFocusable(false);
        pointOption = new JRadioButton("Points");
        pointOption.setFocusable(false);
        // The group makes the three choices mutually exclusive, and the constructor selects one of
        // them, so getPolygonType always finds exactly one selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(fillOption);
        bg.add(lineOption);
        bg.add(pointOption);
        
        // Any showType other than POLYGON_FILL or POLYGON_LINE selects Points, including an
        // unrelated int, so getPolygonType then returns POLYGON_POINT.
        if(showType == PolygonAttributes.POLYGON_FILL)
            fillOption.setSelected(true);
        else if(showType == PolygonAttributes.POLYGON_LINE)
            lineOption.setSelected(true);
        else
            pointOption.setSelected(true);
        
        JPanel polygonTypePanel = new JPanel();
        polygonTypePanel.setLayout(new BoxLayout(polygonTypePanel, BoxLayout.X_AXIS));
        polygonTypePanel.add(fillOption);
        polygonTypePanel.add(Box.createHorizontalStrut(2));
        polygonTypePanel.add(lineOption);
        polygonTypePanel.add(Box.createHorizontalStrut(2));
        polygonTypePanel.add(pointOption);
        
        
        // Rows stack top to bottom with 2-pixel gaps, and a 6-pixel gap sets the drawing-mode row
        // apart from the level rows.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(ambientPanel);
        add(Box.createVerticalStrut(2));
        add(diffusePanel);
        add(Box.createVerticalStrut(2));
        add(emissivePanel);
        add(Box.createVerticalStrut(2));
        add(specularPanel);
        add(Box.createVerticalStrut(2));
        add(shininessPanel);
        add(Box.createVerticalStrut(6));
        add(polygonTypePanel);
    }
    
    /**
     * Reads the field text on every call instead of caching it. For text such as "" or "abc",
     * Float.parseFloat throws and the empty catch returns the constructor value, e.g. 0.1 if the
     * panel was built with aAmbient 0.1. No range check is made, so "1.5" yields 1.5 despite the
     * 0.0 - 1.0 hint.
     */
    public float getAmbient()
    {
        float value = ambient;
        try
        {
            value = Float.parseFloat(ambientLevel.getText());
        }
        catch(Exception ex)
        {
        }
        return value;
    }
    
    /**
     * Uses the same parse-or-fallback rule as getAmbient, falling back to the constructor's
     * aDiffuse.
     */
    public float getDiffuse()
    {
        float value = diffuse;
        try
        {
            value = Float.parseFloat(diffuseLevel.getText());
        }
        catch(Exception ex)
        {
        }
        return value;
    }
    
    /**
     * Uses the same parse-or-fallback rule, falling back to the constructor's aEmissive.
     */
    public float getEmissive()
    {
        float value = emissive;
        try
        {
            value = Float.parseFloat(emissiveLevel.getText());
        }
        catch(Exception ex)
        {
        }
        return value;
    }
    
    /**
     * Uses the same parse-or-fallback rule, falling back to the constructor's aSpecular.
     */
    public float getSpecular()
    {
        float value = specular;
        try
        {
            value = Float.parseFloat(specularLevel.getText());
        }
        catch(Exception ex)
        {
        }
        return value;
    }
    
    /**
     * Uses the same parse-or-fallback rule. The label suggests 1.0 to 128.0, but any parsable
     * float is returned as typed, including the 0.0 written by the DirectX defaults.
     */
    public float getShininess()
    {
        float value = shininess;
        try
        {
            value = Float.parseFloat(shininessLevel.getText());
        }
        catch(Exception ex)
        {
        }
        return value;
    }
    
    /**
     * Checks Surface first, then Wireframe, and treats everything else as points, so the result is
     * always one of the three constants.
     */
    public int getPolygonType()
    {
        if(fillOption.isSelected())
            return PolygonAttributes.POLYGON_FILL;
        if(lineOption.isSelected())
            return PolygonAttributes.POLYGON_LINE;
        return PolygonAttributes.POLYGON_POINT;
    }
    
    /**
     * Only the text fields change. The fallback fields keep their constructor values, so a later
     * unparsable edit still falls back to those values, not to these defaults.
     */
    public void setToDefault()
    {
        // The strings are parsed back by the getters, e.g. "0.9" gives a diffuse of 0.9f.
        if(SurfaceRender.isUsingDirectX())
        {
            ambientLevel.setText("0.0");
            diffuseLevel.setText("0.0");
            emissiveLevel.setText("0.0");
            specularLevel.setText("1.0");
            shininessLevel.setText("0.0");
        }
        else
        {
            ambientLevel.setText("0.1");
            diffuseLevel.setText("0.9");
            emissiveLevel.setText("0.0");
            specularLevel.setText("0.1");
            shininessLevel.setText("1.0");
        }
        
        repaint(); 
    }
}
