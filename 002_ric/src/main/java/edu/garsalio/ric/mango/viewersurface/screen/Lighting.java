package edu.garsalio.ric.mango.viewersurface.screen;

import com.jogamp.opengl.GL2;

import edu.garsalio.ric.utilities.CollectionUtilities;

import java.util.List;

import javax.vecmath.Vector3f;

/** Internal Lighting object.
 */
public final class Lighting {
	// Position/direction/... values
	private final float[] directionalLightBack;
	/**
	 * Both arrays are OpenGL positions with w = 0, which marks a directional light rather than a
	 * point light.
	 */
	private final float[] directionalLightFront;

	// Vector values
	private final float[] lightingAmbient = new float[4];
	/**
	 * Index 3 is alpha, set to 1.0 by initialize. setLightingParameters never changes it.
	 */
	private final float[] lightingDiffuse = new float[4];
	private final float[] lightingSpecular = new float[4];

	// Temporary Lighting
	private Lighting tempLighting;

	// Default values
	public final static float DEFAULT_AMBIENT = 0.2f;
	public final static float DEFAULT_DIFFUSE = 0.9f;
	public final static float DEFAULT_SPECULAR = 0.4f;
	public final static List<Float> DEFAULT_DIRECTION = CollectionUtilities.immutable(new Float[]{0f, 0f, 1f});
	
	/** Creates a Lighting object using the default lighting values.
	 */
	public Lighting() {
		// The arrays must exist before initialize, because setLightingDirection writes into them.
		directionalLightFront = new float[4];
		directionalLightBack = new float[4];

		initialize();
	}

	/** Constructor. Makes this a copy of the supplied object.
	 *
	 * @param lighting Lighting object to copy into this Lighting
	 */
	public Lighting(final Lighting lighting) {
		// Defaults are filled first, then overwritten. The result never inherits the source's
		// temporary lighting, since setValues clears it.
		this();

		setValues(lighting);
	}

	/** Tells OpenGL about the current lighting.
	 *
	 * @param gl OpenGL context to apply the lighting to
	 */
	public void apply(GL2 gl) {
		// A temporary lighting replaces these values entirely. It is applied recursively, so the
		// last lighting in a chain of temporaries wins.
		if (tempLighting != null) {
			tempLighting.apply(gl);
		} else {
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, lightingAmbient, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightingDiffuse, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightingSpecular, 0);
			// OpenGL transforms GL_POSITION by the modelview matrix current at this call, so the
			// direction depends on when apply runs relative to the camera setup.
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, directionalLightFront, 0);

			gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_AMBIENT, lightingAmbient, 0);
			gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_DIFFUSE, lightingDiffuse, 0);
			gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_SPECULAR, lightingSpecular, 0);
			// The back light uses the same colours pointed the opposite way, so faces turned away
			// from the front light are still lit.
			gl.glLightfv(GL2.GL_LIGHT1, GL2.GL_POSITION, directionalLightBack, 0);
		}
	}


	/** Get the ambient value of this lighting.
	 *
	 * @return the value of lightingAmbient[0]
	 */
	public float getAmbient() {
		// Reading channel 0 is enough, because setLightingParameters always sets red, green and
		// blue to the same value.
		return lightingAmbient[0];
	}

	/** Get the diffuse value of this lighting.
	 *
	 * @return the value of lightingDiffuse[0]
	 */
	public float getDiffuse() {
		return lightingDiffuse[0];
	}

	/** Get an array of directions to where the light is being shown from.
	 *
	 * @return an array of directions to where the light is being shown from
	 */
	public float[] getDirection() {
		// This returns the live array. Writing into it changes the front light without updating
		// the back light; setLightingDirection keeps the two opposite.
		return directionalLightFront;
	}

	/** Get the specular value of this lighting.
	 *
	 * @return the value of lightingSpecular[0]
	 */
	public float getSpecular() {
		return lightingSpecular[0];
	}

	/** Get the temporary lighting for this lighting object.
	 *
	 * @return the temporary lighting for this lighting object
	 */
	public Lighting getTempLighting() {
		return tempLighting;
	}

	/** Set the light direction.
	 *
	 * @param values Array of values representing the direction the light shines
	 */
	public void setLightingDirection(final float[] values) {
		// Get the direction vector
		final Vector3f vec = new Vector3f(values[0], values[1], values[2]);

		// Normalize the vector
		vec.normalize();

		// Front light along the direction
		directionalLightFront[0] = vec.x;
		// The default direction (0, 0, 1) gives front (0, 0, 1, 0) and back (0, 0, -1, 0).
		directionalLightFront[1] = vec.y;
		directionalLightFront[2] = vec.z;
		directionalLightFront[3] = 0;

		// Back light along the opposite direction
		directionalLightBack[0] = -vec.x;
		directionalLightBack[1] = -vec.y;
		directionalLightBack[2] = -vec.z;
		directionalLightBack[3] = 0;
	}

	/** Set the lighting values.
	 *
	 * @param ambient Ambient value [0.0, 1.0]
	 * @param diffuse Diffuse value [0.0, 1.0]
	 * @param specular Specular value [0.0, 1.0]
	 */
	public void setLightingParameters(final float ambient, final float diffuse, final float specular) {
		// Alpha (index 3) is left as it was.
		lightingAmbient[0] = lightingAmbient[1] = lightingAmbient[2] = ambient;
		lightingDiffuse[0] = lightingDiffuse[1] = lightingDiffuse[2] = diffuse;
		lightingSpecular[0] = lightingSpecular[1] = lightingSpecular[2] = specular;
	}

	/** Set the temporary lighting for this lighting object.
	 *
	 * @param tempLighting Temporary lighting to use for this lighting object
	 */
	public void setTempLighting(final Lighting tempLighting) {
		this.tempLighting = tempLighting;
	}

	/** Set each value of this object to the value of the supplied object.
	 *
	 * @param lighting Lighting object to copy into this Lighting
	 */
	public void setValues(final Lighting lighting) {
		// Element values are copied, so later changes to either object do not affect the other.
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

		// This clears any temporary lighting on this object rather than copying the source's.
		tempLighting = null;
	}

	/** Initialize the lighting preferences.
	 */
	private void initialize() {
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

		// The default light direction
		setLightingDirection(CollectionUtilities.arrayFloats(DEFAULT_DIRECTION));
	}
}
