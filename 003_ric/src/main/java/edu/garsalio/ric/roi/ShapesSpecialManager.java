/*
 * Declares operations to register shapes with a color and stroke, either on an integer layer or as
 * static shapes, remove or highlight them, and list them per layer or as the static set given a
 * highlight color.
 */
package edu.garsalio.ric.roi;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

public interface ShapesSpecialManager {
	
	public Shape addShape(Shape aShape,int aLayer,Color aColor, Stroke aStroke);
	
	public Shape addImmutableShape(Shape shape,int layer, Color color, Stroke stroke);
	
	public Shape addStaticShape(Shape aShape,Color aColor, Stroke aStroke);
	
	public void removeShape(Shape aShape);
	
	public void setShapeHighlightState(Shape aShape, boolean aState);
	
	public Shape[] getShapes(int aLayer, Color aHighlightColor);
	
	public Shape[] getStaticShapes(Color aHighlightColor);

}
