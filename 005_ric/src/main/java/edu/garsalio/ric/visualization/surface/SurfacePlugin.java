/*
 * Declares plugins that run an operation on a surface controller and draw into an OpenGL drawable.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.MangoPluginType;

import com.jogamp.opengl.GLAutoDrawable;

public interface SurfacePlugin extends MangoPluginType {
	public void doOperation(SurfaceController controller);
	
	public void display(GLAutoDrawable glDrawable);
}
