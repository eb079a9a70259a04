/*
 * Builds a fixed-size About window for Mango as a column of labels: title, version with build
 * number, and build date. JRE, plugin, memory, OS and platform lines follow only when running as
 * an applet, and a website link and credits close the column. loadDate and loadNum read the two
 * build values from properties resources during construction. The content panel's paintComponent
 * draws the app icon faintly in the top-right corner, using an image and an alpha filter prepared
 * in the constructor. As a ToolBoxAssociated it returns itself as its window and a fixed
 * description.
 */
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

public class AboutBox extends JFrame implements ToolBoxAssociated
{
    public static final long serialVersionUID = 1L;

    public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Resource names are resolved relative to MangoSliceViewer's class, and loadDate picks the
     * applet or desktop build file. The keys select the values inside each properties file.
     */
    public static final String BUILD_PATH_APPLET = "buildWeb";
    public static final String BUILD_PATH = "build";
    public static final String BUILD_KEY = "date";
    public static final String BUILD_NUM_PATH = "build.num";
    public static final String BUILD_NUM_KEY = "build.number";
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    public static final String DESCRIPTION = "About Mango";
    /**
     * Holds the ARGB copy of the app icon and the filter that fades it. Both stay null if loading
     * the icon fails, and paintComponent checks this through image.
     */
    private BufferedImage image;
    private RescaleOp imageOp;

