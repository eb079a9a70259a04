/*
 * Runs a slide-by-slide introduction in its own window. The panel keeps the slide index and paints
 * the matching image. This class owns the Previous, Next and Done buttons and the frame. Each
 * press moves the panel's index by one, recomputes which buttons are enabled so the index stays
 * within 0 to MAX_SLIDES - 1, and repaints. showInFrame builds an instance, configures its frame
 * and shows it.
 */
package edu.garsalio.ric.mango.dialogs.faq;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GettingStarted extends JPanel implements ActionListener {
    private JButton nextButton;
    private JButton previousButton;
    private GettingStartedPanel imagePanel;
    /**
     * Created in the constructor but configured and shown only by showInFrame; Done disposes it
     * and clears this reference.
     */
    private JFrame frame;

    // Actions
    public static final String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "ACTION_NEXT";
    public static final String ACTION_DONE = "ACTION_DONE";

    // Slides
    public static final int MAX_SLIDES = 4;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public GettingStarted() {
        createUI();
    }

    /**
     * Draw the user interface.
     */
    private void createUI() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        nextButton = new JButton("Next >");
        nextButton.setActionCommand(ACTION_NEXT);
        nextButton.addActionListener(this);

        previousButton = new JButton("< Previous");
        previousButton.setActionCommand(ACTION_PREVIOUS);
        previousButton.addActionListener(this);

        JButton doneButton = new JButton("Done");
        doneButton.setActionCommand(ACTION_DONE);
        doneButton.addActionListener(this);

        buttonPanel.add(Box.createHorizontalStrut(8));
        buttonPanel.add(previousButton);
        buttonPanel.add(Box.createHorizontalStrut(8));
        buttonPanel.add(nextButton);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(doneButton);
        buttonPanel.add(Box.createHorizontalStrut(8));

        imagePanel = new GettingStartedPanel();
        // Must run after both buttons and the image panel exist, since it reads the panel's index;
        // at the starting index 0, Previous begins disabled and Next enabled.
        updateEnabledState();

        setLayout(new BorderLayout());
        add(imagePanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        frame = new JFrame();
    }

    /**
     * Display the dialog.
     *
     * @param mango
     *        {@link edu.garsalio.ric.mango.Mango} instance.
     */
    public static void showInFrame(Mango mango) {
        GettingStarted gs = new GettingStarted();

        // Reuses the frame the constructor created, so actionPerformed disposes this same window
        // when Done is pressed.
        JFrame frame = gs.frame;
        frame.setResizable(false);
        frame.setBackground(Color.WHITE);
        frame.setContentPane(gs);
        frame.setIconImage(MangoStyle.ICON_APP.getImage());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setTitle("Getting Started with Mango");
        frame.validate();
        frame.pack();
        frame.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(),
                frame.getSize()));
        frame.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        // Done hides and releases the window; the button update and repaint below still run on the
        // panel afterwards.
        if (command.equals(ACTION_DONE)) {
            frame.setVisible(false);
            frame.dispose();
            frame = null;
        } else if (command.equals(ACTION_NEXT)) {
            // There is no bound check here: Next is disabled on the last slide and Previous on the
            // first, so presses only move the index within 0 to MAX_SLIDES - 1.
            imagePanel.setIndex(imagePanel.getIndex() + 1);
        } else if (command.equals(ACTION_PREVIOUS)) {
            imagePanel.setIndex(imagePanel.getIndex() - 1);
        }

        updateEnabledState();

        imagePanel.repaint();
    }

    /**
     * Update buttons enabled state.
     */
    private void updateEnabledState() {
        previousButton.setEnabled(imagePanel.getIndex() != 0);
        // With MAX_SLIDES at 4 the last index is 3, so Next turns off there; for example, stepping
        // from 2 to 3 disables Next and keeps Previous enabled.
        nextButton.setEnabled(imagePanel.getIndex() != MAX_SLIDES - 1);
    }

}
