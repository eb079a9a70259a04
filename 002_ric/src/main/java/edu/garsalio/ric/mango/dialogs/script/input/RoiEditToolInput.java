/*
 * Lets a script choose one of the ROI editing tools. In headless mode createCLI lists the tool
 * names through ask, and getResult maps the typed name to its numeric code. Otherwise createGUI
 * shows a square button carrying one of the MangoStyle.ICON_EDIT_ROI icons; pressing it opens a
 * popup of icons, some grouped under submenus, and picking one swaps the button's icon. getResult
 * then reports that icon's position in ICON_EDIT_ROI. Cancel times recorded by the popup listener
 * let actionPerformed tell a dismissing click from a fresh one.
 */
package edu.garsalio.ric.mango.dialogs.script.input;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.components.MangoSquareButton;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenu;
import edu.garsalio.ric.mango.components.menus.MangoSquareMenuItem;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang3.StringUtils;

public class RoiEditToolInput extends AbstractInput implements ActionListener, PopupMenuListener {
    private static final long serialVersionUID = 1L;
    private AbstractButton roiEditButton;
    private JPopupMenu popupROIEditFirst;
    /**
     * Milliseconds since the epoch at the last popup cancellation. It is zero until the first
     * cancel, so the first press always opens the menu.
     */
    private long popupROIEditTimeCanceledFirst;
    /**
     * Index into ICON_EDIT_ROI for the initial icon. A value of -1 makes createGUI use the tool
     * box's current ROI edit mode instead.
     */
    private int arg;
    public static final List<String> NAMES = CollectionUtilities
            .immutable(new String[] { "Nav", "Edit", "Erase", "Paint", "Trace", "Line", "Point", "Add" });
    /**
     * Parallel to NAMES, so each code belongs to the name at the same position; for example,
     * "Trace" at position 4 maps to 9.
     */
    public static final List<Integer> CODES = CollectionUtilities
            .immutable(new Integer[] { 0, 1, 2, 3, 9, 10, 11, 12 });

    public RoiEditToolInput(String name, int arg) {
        super(name);
        this.arg = arg;
        createUI();
    }

    private void createUI() {
        if (isHeadless())
            createCLI();
        else
            createGUI();
    }

    private void createCLI() {
        String question = StringUtilities.makeHumanReadableDescriptionFromCamelCase(getName());
        question = question + " [options: " + StringUtils.join(NAMES, ", ") + "]?";
        ask(question);
    }

    @Override
    public Object getResult() {
        if (isHeadless()) {
            Scanner sc = CONSOLE;
            String line = sc.nextLine();
            // Names must match exactly after trimming, and any other answer re-asks the question.
            while (!NAMES.contains(line.trim())) {
                createCLI();
                line = sc.nextLine();
            }

            return CODES.get(NAMES.indexOf(line.trim()));
        } else {
            // Matches the icon by reference against the list, so the button must hold one of the
            // ICON_EDIT_ROI instances; if none matches, the result is 0.
            Icon icon = roiEditButton.getIcon();
            for (int ctr = 0; ctr < MangoStyle.ICON_EDIT_ROI.size(); ctr++) {
                if (icon == MangoStyle.ICON_EDIT_ROI.get(ctr)) {
                    return ctr;
                }
            }

            return 0;
        }
    }

