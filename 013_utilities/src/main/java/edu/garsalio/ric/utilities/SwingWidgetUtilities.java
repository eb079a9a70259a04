package edu.garsalio.ric.utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public final class SwingWidgetUtilities {
	private SwingWidgetUtilities() {
		
	}
	
	/**
	 * Set all components in the container to the provided color; do NOT exclude any classes.
	 */
	public static void colorBackgroundOfAllComponents(Container con, Color color) {
		colorBackgroundOfAllComponents(con, color, null);
	}
	
	/**
	 * Set all components in the container to the provided color; allow ability to exclude certain classes.
	 */
	public static void colorBackgroundOfAllComponents(Container con, Color color, Class<?>[] excludeClasses) {
		if (con == null) {
			return;
		}
		
		if (excludeClasses != null) {
			boolean found = false;
			
			for (Class<?> klass : excludeClasses) {
				// An excluded container keeps its background, but its children are still visited
				// and colored.
				if (klass.isInstance(con)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				con.setBackground(color);
			}
		} else {
			con.setBackground(color);
		}
		
        Component[] children = con.getComponents();
        if (children != null && children.length > 0) {
			for (Component element : children) {
				// Child components that are not Containers are left unchanged.
				if (element instanceof Container) {
					colorBackgroundOfAllComponents((Container) element, color, excludeClasses);
				}
			}
		}
	}
	
	/**
	 * Set font of all components in the container; allow ability to exclude certain classes.
	 */
	public static void setFontOfAllComponents(Container con, Font font, Class<?>[] excludeClasses) {
		if (con == null) {
			return;
		}
		
		if (excludeClasses != null) {
			boolean found = false;
			
			for (Class<?> klass : excludeClasses) {
				// An excluded container keeps its font, but its children still get the new font.
				if (klass.isInstance(con)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				con.setFont(font);
			}
		} else {
			con.setFont(font);
		}
		
        Component[] children = con.getComponents();
        if (children != null && children.length > 0) {
			for (Component element : children) {
				if (element instanceof Container) {
					setFontOfAllComponents((Container) element, font, excludeClasses);
				}
			}
		}
	}
	
	/**
	 * Add MouseListener to all components in the container.
	 */
	public static void addMouseListenerToAllComponents(Container con, MouseListener ml) {
		if (con == null) {
			return;
		}
		
		// Non-JComponent containers get no listener, but their children are still visited;
		// repeated calls add the listener again.
		if (con instanceof JComponent) {
			((JComponent)con).addMouseListener(ml);
		}
		
        Component[] children = con.getComponents();
        if (children != null && children.length > 0) {
			for (Component element : children) {
				if (element instanceof Container) {
					addMouseListenerToAllComponents((Container)element, ml);
				}
			}
		}
	}
	
	/**
	 * Find first instance of a component of the specified class type, if it exists, within the given container.
	 * Function is recursive.
	 */
	public static Component findComponentOfType(Component con, Class<?> classType) {
		Component foundComp = null;
		
		if (con == null) {
			return null;
		} else if (!(con instanceof Container)) {
			return foundComp;
		}
		
        // Only descendants are tested, never con itself; the search is depth-first in child order.
        Component[] children = ((Container) con).getComponents();
        if (children != null && children.length > 0) {
			for (Component element : children) {
				if (classType.isInstance(element)) {
					foundComp = element;
					break;
				} else {
					foundComp = findComponentOfType(element, classType);
					if (foundComp != null) {
						break;
					}
				}
			}
		}
		
        return foundComp;
	}
	
	/**
	 * Invoke and wait for the given runnable in a thread safe manner.
	 */
	public static void invokeAndWaitSafely(Runnable r) {
		// invokeAndWait throws an Error when called on the event dispatch thread, so r runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				// Exceptions thrown by r, and interruption while waiting, are logged and not
				// passed to the caller.
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ex) {
				AppLogger.error(ex);
			} catch (InvocationTargetException ex) {
				AppLogger.error(ex);
			} 
		}
	}
	
	/**
	 * Invoke and return immediately for the given runnable in a thread safe manner.
	 */
	public static void invokeLaterSafely(Runnable r) {
		// On the event dispatch thread r runs before this returns, not after the current event.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
