package edu.garsalio.ric.utilities;

import java.awt.Color;

public final class ColorUtilities {

	/**
	 * How far the highlight moves toward white and the shadow toward black.
	 */
	private static final float BLEND = 0.5f;

	private ColorUtilities() {
	}

	/**
	 * The color half way to white, keeping its hue, so even white and saturated colors get a
	 * visible bevel. Alpha is kept.
	 */
	public static Color createNiceHighlightColor(Color color) {
		return blend(color, Color.WHITE);
	}

	/**
	 * The color half way to black. Alpha is kept.
	 */
	public static Color createNiceShadowColor(Color color) {
		return blend(color, Color.BLACK);
	}

	/**
	 * The "#RRGGBB" form, without alpha: red gives "#FF0000".
	 */
	public static String getHexRepresentation(Color color) {
		return String.format("#%06X", color.getRGB() & 0xFFFFFF);
	}

	private static Color blend(Color color, Color target) {
		int red = Math.round(color.getRed() + (target.getRed() - color.getRed()) * BLEND);
		int green = Math.round(color.getGreen() + (target.getGreen() - color.getGreen()) * BLEND);
		int blue = Math.round(color.getBlue() + (target.getBlue() - color.getBlue()) * BLEND);
		return new Color(red, green, blue, color.getAlpha());
	}

}
