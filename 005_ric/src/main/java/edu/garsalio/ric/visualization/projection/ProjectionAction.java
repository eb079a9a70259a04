/*
 * Routes the projection window's menu commands to one ProjectionView. Each instance is created
 * with one of the command strings below as its Swing name. Menu items show that name as their
 * label, and with no separate action command they also report it as the command. actionPerformed
 * compares the event's command with the constants to toggle animation, resize or iconify the
 * frame, toggle stickiness, or open the options dialog. The dialog edits a panel seeded from the
 * view's options. It then writes options back to the view and refreshes its color table and
 * display.
 */
package edu.garsalio.ric.visualization.projection;

import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.visualization.projection.appearance.ProjectionOptions;
import edu.garsalio.ric.visualization.projection.appearance.ProjectionOptionsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ProjectionAction extends AbstractAction {

    /**
     * The view every command acts on. Its frame is cast to ProjectionFrame for the maximize and
     * zoom commands, so the view must be hosted in one.
     */
    private ProjectionView projView;
    
    /**
     * Each constant is both a menu label and the command matched below, so editing the text
     * changes both at once.
     */
    public static final String PROJECTION_OPTIONS = "Options...";
    public static final String PROJECTION_ANIMATE = "Animate";
    public static final String WINDOW_MAXIMIZE = "Maximize";
    public static final String WINDOW_MINIMIZE = "Minimize";
    public static final String WINDOW_ZOOM_IN = "Zoom In";
    public static final String WINDOW_ZOOM_OUT = "Zoom Out";
    public static final String WINDOW_STICKY = "Stick to Slice Viewer";
    
    private static final long serialVersionUID = 1L;
    
    public ProjectionAction(String command, ProjectionView projView) {
        
        super(command);
        
        this.projView = projView;
        
    }
    
    public void actionPerformed(ActionEvent ae) {

        String actionCommand = ae.getActionCommand();
        
        //Projection
        if(actionCommand.equals(PROJECTION_OPTIONS)) {
            
            showOptionsDialog();
            
        }
        else if(actionCommand.equals(PROJECTION_ANIMATE)) {
            
            // The flag is flipped in the options first and then read back, so the running
            // animation always follows the stored setting.
            projView.getOptions().setAnimating(!projView.getOptions().isAnimating());
            
            if(projView.getOptions().isAnimating()) {
                projView.startAnimating();
            }
            else {
                projView.stopAnimating();
            }
            
        }
        //Window
        else if(actionCommand.equals(WINDOW_MAXIMIZE)) {
            
            ((ProjectionFrame)projView.getFrame()).maximize();
            // The display is redrawn after the frame has been resized and moved to the top of its
            // display.
            projView.updateDisplay();
            
        }
        else if(actionCommand.equals(WINDOW_MINIMIZE)) {
            
            // This only iconifies the frame; the frame's own window listener refreshes the
            // toolbox.
            projView.getFrame().setState(JFrame.ICONIFIED);
            
        }
        else if(actionCommand.equals(WINDOW_ZOOM_IN)) {
            
            ((ProjectionFrame)projView.getFrame()).incrementSize();
            
        }
        else if(actionCommand.equals(WINDOW_ZOOM_OUT)) {
            
            ((ProjectionFrame)projView.getFrame()).decrementSize();
            
        }
        else if(actionCommand.equals(WINDOW_STICKY)) {
            
            // The viewer's doSticky is called only when stickiness is switched on; switching it
            // off makes no further call.
            projView.setSticky(!projView.isSticky());
            
            if(projView.isSticky()) {
                
                projView.getViewer().doSticky();
                
            }
            
        }
        
    }
    
    /**
     * Shows a modal options dialog with OK, Cancel and Default buttons and applies the outcome to
     * the view.
     */
    private void showOptionsDialog() {
        
        final ProjectionOptionsPanel dialog = new ProjectionOptionsPanel(projView, projView.getOptions());
        JOptionPaneFocusable jopf = new JOptionPaneFocusable(projView.getFrame(), dialog, "Projection Options", JOptionPane.DEFAULT_OPTION);
        final JOptionPane jop = jopf.getJOptionPane();
        
        JButton buttonOk = new JButton("OK");
        
        buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The value set here is what jopf.show() returns, so OK yields YES_OPTION.
                jop.setValue(JOptionPane.YES_OPTION);
                jop.setVisible(false);
            }
        });
        
        JButton buttonCancel = new JButton("Cancel");
        
        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                jop.setValue(JOptionPane.CANCEL_OPTION);
                jop.setVisible(false);
            }
        });
        
        JButton buttonDefault = new JButton("Default");
        
        buttonDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Default resets the panel's fields but leaves the dialog open.
                dialog.setToDefault();
            }
        });
        
        Object[] options = { buttonOk, buttonCancel, buttonDefault };
        
        jopf.setOptions(options);
        jopf.setInitialValue(buttonOk);
        
        // A copy of the current options is taken before the dialog opens. On Cancel, or any result
        // other than OK, this snapshot is written back.
        ProjectionOptions ao = new ProjectionOptions(projView.getOptions());
        
        int selection = jopf.show();
        
        if(selection == JOptionPane.YES_OPTION) {
            ao = dialog.getOptions();
        }
        
        // Options, color table and display are refreshed whatever button was used.
        projView.getOptions().setOptions(ao);
        projView.updateColorTable(ao.getColorTable());
        projView.updateDisplay();
        
    }
    
}