    public AboutBox(final MangoExecutive mango)
    {
        // Closing only hides the frame, so the same instance can be shown again later.
        addWindowListener(new WindowAdapter()
                          {
                              public void windowClosing(WindowEvent we)
                              {
                                  setVisible(false);
                              }
                          });

        JLabel titleLabel = new JLabel("Mango " + mango.getVersionDescriptor());
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 24));

        // The build number follows the version in parentheses and is an empty string if its file
        // could not be read.
        JLabel versionLabel = new JLabel("Version: " + mango.getVersion() + " (" + loadNum(mango) + ")");
        versionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

        JLabel dateLabel = new JLabel(loadDate(mango));
        dateLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

        JLabel javaLabel = new JLabel("JRE: "+PlatformSpecificSafe.JAVA_VERSION+" ("+(PlatformSpecificSafe.isJava64Bit ? "64-bit" : "32-bit") + ")");
        javaLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        
        JLabel javaPluginLabel = new JLabel("Java Plugin: "+(mango.isPlugin2() ? "Version 2" : "Version 1"));
        javaPluginLabel.setFont(new Font("SansSerif", Font.BOLD, 12));        

        // Shows the heap limit and the heap in use, computed as total minus free memory at the
        // moment the box is built.
        String memoryString = "Memory: " + Utilities.getSize(Runtime.getRuntime().maxMemory()) +
                              " (" + Utilities.getSize((Runtime.getRuntime().totalMemory() -
                                                           Runtime.getRuntime().freeMemory())) + " used)";
        JLabel memoryLabel = new JLabel(memoryString);
        memoryLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

        JLabel osLabel = new JLabel("OS: "+PlatformSpecificSafe.OS+" "+PlatformSpecificSafe.VERSION);
        osLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

        JLabel platformLabel = new JLabel("Platform: "+PlatformSpecificSafe.ARCH_OS);
        platformLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

        JLabel linkLabel = new JLabel("<html>Website: <a href=\"http://lab.example/mango/\">http://lab.example/mango/</a></html>");
        linkLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        // A JLabel does not follow HTML links by itself, so a press anywhere on the label opens
        // the site through MangoExecutive.openURL.
        linkLabel.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                mango.openURL("http://lab.example/mango/");
            }
        });

        JLabel textLabel1 = new JLabel("Alex Example, Ph.D., Sam Sample");
        textLabel1.setFont(new Font("SansSerif", Font.PLAIN, 10));

        JLabel textLabel2 = new JLabel("<html>&copy; " + yearFormat.format(new Date()) + " <a href=\"http://lab.example/\">Sample Lab</a>, Sample University</html>");
        textLabel2.setFont(new Font("SansSerif", Font.PLAIN, 10));
        textLabel2.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                mango.openURL("http://lab.example");
            }
        });

        BufferedImage img = null;
        try
        {
            img = ImageIO.read(MangoSliceViewer.class.getResource("images/mango_icon_app.png"));
            int width = img.getWidth(null);
            int height = img.getHeight(null);
            // The icon is copied into an ARGB image so it has an alpha band for RescaleOp to act
            // on.
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.drawImage(img, 0, 0, null);
            // The four scale factors match the four ARGB bands: colour is unchanged and alpha is
            // multiplied by 0.25, with all offsets zero.
            float[] scales = {1.0f, 1.0f, 1.0f, 0.25f};
            float[] offsets = new float[4];
            imageOp = new RescaleOp(scales, offsets, null);
        }
        catch (Exception ex)
        {
            System.err.println("AboutBox: " + ex.getMessage());
        }

        JPanel mainPanelIn = new JPanel()
        {
            private static final long serialVersionUID = 1L;

            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);

                if (image != null)
                {
                    Graphics2D g2d = (Graphics2D) g;
                    // It is painted before the child labels, so text draws over the icon. The x
                    // value keeps the icon flush with the right edge, 5 pixels from the top.
                    g2d.drawImage(image, imageOp, getWidth() - image.getWidth(), 5);
                }

            }
        };

        mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
        mainPanelIn.add(titleLabel);
        mainPanelIn.add(versionLabel);
        mainPanelIn.add(dateLabel);

        // Runtime details are listed only in applet mode.
        if (mango.isApplet())
        {
            mainPanelIn.add(Box.createVerticalStrut(10));
            mainPanelIn.add(javaLabel);
            mainPanelIn.add(javaPluginLabel);
            mainPanelIn.add(memoryLabel);
            mainPanelIn.add(osLabel);
            mainPanelIn.add(platformLabel);
        }

        mainPanelIn.add(Box.createVerticalStrut(10));
        mainPanelIn.add(linkLabel);
        mainPanelIn.add(Box.createVerticalStrut(6));
        mainPanelIn.add(textLabel1);
        mainPanelIn.add(textLabel2);

        mainPanelIn.setBackground(new Color(0xEEEEEE));
        mainPanelIn.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

        setIconImage(Constants.APP_ICON.getImage());
        setBackground(Color.WHITE);
        setContentPane(mainPanelIn);
        setResizable(false);
        validate();
        // pack sizes the frame to its contents before the location is computed, because centring
        // uses getSize.
        pack();

        // The box is centred over the slice viewer for applets and over the tool box otherwise.
        if (mango.isApplet())
            setLocation(DisplayInfo.getCenterDialogLocation((Component) mango.getSliceViewer(), this.getSize()));
        else
            setLocation(DisplayInfo.getCenterDialogLocation((Component) mango.getToolBox(), this.getSize()));
    }

    /**
     * Reads the build date from the applet or desktop properties resource. It returns an empty
     * string when loading throws IOException and null when the key is absent. closeQuietly closes
     * the stream in every case and accepts null.
     */
    private String loadDate(MangoExecutive mango)
    {
        String buildDate = "";
        Properties props = new Properties();
        InputStream in = null;

        try
        {
            if (mango.isApplet())
                in = MangoSliceViewer.class.getResourceAsStream(BUILD_PATH_APPLET);
            else
                in = MangoSliceViewer.class.getResourceAsStream(BUILD_PATH);

            props.load(in);
            buildDate = (String) props.get(BUILD_KEY);
        }
        catch (IOException e)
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
     * Works like loadDate but reads a single build number resource in both modes.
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
            buildNum = (String) props.get(BUILD_NUM_KEY);
        }
        catch (IOException e)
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
     * Returns this frame itself as the ToolBoxAssociated window.
     */
    public JFrame getWindow()
    {
        return this;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
}
