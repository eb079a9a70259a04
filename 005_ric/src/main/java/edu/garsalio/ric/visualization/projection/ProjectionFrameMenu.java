/*
 * Builds the projection window's menu bar: a Projection menu with options and an animate toggle,
 * and a Window menu with maximize, minimize, zoom and sticky items. Each item is backed by its own
 * ProjectionAction on the same view. create must run before any menu event, because it makes the
 * items that updateMenu reads. It also registers this object on both menus. Whenever either menu
 * opens, the two check boxes are re-read from the view's animation flag and sticky state, so they
 * show the view's state rather than only the last click.
 */
package edu.garsalio.ric.visualization.projection;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ProjectionFrameMenu implements MenuListener {

    /**
     * Shared by every action this menu creates.
     */
    private ProjectionView projView;

    private JMenu projectionMenu;
    private JMenuItem projectionOptions;
    /**
     * The selection of both check boxes is overwritten by updateMenu each time a menu opens.
     */
    private JCheckBoxMenuItem animate;
    
    private JMenu windowMenu;
    private JMenuItem windowMenuMaximize;
    private JMenuItem windowMenuMinimize;
    private JMenuItem windowMenuZoomIn;
    private JMenuItem windowMenuZoomOut;
    private JCheckBoxMenuItem windowMenuSticky;
    
    public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 11);//used for menu fonts
    public static final Font MENU_FONT_ITALIC = new Font("SansSerif", Font.ITALIC, 11);//used for menu fonts

    public ProjectionFrameMenu(ProjectionView projView) {
        
        this.projView = projView;
        
    }

    public JMenuBar create() {
        
        JMenuBar menuBar = new JMenuBar();
        
        //Projection
        projectionMenu = new JMenu("Projection");
        projectionMenu.setFont(MENU_FONT);
        projectionMenu.addMenuListener(this);
        // An 8-pixel-high toolbar separator is used as vertical spacing inside the menus.
        projectionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        menuBar.add(projectionMenu);
        
        // The item's label comes from the action's name, which is also the command
        // ProjectionAction matches.
        projectionOptions = new JMenuItem(new ProjectionAction(ProjectionAction.PROJECTION_OPTIONS, projView));
        projectionOptions.setFont(MENU_FONT);
        projectionMenu.add(projectionOptions);
        
        animate = new JCheckBoxMenuItem(new ProjectionAction(ProjectionAction.PROJECTION_ANIMATE, projView));
        animate.setFont(MENU_FONT);
        projectionMenu.add(animate);
        
        projectionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        //Window
        windowMenu = new JMenu("Window");
        windowMenu.setFont(MENU_FONT);
        menuBar.add(windowMenu);
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        windowMenuMaximize = new JMenuItem(new ProjectionAction(ProjectionAction.WINDOW_MAXIMIZE, projView));
        windowMenuMaximize.setFont(MENU_FONT);
        windowMenu.add(windowMenuMaximize);
        
        windowMenuMinimize = new JMenuItem(new ProjectionAction(ProjectionAction.WINDOW_MINIMIZE, projView));
        windowMenuMinimize.setFont(MENU_FONT);
        // The accelerator uses the platform's menu shortcut modifier, so the key combination
        // differs between platforms.
        windowMenuMinimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, 
                                                   java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuMinimize);
        
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        windowMenuZoomIn = new JMenuItem(new ProjectionAction(ProjectionAction.WINDOW_ZOOM_IN, projView));
        windowMenuZoomIn.setFont(MENU_FONT);
        // The frame's own key handler separately maps the equals key, with the same kind of
        // modifier, to zoom in.
        windowMenuZoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 
                                              java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuZoomIn);
        
        windowMenuZoomOut = new JMenuItem(new ProjectionAction(ProjectionAction.WINDOW_ZOOM_OUT, projView));
        windowMenuZoomOut.setFont(MENU_FONT);
        windowMenuZoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 
                                               java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuZoomOut);
        
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        windowMenuSticky = new JCheckBoxMenuItem(new ProjectionAction(ProjectionAction.WINDOW_STICKY, projView));
        windowMenuSticky.setFont(MENU_FONT);
        windowMenu.add(windowMenuSticky);
        
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        windowMenu.addMenuListener(this);
        
        // This runs last because it reads animate and windowMenuSticky, which are created above.
        updateMenu();
        
        return menuBar;
        
    }
    
    private void updateMenu() {
        
        // Copies the view's animation flag and sticky state into the two check boxes.
        animate.setSelected(projView.getOptions().isAnimating());
        windowMenuSticky.setSelected(projView.isSticky());
        
    }
    
    public void menuCanceled(MenuEvent e) {}

    public void menuDeselected(MenuEvent e) {}

    /**
     * Called when either menu opens, because both menus register this listener.
     */
    public void menuSelected(MenuEvent e) {
        
        updateMenu();
        
    }
    
}
