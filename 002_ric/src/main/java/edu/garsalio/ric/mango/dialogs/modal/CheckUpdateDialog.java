/*
 * Builds a small panel with a two-line prompt about an available update and an optional "Don't ask
 * me again" check box, whose state the caller reads back through isDontAskAgain after the panel is
 * shown.
 */
package edu.garsalio.ric.mango.dialogs.modal;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CheckUpdateDialog extends JPanel {

    private final JCheckBox askBox;
    private static final long serialVersionUID = 1;

    //--------------------------------------------------------------------------
    public CheckUpdateDialog(boolean showOption, boolean mangoOutOfDate, boolean pluginsOutOfDate) {
        JLabel message1 = null, message2 = null;

        // A newer application version takes precedence, so when both flags are true only the
        // website prompt appears, never the plugin one.
        if (mangoOutOfDate) {
            message1 = new JLabel("There is a newer version of Mango.");
            message2 = new JLabel("Would you like to visit the website?");
        } else if (pluginsOutOfDate) {
            message1 = new JLabel("There are new versions of plugins.");
            message2 = new JLabel("Would you like to open the Plugin Manager?");
        }

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        messagePanel.add(message1);
        messagePanel.add(message2);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        // Not focusable, so keyboard focus and Tab traversal skip it and it is toggled with the
        // mouse.
        askBox = new JCheckBox("Don't ask me again.");
        askBox.setFocusable(false);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(messagePanel);

        // The box is built in every case but only added here; with showOption false it is never
        // shown, stays unselected, and isDontAskAgain returns false.
        if (showOption) {
            add(askBox);
        }
    }

    public boolean isDontAskAgain() {
        return askBox.isSelected();
    }
}
