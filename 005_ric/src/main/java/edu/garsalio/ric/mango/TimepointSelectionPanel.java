/*
 * Lets the user choose which timepoints of a volume to load. The choice is either one volume
 * (first, middle, last or a typed 1-based number) or several (all, or a typed 1-based range), plus
 * whether positions display as an index or as a time. All six selection buttons share one
 * ButtonGroup, so exactly one mode is active at a time. Button actions and mouse presses on the
 * text fields call updateEnabledState, which enables each field and the display options only for
 * the mode they belong to. Callers read the choice through the getters, which turn typed 1-based
 * text into 0-based indices clamped to the range 0 to numTimepoints-1.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TimepointSelectionPanel extends JPanel implements ActionListener {

    private final JRadioButton firstBox;
    private final JRadioButton middleBox;
    private final JRadioButton lastBox;
    private final JRadioButton anyBox;
    private final JRadioButton allBox;
    private final JRadioButton rangeBox;

    private final JRadioButton displayIndex;
    private final JRadioButton displayWorld;

    private final ListeningTextField anyText;
    private final ListeningTextField rangeMinText;
    private final ListeningTextField rangeMaxText;
    private final JLabel toLabel;
    private final JLabel displayLabel;
    /**
     * Sets the upper bound for every clamp and the default text of the range maximum.
     */
    private final int numTimepoints;
    private static final long serialVersionUID = 1L;

    public TimepointSelectionPanel(int numTimepoints) {
        super();

        this.numTimepoints = numTimepoints;

        // Single
        firstBox = new JRadioButton("First");
        firstBox.addActionListener(this);

        middleBox = new JRadioButton("Middle");
        middleBox.addActionListener(this);

        lastBox = new JRadioButton("Last");
        lastBox.addActionListener(this);

        // Has no label of its own; the text field beside it serves as one. Its empty action
        // command makes actionPerformed only refresh the enabled state.
        anyBox = new JRadioButton("");

        firstBox.addActionListener(this);
        middleBox.addActionListener(this);
        lastBox.addActionListener(this);
        anyBox.addActionListener(this);

        anyText = new ListeningTextField("1", 4);
        // Pressing in the field selects the typed-number option, so clicking a number picks that
        // mode.
        anyText.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                anyBox.setSelected(true);
                updateEnabledState();
            }

        });
        // Pins the field at its preferred size so the horizontal BoxLayout does not stretch it
        // across the row.
        anyText.setMinimumSize(anyText.getPreferredSize());
        anyText.setMaximumSize(anyText.getPreferredSize());
        anyText.setEnabled(false);

        JPanel singlePointPanel = new JPanel();
        singlePointPanel.setLayout(new BoxLayout(singlePointPanel, BoxLayout.X_AXIS));
        singlePointPanel.add(firstBox);
        singlePointPanel.add(middleBox);
        singlePointPanel.add(lastBox);
        singlePointPanel.add(anyBox);
        singlePointPanel.add(anyText);

        // Multiple
        allBox = new JRadioButton("All");
        rangeBox = new JRadioButton("Range");
        allBox.addActionListener(this);
        rangeBox.addActionListener(this);

        rangeMinText = new ListeningTextField("1", 4);
        rangeMinText.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                rangeBox.setSelected(true);
                updateEnabledState();
            }

        });
        rangeMinText.setMinimumSize(rangeMinText.getPreferredSize());
        rangeMinText.setMaximumSize(rangeMinText.getPreferredSize());
        rangeMinText.setEnabled(false);

        // Defaults to the last timepoint, so the range first covers every timepoint.
        rangeMaxText = new ListeningTextField("" + numTimepoints, 4);
        rangeMaxText.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent me) {
                rangeBox.setSelected(true);
                updateEnabledState();
            }

        });
        rangeMaxText.setMinimumSize(rangeMaxText.getPreferredSize());
        rangeMaxText.setMaximumSize(rangeMaxText.getPreferredSize());
        rangeMaxText.setEnabled(false);

        toLabel = new JLabel("to");
        toLabel.setEnabled(false);

        JPanel multiplePointPanel = new JPanel();
        multiplePointPanel.setLayout(new BoxLayout(multiplePointPanel, BoxLayout.X_AXIS));
        multiplePointPanel.add(allBox);
        multiplePointPanel.add(rangeBox);
        multiplePointPanel.add(rangeMinText);
        multiplePointPanel.add(Box.createHorizontalStrut(4));
        multiplePointPanel.add(toLabel);
        multiplePointPanel.add(Box.createHorizontalStrut(4));
        multiplePointPanel.add(rangeMaxText);

        // One group spans both the single and the multiple options, so choosing any one clears all
        // the others.
        ButtonGroup bg = new ButtonGroup();
        bg.add(firstBox);
        bg.add(middleBox);
        bg.add(lastBox);
        bg.add(anyBox);
        bg.add(allBox);
        bg.add(rangeBox);

        // First is the default, and together with updateEnabledState below it leaves all text
        // fields and display options disabled.
        firstBox.setSelected(true);

        // Labels
        JLabel singleLabel = new JLabel("Load a Single Volume");
        JPanel singleLabelPanel = new JPanel();
        singleLabelPanel.setLayout(new BoxLayout(singleLabelPanel, BoxLayout.X_AXIS));
        singleLabelPanel.add(Box.createHorizontalGlue());
        singleLabelPanel.add(singleLabel);
        singleLabelPanel.add(Box.createHorizontalGlue());

        JLabel multipleLabel = new JLabel("Load Multiple Volumes");
        JPanel multipleLabelPanel = new JPanel();
        multipleLabelPanel.setLayout(new BoxLayout(multipleLabelPanel, BoxLayout.X_AXIS));
        multipleLabelPanel.add(Box.createHorizontalGlue());
        multipleLabelPanel.add(multipleLabel);
        multipleLabelPanel.add(Box.createHorizontalGlue());

        // Display
        displayIndex = new JRadioButton("As Index");
        displayWorld = new JRadioButton("As Time");

        JPanel displayPanel1 = new JPanel();
        displayPanel1.setLayout(new BoxLayout(displayPanel1, BoxLayout.X_AXIS));
        displayPanel1.add(displayIndex);
        displayPanel1.add(displayWorld);

        ButtonGroup displayGroup = new ButtonGroup();
        displayGroup.add(displayIndex);
        displayGroup.add(displayWorld);
        displayIndex.setSelected(true);

        displayLabel = new JLabel("Display Volume Position");
        JPanel displayLabelPanel = new JPanel();
        displayLabelPanel.setLayout(new BoxLayout(displayLabelPanel, BoxLayout.X_AXIS));
        displayLabelPanel.add(Box.createHorizontalGlue());
        displayLabelPanel.add(displayLabel);
        displayLabelPanel.add(Box.createHorizontalGlue());

        JPanel displayPanel = new JPanel();
        displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
        displayPanel.add(displayLabelPanel);
        displayPanel.add(Box.createVerticalStrut(2));
        displayPanel.add(displayPanel1);

        singleLabel.setFont(singleLabel.getFont().deriveFont(Font.BOLD));
        multipleLabel.setFont(multipleLabel.getFont().deriveFont(Font.BOLD));
        // Bold like the other section headings.
        displayLabel.setFont(multipleLabel.getFont().deriveFont(Font.BOLD));

        // Panel
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalStrut(8));
        add(singleLabelPanel);
        add(singlePointPanel);
        add(Box.createVerticalStrut(20));
        add(multipleLabelPanel);
        add(multiplePointPanel);
        add(Box.createVerticalStrut(30));
        add(displayPanel);

        // Syncs the enabled states with the default First selection.
        updateEnabledState();

    }

    /**
     * The preset buttons copy their 1-based equivalent into the typed-number field, so switching
     * to the typed option starts from the last preset. For example, with 7 timepoints, Middle
     * writes 7/2+1 = 4, which matches index 3 from getSingleTimepoint.
     */
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();

        if (command.equals("First")) {
            anyText.setText("1");
        } else if (command.equals("Middle")) {
            anyText.setText("" + (numTimepoints / 2 + 1));
        } else if (command.equals("Last")) {
            anyText.setText("" + numTimepoints);
        }

        updateEnabledState();
    }

    /**
     * The display-position choice applies only when several volumes are loaded, so it is enabled
     * only for All or Range.
     */
    private void updateEnabledState() {
        anyText.setEnabled(anyBox.isSelected());
        rangeMinText.setEnabled(rangeBox.isSelected());
        rangeMaxText.setEnabled(rangeBox.isSelected());
        toLabel.setEnabled(rangeBox.isSelected());

        displayIndex.setEnabled(allBox.isSelected() || rangeBox.isSelected());
        displayWorld.setEnabled(allBox.isSelected() || rangeBox.isSelected());
        displayLabel.setEnabled(allBox.isSelected() || rangeBox.isSelected());

    }

    /**
     * Returns 0 unless Range is selected. The text is parsed as a double and truncated, so "3.7"
     * gives index 2. Text that will not parse leaves 0, and the result is clamped. For example,
     * with 10 timepoints, "15" gives 14, clamped to 9.
     */
    public int getTimepointMin() {
        int minVal = 0;
        if (rangeBox.isSelected()) {
            try {
                minVal = (int) Double.parseDouble(rangeMinText.getText().trim()) - 1;
            } catch (Exception ex) {
            }
            if (minVal < 0) {
                minVal = 0;
            } else if (minVal >= numTimepoints) {
                minVal = numTimepoints - 1;
            }
        }
        return minVal;
    }

    /**
     * Defaults to the last index, which covers All; text that will not parse also keeps it. Min
     * and max are clamped separately, so a range typed as 8 to 3 comes back as 7 and 2.
     */
    public int getTimepointMax() {
        int maxVal = numTimepoints - 1;
        if (rangeBox.isSelected()) {
            try {
                maxVal = (int) Double.parseDouble(rangeMaxText.getText().trim()) - 1;
            } catch (Exception ex) {
            }
            if (maxVal < 0) {
                maxVal = 0;
            } else if (maxVal >= numTimepoints) {
                maxVal = numTimepoints - 1;
            }
        }
        return maxVal;
    }

    /**
     * Returns a 0-based index for the single options and -1 when All or Range is selected. Middle
     * uses integer division: 7 timepoints give 3 and 8 give 4. Typed values follow the same parse,
     * truncate and clamp rules as the range fields.
     */
    public int getSingleTimepoint() {

        if (firstBox.isSelected()) {

            return 0;

        } else if (middleBox.isSelected()) {

            return numTimepoints / 2;

        } else if (lastBox.isSelected()) {

            return numTimepoints - 1;

        } else if (anyBox.isSelected()) {

            int val = 0;
            try {
                val = (int) Double.parseDouble(anyText.getText().trim()) - 1;
            } catch (Exception ex) {
            }
            if (val < 0) {
                val = 0;
            } else if (val >= numTimepoints) {
                val = numTimepoints - 1;
            }
            return val;

        }

        return -1;
    }

    /**
     * True for any of the four single-volume options.
     */
    public boolean isSingleSelection() {

        return (firstBox.isSelected() || middleBox.isSelected() || lastBox.isSelected() || anyBox.isSelected());

    }

    /**
     * True for All or Range; exactly one of this and isSingleSelection holds, because of the
     * shared group.
     */
    public boolean isMultipleSelection() {

        return (allBox.isSelected() || rangeBox.isSelected());

    }

    /**
     * Reports the selection even when the display options are disabled, so callers should check it
     * only for multiple selections.
     */
    public boolean isForceDisplayIndex() {

        return displayIndex.isSelected();

    }

    public boolean isForceDisplayWorld() {

        return displayWorld.isSelected();

    }

}