    private void createGUI() {
        // Builds the popup before the button exists. The submenu handlers only touch roiEditButton
        // when pressed, and by then it is set.
        makeROIEditPopupMenu();
        if (arg == -1)
            arg = Mango.getInstance().getToolBox().getROIEditMode();
        roiEditButton = new MangoSquareButton(MangoStyle.ICON_EDIT_ROI.get(arg), false, null);

        roiEditButton.setActionCommand("roiEditButtonToggleFirst");
        roiEditButton.addActionListener(this);

        // Pinning preferred, minimum and maximum size to 35 by 35 keeps BoxLayout from stretching
        // the button. The popup is later shown 35 pixels down, just under it.
        roiEditButton.setPreferredSize(new Dimension(35, 35));
        roiEditButton.setMinimumSize(roiEditButton.getPreferredSize());
        roiEditButton.setMaximumSize(roiEditButton.getPreferredSize());

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(StringUtils.isNotBlank(getName()) ? getName() + ": " : "ROI Tool: "));
        add(roiEditButton);
    }

    private void makeROIEditPopupMenu() {
        final MangoSquareMenu subMenuEdit = new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(1));
        subMenuEdit.setPreferredSize(new Dimension(30, 30));
        subMenuEdit.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        // Pressing the submenu header itself selects its own icon, index 1, and closes both the
        // submenu and the top popup.
        subMenuEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(1));
                subMenuEdit.getPopupMenu().setVisible(false);
                popupROIEditFirst.setVisible(false);
            }
        });
        final MangoSquareMenu subMenuRectangle = new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(7));
        subMenuRectangle.setPreferredSize(new Dimension(30, 30));
        subMenuRectangle.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuRectangle.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(7));
                subMenuRectangle.getPopupMenu().setVisible(false);
                popupROIEditFirst.setVisible(false);
            }
        });
        final MangoSquareMenu subMenuMagicWand = new MangoSquareMenu(MangoStyle.ICON_EDIT_ROI.get(12));
        subMenuMagicWand.setPreferredSize(new Dimension(30, 30));
        subMenuMagicWand.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
        subMenuMagicWand.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(12));
                subMenuMagicWand.getPopupMenu().setVisible(false);
                popupROIEditFirst.setVisible(false);
            }
        });
        popupROIEditFirst = new JPopupMenu();
        // Indices 1, 7 and 12 appear as submenu headers rather than plain items, and index 0 sits
        // directly on the popup. Items 2–6, 8–11 and 13 onward are first added to the popup, then
        // to the submenu of 1, 7 or 12 respectively. Because a Swing component has one parent, the
        // second add moves them there.
        for (int ctr = 0; ctr < MangoStyle.ICON_EDIT_ROI.size(); ctr++) {
            JMenuItem mi = new MangoSquareMenuItem(MangoStyle.ICON_EDIT_ROI.get(ctr));
            mi.setPreferredSize(new Dimension(30, 30));
            mi.setBackground(Toolbox.POPUP_MENU_ITEM_COLOR);
            mi.setContentAreaFilled(true);
            // The action command carries the icon index after a 24-character prefix, which
            // actionPerformed parses back out.
            mi.setActionCommand("roiEditButtonChosenFirst" + ctr);
            mi.addActionListener(this);
            if (ctr == 1)
                popupROIEditFirst.add(subMenuEdit);
            else if (ctr == 7)
                popupROIEditFirst.add(subMenuRectangle);
            else if (ctr == 12)
                popupROIEditFirst.add(subMenuMagicWand);
            else {
                popupROIEditFirst.add(mi);
            }
            if ((ctr >= 2) && (ctr <= 6))
                subMenuEdit.add(mi);
            else if ((ctr >= 8) && (ctr <= 11))
                subMenuRectangle.add(mi);
            else if (ctr >= 13) {
                subMenuMagicWand.add(mi);
            }
            popupROIEditFirst.addPopupMenuListener(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        if (command.indexOf("roiEditButtonChosenFirst") != -1) {
            // For "roiEditButtonChosenFirst5", substring(24) gives "5", so the button takes icon
            // 5.
            roiEditButton.setIcon(MangoStyle.ICON_EDIT_ROI.get(Integer.parseInt(ae.getActionCommand().substring(24))));
        } else if (command.equals("roiEditButtonToggleFirst")) {
            // A press within 250 ms of a cancellation leaves the menu closed, so the click that
            // dismissed an open popup does not reopen it at once.
            long timeSinceCancel = new Date().getTime() - popupROIEditTimeCanceledFirst;
            if (timeSinceCancel > 250L)
                popupROIEditFirst.show(roiEditButton, 2, 35);
        }
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent pme) {
        if (pme.getSource() == popupROIEditFirst)
            popupROIEditTimeCanceledFirst = new Date().getTime();
    }

    /**
     * Left empty because only cancellation is tracked; the interface still requires these two
     * methods.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
    }
}
