/*
 * A JPanel subclass that adds nothing beyond a serial version id.
 */
package edu.garsalio.ric.mango.dialogs.modal.preferences;

import javax.swing.JPanel;

public class SquareButtonPanel extends JPanel {
    private static final long serialVersionUID = 1L;
}
