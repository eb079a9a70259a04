package edu.garsalio.ric.mango.viewersurface.screen;

import edu.garsalio.ric.utilities.CollectionUtilities;

import java.util.List;

/** Public Background object.
 */
public class Background{
	// Local variables
	private float blue = DEFAULT_BACKGROUND;
	/**
	 * All three channels start at 0.35. Their average, 0.35, is at most 0.5, so a new Background
	 * is dark.
	 */
	private float green = DEFAULT_BACKGROUND;
	private float red = DEFAULT_BACKGROUND;

	// Default variables
	public final static float DEFAULT_BACKGROUND = 0.35f;
	
	// Background used when the orientation certainty of the base image is low
	public final static List<Float> LOW_ORIENTATION_CERTAINTY_BACKGROUND = CollectionUtilities.immutable(new Float[]{1.0f, 1.0f, 0.0f});
	
	// Background used when the orientation certainty of the base image is unknown
	public final static List<Float> UNKNOWN_ORIENTATION_CERTAINTY_BACKGROUND = CollectionUtilities.immutable(new Float[]{1.0f, 0.0f, 0.0f});

	/** Get the blue component of the background color.
	 *
	 * @return the blue component of the background color
	 */
	public float getBlue(){
		return blue;
	}

	/** Get the green component of the background color.
	 *
	 * @return the green component of the background color
	 */
	public float getGreen(){
		return green;
	}

	/** Get a color value that contrasts with this background.
	 *
	 * @param val
	 *            Unused
	 * @return 1.0 for a dark background, otherwise 0.0
	 */
	public float getOpposite(final float val){
		// The argument is ignored. The result depends only on isDark.
		return isDark() ? 1.0f : 0.0f;
	}

	/** Get the red component of the background color.
	 *
	 * @return the red component of the background color
	 */
	public float getRed(){
		return red;
	}

	/** Get if this background color is dark or not.
	 *
	 * @return if this background color is dark or not
	 */
	public boolean isDark(){
		// Local variables
		final float avg = (red + green + blue) / 3.0f;

		// The threshold is inclusive, so mid grey (0.5, 0.5, 0.5) counts as dark. Yellow (1, 1, 0)
		// averages about 0.667 and is light. Red (1, 0, 0) averages about 0.333 and is dark.
		return avg <= 0.5f;
	}

	public void setBlue(final float blue){
		this.blue = blue;
	}

	public void setGreen(final float green){
		this.green = green;
	}

	public void setRed(final float red){
		this.red = red;
	}
}
