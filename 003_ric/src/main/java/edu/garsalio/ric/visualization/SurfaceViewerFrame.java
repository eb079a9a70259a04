/*
 * Abstract Swing frame for surface viewer windows. Subclasses must supply menu handling, sizing,
 * clearing and SurfaceInfo access. Info-panel, title, focus and key callbacks default to doing
 * nothing, so subclasses override only the ones they use.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoViewerFrame;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

public abstract class SurfaceViewerFrame extends JFrame implements KeyListener, MangoViewerFrame
{
	private static final long serialVersionUID = 1L;
	
	public abstract void updateMenu();
	public abstract void updateShapesMenu();
	public abstract void clear();
	public abstract boolean isShiftDown();
	public abstract JMenuItem getMenuItem(String key);
	public abstract void addPluginMenuItem(String name);
	public abstract void maximize();
	public abstract void incrementSize();
	public abstract void decrementSize();
	
	/**
	 * Without an override, info-panel, info and title updates are silently ignored.
	 */
	public void updateInfoPanel(boolean toggle){}
	public void updateInfoPanelBackground(){}
	public abstract SurfaceInfo getInfo();
	public abstract void setInfo(SurfaceInfo aInfo);
	public void updateInfo(double shiftX, double shiftY, double zoom, double rotX, double rotY, double rotZ) {}
	public void updateWindowTitle(String title) {}
	public void updateFocusState() {}
	
	/**
	 * Key events do nothing here unless a subclass overrides these methods.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {}
	@Override
	public void keyReleased(KeyEvent ke) {}
	@Override
	public void keyTyped(KeyEvent ke) {}
}
