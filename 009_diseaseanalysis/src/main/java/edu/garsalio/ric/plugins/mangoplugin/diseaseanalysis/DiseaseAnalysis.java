package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import java.awt.Color;

/**
 * Colours of the disease categories, chosen by the first letter of their ICD code: F (mental and
 * behavioural disorders), G (diseases of the nervous system), and COLORS[0] for any other code.
 * The graph draws the code in its colour over the grey plot and the list fills the code's cell
 * with it under black text, so all three are light.
 */
public class DiseaseAnalysis {

	public static final Color COLOR_F = new Color(255, 128, 128);
	public static final Color COLOR_G = new Color(128, 255, 255);
	public static final Color[] COLORS = { Color.LIGHT_GRAY };
}
