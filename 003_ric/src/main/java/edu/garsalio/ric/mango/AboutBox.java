package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @class: AboutBox.java<br>
 * <p><code>AboutBox</code> is used to display information about the application, such as
 * version, build and, in applet mode, details about the host computer.</p>
 */

public class AboutBox extends JFrame implements ToolBoxAssociated
{
	public static final long serialVersionUID = 1L;

	/** width and height of the screen */
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

	public static final String BUILD_PATH_APPLET = "buildWeb";
	public static final String BUILD_PATH = "build";
	public static final String BUILD_KEY = "date";

	public static final String BUILD_NUM_PATH = "build.num";
	public static final String BUILD_NUM_KEY = "build.number";

	/** SimpleDateFormat used to specify current year */
	public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

	/** The description of the AboutBox */
	public static final String DESCRIPTION = "About Mango";

	private BufferedImage image; //image for dialog
	private RescaleOp imageOp;

	/**
	 * Constructor<br>
	 * <p>
	 * Creates a new AboutBox for the given MangoExecutive. Lists general
	 * information about the current version of Mango and the host computer.
	 *
	 * @param mango the current MangoExecutive
	 */

	public AboutBox(final MangoExecutive mango)
	{
		// Closing only hides the frame; the instance and its labels stay in place and can be shown
		// again.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent we)
			{
				setVisible(false);
			}
		});

		JLabel titleLabel = new JLabel("Mango " + mango.getVersionDescriptor());
		titleLabel.setFont(new Font("SansSerif", Font.BOLD, 24));

		// The build number is read from the "build.num" resource; after an IOException it shows as
		// an empty string inside the parentheses.
		JLabel versionLabel = new JLabel("Version: " + mango.getVersion() + " (" + loadNum(mango) + ")");
		versionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel dateLabel = new JLabel(loadDate(mango));
		dateLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel javaLabel = new JLabel("Java: " + PlatformSpecificSafe.JAVA_VERSION + " (" + (PlatformSpecificSafe.isJava64Bit ? "64-bit" : "32-bit") + ")");
		javaLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel java3DLabel = null;

		// The Java3D line is built only when a non-empty Java3D version string is reported.
		if(PlatformSpecificSafe.JAVA3D_VERSION.length() > 0)
		{
			String java3dStr = "Java3D: " + PlatformSpecificSafe.JAVA3D_VERSION + " (" + PlatformSpecificSafe.JAVA3D_RENDERER + ")";
			java3DLabel = new JLabel(java3dStr);
			java3DLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
		}

		// Used memory is total minus free heap, e.g. 256 MB total and 100 MB free shows 156 MB
		// used. The values are captured once here and are not refreshed while the box stays open.
		String memoryString = "Memory: " + Utilities.getSize(Runtime.getRuntime().maxMemory()) + " (" + Utilities.getSize(
			Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + " used)";
		JLabel memoryLabel = new JLabel(memoryString);
		memoryLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel osLabel = new JLabel("OS: " + PlatformSpecificSafe.OS + " " + PlatformSpecificSafe.VERSION);
		osLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel platformLabel = new JLabel("Platform: " + PlatformSpecificSafe.ARCH_OS);
		platformLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

		JLabel linkLabel = new JLabel("<html>Website: <a href=\"http://lab.example/app/\">http://lab.example/app/</a></html>");
		linkLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));

		linkLabel.addMouseListener(new MouseAdapter()
		{

			public void mousePressed(MouseEvent me)
			{
				mango.openURL("http://lab.example/app/");
			}
		});

		JLabel textLabel1 = new JLabel("Jane A. Doe, Ph.D., John B. Roe");
		textLabel1.setFont(new Font("SansSerif", Font.PLAIN, 10));

		JLabel textLabel2 = new JLabel("<html>&copy; " + yearFormat.format(new Date()) + " <a href=\"http://lab.example/\">Example Lab</a>, Example University</html>");
		textLabel2.setFont(new Font("SansSerif", Font.PLAIN, 10));

		textLabel2.addMouseListener(new MouseAdapter()
		{

			public void mousePressed(MouseEvent me)
			{
				mango.openURL("http://lab.example");
			}
		});

		//******* creates the AboutBox image
		BufferedImage img = null;

		// Any failure here leaves image or imageOp null; paintComponent then skips the icon and
		// the rest of the box still shows.
		try
		{
			img = ImageIO.read(MangoSliceViewer.class.getResource("images/mango_icon_app.png"));
			int width = img.getWidth(null);
			int height = img.getHeight(null);
			// The icon is copied into an ARGB image so it has four bands, one per scale factor the
			// RescaleOp below expects.
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.drawImage(img, 0, 0, null);

			// Color bands are left unchanged and alpha is multiplied by 0.25 (255 becomes about
			// 64), so the icon shows as a faint watermark.
			float[] scales = {1.0f, 1.0f, 1.0f, 0.25f};
			float[] offsets = new float[4];
			imageOp = new RescaleOp(scales, offsets, null);
		}
		catch(Exception ex)
		{
			System.err.println("AboutBox: " + ex.getMessage());
		}

		//******* adds all of the components to the AboutBox
		JPanel mainPanelIn = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			public void paintComponent(Graphics gph)
			{
				super.paintComponent(gph);

				if(image != null)
				{
					Graphics2D g2d = (Graphics2D)gph;
					// The icon is drawn against the right edge, 5 px from the top, before the
					// child labels paint over it.
					g2d.drawImage(image, imageOp, getWidth() - image.getWidth(), 5);
				}
			}
		};

		mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
		mainPanelIn.add(titleLabel);
		mainPanelIn.add(versionLabel);
		mainPanelIn.add(dateLabel);

		// Host details (Java, Java3D, memory, OS, platform) are listed only in applet mode.
		if(mango.isApplet())
		{
			mainPanelIn.add(Box.createVerticalStrut(10));
			mainPanelIn.add(javaLabel);

			if(java3DLabel != null)
			{
				mainPanelIn.add(java3DLabel);
			}

			mainPanelIn.add(memoryLabel);
			mainPanelIn.add(osLabel);
			mainPanelIn.add(platformLabel);
		}

		mainPanelIn.add(Box.createVerticalStrut(10));
		mainPanelIn.add(linkLabel);
		mainPanelIn.add(Box.createVerticalStrut(6));

		mainPanelIn.add(textLabel1);
		mainPanelIn.add(textLabel2);

		mainPanelIn.setBackground(new Color(15658734));
		mainPanelIn.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

		setIconImage(Constants.APP_ICON.getImage());
		setBackground(Color.WHITE);
		setContentPane(mainPanelIn);
		setResizable(false);
		// Packing must come before centering, because getSize() supplies the packed size used for
		// the position.
		validate();
		pack();

		if(mango.isApplet())
		{
			// In applet mode the box is centered on the slice viewer, otherwise on the tool box.
			setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getSliceViewer(), getSize()));
		}
		else
		{
			setLocation(DisplayInfo.getCenterDialogLocation((Component)mango.getToolBox(), getSize()));
		}
	}

	/**
	 * Loads the date of the current build from a properties file.
	 *
	 * @param mango the current MangoExecutive
	 * @return the date of the current build
	 *
	 */

	private String loadDate(MangoExecutive mango)
	{
		// An empty string is returned when loading fails with an IOException.
		String buildDate = "";
		Properties props = new Properties();
		InputStream in = null;

		try
		{
			if(mango.isApplet())
			{
				// Applet builds read the date from "buildWeb" and other builds from "build", both
				// resolved relative to MangoSliceViewer.
				in = MangoSliceViewer.class.getResourceAsStream(BUILD_PATH_APPLET);
			}
			else
			{
				in = MangoSliceViewer.class.getResourceAsStream(BUILD_PATH);
			}
			props.load(in);
			buildDate = (String)props.get(BUILD_KEY);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}

		return buildDate;
	}

	/**
	 * Loads the number of the current build from a properties file.
	 *
	 * @param mango the current MangoExecutive
	 * @return the number of the current build
	 */

	private String loadNum(MangoExecutive mango)
	{
		String buildNum = "";
		Properties props = new Properties();
		InputStream in = null;

		try
		{
			in = MangoSliceViewer.class.getResourceAsStream(BUILD_NUM_PATH);
			props.load(in);
			buildNum = (String)props.get(BUILD_NUM_KEY);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}

		return buildNum;
	}

	/**
	 * Gets the JFrame associated with this AboutBox.
	 *
	 * @return the JFrame associated with this AboutBox
	 */

	public JFrame getWindow()
	{
		return this;
	}

	/**
	 * Gets a String description of this AboutBox.
	 *
	 * @return a String description of this AboutBox
	 */

	public String getDescription()
	{
		return DESCRIPTION;
	}
}
