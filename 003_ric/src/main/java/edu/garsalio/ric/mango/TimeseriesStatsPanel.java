package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**Panel for choosing the time range, group and statistic of a time series.
*/
public class TimeseriesStatsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**The <code>OrthogonalViewer</code> class associated with the window.*/
	private OrthogonalViewer viewer;
	/**
	 * These buttons are static, so every panel shares one selection, and because Swing gives a
	 * component only one parent, the newest panel takes them over.
	 */
	private static JRadioButton sumB, meanB, maxB, minB, stdevB;	
	private JTextField startT, endT, groupT;
	static
	{
		sumB = new JRadioButton("Sum");
		sumB.setFocusable(false);
		meanB = new JRadioButton("Mean");
		meanB.setFocusable(false);
		maxB = new JRadioButton("Max");
		maxB.setFocusable(false);
		minB = new JRadioButton("Min");
		minB.setFocusable(false);
		stdevB = new JRadioButton("SD");
		stdevB.setFocusable(false);
		
		ButtonGroup group = new ButtonGroup();
		group.add(sumB);
		group.add(meanB);
		group.add(maxB);
		group.add(minB);
		group.add(stdevB);
		
		// Mean is selected once, when the class loads; later panels inherit whatever was chosen
		// last.
		meanB.setSelected(true);
	}
	
	/**Constructor.
	*
	*@param aViewer The <code>OrthogonalViewer</code> class associated with the window
	*/
	public TimeseriesStatsPanel(OrthogonalViewer aViewer)
	{
		viewer = aViewer;
		
		JLabel startLabel = new JLabel("Start");
		// The defaults cover the whole series: start at 1 and end at the timepoint count. The
		// group size also defaults to the timepoint count.
		startT = new ListeningTextField("1", 4);
		JPanel startPanel = new JPanel();
		startPanel.add(startLabel);
		startPanel.add(startT);
		
		JLabel endLabel = new JLabel("End");
		endT = new ListeningTextField("" + viewer.getVolume().getNumTimepoints(), 4);
		JPanel endPanel = new JPanel();
		endPanel.add(endLabel);
		endPanel.add(endT);
		endPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		
		JLabel groupLabel = new JLabel("Group");
		groupT = new ListeningTextField("" + viewer.getVolume().getNumTimepoints(), 4);
		JPanel groupPanel = new JPanel();
		groupPanel.add(groupLabel);
		groupPanel.add(groupT);
		groupPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		
		JPanel rangePanel = new JPanel();
		rangePanel.add(startPanel);
		rangePanel.add(endPanel);
		rangePanel.add(groupPanel);
		
		// The display order differs from the order the buttons were added to the group; the group
		// has no effect on layout.
		JPanel optionsPanel = new JPanel();
		optionsPanel.add(meanB);
		optionsPanel.add(maxB);
		optionsPanel.add(minB);
		optionsPanel.add(stdevB);
		optionsPanel.add(sumB);
		
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		add(rangePanel);
		add(optionsPanel);
	}
	
	/**@return <code>true</code> if radio buttons for sum is selected. 
	*/	
	public boolean isSum()
	{
		return sumB.isSelected();
	}
	
	/**@return <code>true</code> if radio buttons for mean is selected. 
	*/
	public boolean isMean()
	{
		return meanB.isSelected();
	}
	
	/**@return <code>true</code> if radio buttons for maximum is selected. 
	*/
	public boolean isMax()
	{
		return maxB.isSelected();
	}
	
	/**@return <code>true</code> if radio buttons for minimum is selected. 
	*/
	public boolean isMin()
	{
		return minB.isSelected();
	}
	
	/**@return <code>true</code> if radio buttons for standard deviation is selected. 
	*/
	public boolean isStdev()
	{
		return stdevB.isSelected();
	}
	
	/**@return The text of the start field. 
	*/
	public String getStart()
	{
		// Raw field text is returned unparsed, so callers must handle non-numeric or empty input.
		return startT.getText();
	}
	
	/**@return The text of the end field. 
	*/	
	public String getEnd()
	{
		return endT.getText();
	}
	
	/**@return The text of the group field. 
	*/
	public String getGroup()
	{
		return groupT.getText();
	}	
}
