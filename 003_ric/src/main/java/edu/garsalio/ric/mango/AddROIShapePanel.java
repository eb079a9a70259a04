package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.ListeningTextField;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * AddROIShapePanel is the panel used to choose the shape and size of a new ROI.
 */

public class AddROIShapePanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private JRadioButton buttonSphere;
	private JRadioButton buttonCube;

	private JLabel cubeLabel;
	private JLabel sphereLabel;

	private JTextField cubeText;
	private JTextField sphereText;

	/** The dialog default size | value = 12.0*/
	public static final double DEFAULT_SIZE = 12.0;

	/**
	 * Constructor.
	 * 
	 * @param viewer the active <code>MangoSliceViewer</code>
	 */
	
	public AddROIShapePanel(MangoSliceViewer viewer)
	{
		//FIELDS
		buttonCube = new JRadioButton(viewer.isVOIMode() ? "Cube" : "Square");
		buttonCube.setFocusable(false);

		cubeLabel = new JLabel("Width (mm) ");
		// Both fields start at DEFAULT_SIZE, shown as "12.0".
		cubeText = new ListeningTextField(DEFAULT_SIZE + "", 4);
		// Pinning the minimum and maximum to the preferred size keeps the BoxLayout glue from
		// stretching or squeezing the field.
		cubeText.setMaximumSize(cubeText.getPreferredSize());
		cubeText.setMinimumSize(cubeText.getPreferredSize());

		JPanel cubePanel = new JPanel();
		cubePanel.setLayout(new BoxLayout(cubePanel, BoxLayout.X_AXIS));
		cubePanel.add(buttonCube);
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(Box.createHorizontalStrut(8));
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(cubeLabel);
		cubePanel.add(Box.createHorizontalGlue());
		cubePanel.add(cubeText);

		//SPHERE
		buttonSphere = new JRadioButton(viewer.isVOIMode() ? "Sphere" : "Circle");
		buttonSphere.setFocusable(false);

		sphereLabel = new JLabel("Radius (mm) ");
		sphereText = new ListeningTextField(DEFAULT_SIZE + "", 4);
		sphereText.setMaximumSize(sphereText.getPreferredSize());
		sphereText.setMinimumSize(sphereText.getPreferredSize());

		JPanel spherePanel = new JPanel();
		spherePanel.setLayout(new BoxLayout(spherePanel, BoxLayout.X_AXIS));
		spherePanel.add(buttonSphere);
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(Box.createHorizontalStrut(8));
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(sphereLabel);
		spherePanel.add(Box.createHorizontalGlue());
		spherePanel.add(sphereText);

		//BUTTON GROUP
		ButtonGroup bg = new ButtonGroup();
		bg.add(buttonCube);
		bg.add(buttonSphere);

		// Cube is selected by default, so exactly one shape is always selected and getShapeSize
		// always reads a field.
		buttonCube.setSelected(true);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(cubePanel);
		add(spherePanel);
	}

	/**
	 * @return <code>true</code> if the ROI shape is a cube, otherwise <code>false</code>
	 */
	public boolean isCube(){return buttonCube.isSelected();}
	
	/**
	 * @return <code>true</code> if the ROI shape is a sphere, otherwise <code>false</code>
	 */
	public boolean isSphere(){return buttonSphere.isSelected();}

	/**
	 * <code>getShapeSize</code> returns the size of the ROI shape in mm (width of a cube, radius of a sphere).
	 * @return a double representation of the size of the ROI shape in mm, or 0 if it cannot be parsed
	 */

	public double getShapeSize()
	{
		// 0 is returned for empty or unparsable text, so 0 also serves as the failure value.
		double size = 0;

		try
		{

			if(this.isCube())
			{
				// The cube value is a width and the sphere value a radius, both in mm.
				return Double.parseDouble(cubeText.getText());
			}
			else if(this.isSphere())
			{
				return Double.parseDouble(sphereText.getText());
			}
		}
		catch(Exception ex)
		{}

		return size;
	}
}
