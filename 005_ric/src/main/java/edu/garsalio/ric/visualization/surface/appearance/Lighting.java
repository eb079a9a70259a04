/*
 * Holds the light settings for the surface view and loads them into two fixed-function OpenGL
 * lights. Ambient, diffuse and specular are gray levels stored as RGBA arrays whose three color
 * channels are equal. One normalized direction is stored together with its negation, so GL_LIGHT0
 * and GL_LIGHT1 shine from opposite sides with the same colors. Another Lighting can be attached
 * as a temporary override; while it is attached, apply loads that object instead of this one's own
 * values.
 */
package edu.garsalio.ric.visualization.surface.appearance;

import com.jogamp.opengl.GL2;
import javax.vecmath.Vector3f;

public class Lighting {
    private final float[] lightingAmbient;
    private final float[] lightingDiffuse;
    private final float[] lightingSpecular;
    private final float[] directionalLightFront;
    private final float[] directionalLightBack;

    /**
     * When this is non-null, apply delegates to it. setValues clears it, so a copy made by the
     * copy constructor starts with no override of its own.
     */
    private Lighting tempLighting;
    
    public static final float DEFAULT_AMBIENT = 0.1f;
    public static final float DEFAULT_DIFFUSE = 0.9f;
    public static final float DEFAULT_SPECULAR = 0.3f;
    public static final float[] DEFAULT_DIRECTION = { 0.0f, 0.0f, 1.0f };
    
    public Lighting() {
        lightingAmbient = new float[4];
        lightingDiffuse = new float[4];
        lightingSpecular = new float[4];
        directionalLightFront = new float[4];
        directionalLightBack = new float[4];
        initialize();
    }
    
    public Lighting(Lighting lighting) {
        this();
        setValues(lighting);
    }
    
    public void setValues(Lighting lighting) {
        lightingAmbient[0] = lighting.lightingAmbient[0];
        lightingAmbient[1] = lighting.lightingAmbient[1];
        lightingAmbient[2] = lighting.lightingAmbient[2];
        lightingAmbient[3] = lighting.lightingAmbient[3];

        lightingDiffuse[0] = lighting.lightingDiffuse[0];
        lightingDiffuse[1] = lighting.lightingDiffuse[1];
        lightingDiffuse[2] = lighting.lightingDiffuse[2];
        lightingDiffuse[3] = lighting.lightingDiffuse[3];

        lightingSpecular[0] = lighting.lightingSpecular[0];
        lightingSpecular[1] = lighting.lightingSpecular[1];
        lightingSpecular[2] = lighting.lightingSpecular[2];
        lightingSpecular[3] = lighting.lightingSpecular[3];

        directionalLightFront[0] = lighting.directionalLightFront[0];
        directionalLightFront[1] = lighting.directionalLightFront[1];
        directionalLightFront[2] = lighting.directionalLightFront[2];
        directionalLightFront[3] = lighting.directionalLightFront[3];

        directionalLightBack[0] = lighting.directionalLightBack[0];
        directionalLightBack[1] = lighting.directionalLightBack[1];
        directionalLightBack[2] = lighting.directionalLightBack[2];
        directionalLightBack[3] = lighting.directionalLightBack[3];
        
        // Copying values also detaches any temporary override, so apply uses the copied values
        // from then on.
        tempLighting = null;
    }
    
    private void initialize() {
        // LightingPanel.setToDefault resets to the same constants. Alpha stays 1.
        lightingAmbient[0] = DEFAULT_AMBIENT;
        lightingAmbient[1] = DEFAULT_AMBIENT;
        lightingAmbient[2] = DEFAULT_AMBIENT;
        lightingAmbient[3] = 1.0f;
        lightingDiffuse[0] = DEFAULT_DIFFUSE;
        lightingDiffuse[1] = DEFAULT_DIFFUSE;
        lightingDiffuse[2] = DEFAULT_DIFFUSE;
        lightingDiffuse[3] = 1.0f;
        lightingSpecular[0] = DEFAULT_SPECULAR;
        lightingSpecular[1] = DEFAULT_SPECULAR;
        lightingSpecular[2] = DEFAULT_SPECULAR;
        lightingSpecular[3] = 1.0f;
        setLightingDirection(DEFAULT_DIRECTION);
    }
    
    public float getAmbient() {
        // Index 0 stands for the whole level because these arrays are written only with equal red,
        // green and blue, or copied from another Lighting.
        return lightingAmbient[0];
    }
    
    public float getDiffuse() {
        return lightingDiffuse[0];
    }
    
    public float getSpecular() {
        return lightingSpecular[0];
    }
    
    public float[] getDirection() {
        // Returns the stored four-element array, not a copy. Entries 0 to 2 hold the normalized
        // direction and entry 3 holds 0.
        return directionalLightFront;
    }
    
    /**
     * Sets red, green and blue of each term to the same value and leaves alpha unchanged, which is
     * 1 after initialize.
     */
    public void setLightingParameters(float ambient, float diffuse, float specular) {
        lightingAmbient[0] = lightingAmbient[1] = lightingAmbient[2] = ambient;
        lightingDiffuse[0] = lightingDiffuse[1] = lightingDiffuse[2] = diffuse;
        lightingSpecular[0] = lightingSpecular[1] = lightingSpecular[2] = specular;
    }

    public void setLightingDirection(float[] values) {
        // Only the first three values are read, then scaled to unit length; for example (0, 3, 4)
        // gives front (0, 0.6, 0.8) and back (0, -0.6, -0.8). A zero vector has no length to
        // divide by, so normalize yields NaN components.
        Vector3f vec = new Vector3f(values[0], values[1], values[2]);
        vec.normalize();
        directionalLightFront[0] = vec.x;
        directionalLightFront[1] = vec.y;
        directionalLightFront[2] = vec.z;
        // A w of 0 makes OpenGL treat the position as a direction, which gives a light at infinity
        // rather than a point light.
        directionalLightFront[3] = 0.0f;

        directionalLightBack[0] = -vec.x;
        directionalLightBack[1] = -vec.y;
        directionalLightBack[2] = -vec.z;
        directionalLightBack[3] = 0.0f;
    }

    public void apply(GL2 gl) {
        // Delegating here means an attached temporary Lighting is applied wherever this object is
        // applied, without the caller having to know about it.
        if (tempLighting != null) {
            tempLighting.apply(gl);
            return;
        }
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, lightingAmbient, 0);
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightingDiffuse, 0);
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightingSpecular, 0);
        // OpenGL transforms the position by the modelview matrix in effect at this call, so the
        // light's direction is fixed relative to whatever transform is active when apply runs.
        gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION,
                directionalLightFront, 0);
        // GL_LIGHT1 repeats the same colors with the opposite direction, so faces turned away from
        // GL_LIGHT0 also receive light.
        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_AMBIENT, lightingAmbient, 0);
        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, lightingDiffuse, 0);
        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPECULAR, lightingSpecular, 0);
        gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION,
                directionalLightBack, 0);
    }

    public Lighting getTempLighting() {
        return tempLighting;
    }
    
    //Described at the tempLighting field of LightingPanel.
    public void setTempLighting(Lighting tempLighting) {
        this.tempLighting = tempLighting;
    }
}
