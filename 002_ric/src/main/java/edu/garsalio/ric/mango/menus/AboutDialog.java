/*
 * Builds a fixed-size window that shows Mango's name, version, build details and credits, with the
 * app icon painted semi-transparently in its top-right corner. The constructor does all the work
 * in order: it creates the labels, loads and converts the icon, stacks everything vertically in a
 * custom panel, packs the frame and then centers it. Runtime details (JRE, plugin, memory, OS,
 * platform) are added only when Mango runs as an applet. Closing the window only hides it, so the
 * same instance can be shown again.
 */
package edu.garsalio.ric.mango.menus;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.window.ToolboxAssociated;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A GUI for displaying information about Mango (title, version, etc) that is displayed when the About menu option is selected.
 * 
 * 
 */
public class AboutDialog extends JFrame implements ToolboxAssociated {
  /**
   * ARGB copy of the app icon that the content panel paints; it stays null if loading fails, and
   * painting then skips the icon.
   */
  private BufferedImage image;

  /**
   * Filter applied when the icon is drawn; it scales only the alpha band, so the icon shows at 75%
   * opacity.
   */
  private RescaleOp imageOp;

  /**
   * Converts dates into patterns of the given type. For example yyyy.MM.dd GG 'at' hh:mm:ss zzz = 1996.07.10 AD at 15:08:56 PDT &nbsp;&nbsp;&nbsp;
   *
   * EEE, MMM d, ''yy = Wed, Jul 10, '96 &nbsp;&nbsp;&nbsp;
   *
   * h:mm a = 12:08 PM &nbsp;&nbsp;&nbsp;
   *
   * hh 'o''clock' a, zzzz = 12 o'clock PM, Pacific Daylight Time &nbsp;&nbsp;&nbsp;
   *
   * K:mm a, z = 0:00 PM, PST &nbsp;&nbsp;&nbsp;
   *
   * yyyyy.MMMMM.dd GGG hh:mm aaa = 1996.July.10 AD 12:08 PM
   */
  private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

  /**
   * Fixed text that getDescription reports for this window.
   */
  public static final String DESCRIPTION = "About Mango";

  public static final long serialVersionUID = 1;

  /**
   * Constructor
   * 
   * @param mango Mango
   */
  public AboutDialog(final Mango mango) {

    // The frame is hidden, not disposed, so its components survive and the dialog can be reopened.
    this.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent we) {
        AboutDialog.this.setVisible(false);
      }

    });

    /* Labels */

    JLabel titleLabel = new JLabel("Mango " + mango.getVersionDescriptor());
    titleLabel.setFont(new Font("SansSerif", Font.BOLD, 24));

    // Combines version and build number, e.g. version 4.0 and build 12 give "Version: 4.0 (12)".
    JLabel versionLabel = new JLabel("Version: " + mango.getVersion() + " (" + mango.getBuildNumber() + ")");
    versionLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

    JLabel dateLabel = new JLabel(mango.getBuildDate());
    dateLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

    // The bitness comes from Platform's JVM detection flag, not from the operating system.
    JLabel javaLabel = new JLabel("JRE: " + Platform.JAVA_VERSION + " (" + (Platform.JAVA64BIT_DETECTED ? "64-bit" : "32-bit") + ")");

    javaLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
    JLabel javaPluginLabel = new JLabel("Java Plugin: " + (mango.isPlugin2() ? "Version 2" : "Version 1"));
    javaPluginLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

    // The first figure is the heap ceiling the JVM may grow to; the second is the allocated heap
    // minus its free part. E.g. 256 MB allocated with 100 MB free reports 156 MB used.
    String memoryString = "Memory: " + StringUtilities.makeNiceFileSizeString(Runtime.getRuntime().maxMemory()) + " ("
        + StringUtilities.makeNiceFileSizeString((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) + " used)";
    JLabel memoryLabel = new JLabel(memoryString);
    memoryLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
    JLabel osLabel = new JLabel("OS: " + Platform.OS + " " + Platform.VERSION);
    osLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

    JLabel platformLabel = new JLabel("Platform: " + Platform.getArchOS());
    platformLabel.setFont(new Font("SansSerif", Font.BOLD, 12));

    // The HTML anchor only styles the text; a JLabel does not follow links, so the mouse listener
    // below opens the page.
    final JLabel linkLabel = new JLabel("<html>Website: <a href=\"http://lab.example/mango/\">http://lab.example/mango/</a></html>");
    linkLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));

    // A press anywhere on the label, not just on the link text, opens the site through Mango.
    linkLabel.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent me) {
        mango.openURL("http://lab.example/mango/");
      }

    });

    final JLabel textLabel1 = new JLabel("Jane A. Doe, Ph.D., John B. Roe");

    textLabel1.setFont(new Font("SansSerif", Font.PLAIN, 10));

    final JLabel textLabel2 = new JLabel("<html>&copy; " + yearFormat.format(new Date()) + " <a href=\"http://lab.example/\">Example Lab</a>, Sample University</html>");

    textLabel2.setFont(new Font("SansSerif", Font.PLAIN, 10));

    // As with the website label, a press anywhere on this line opens the lab site.
    textLabel2.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent me) {
        mango.openURL("http://lab.example");
      }

    });

    /* image */

    BufferedImage img = null;

    // Any exception here is only logged and the dialog is still built; if it occurs before image
    // is assigned, no icon is painted.
    try {
      img = ImageIO.read(Mango.class.getResource("images/mango_icon_app.png"));

      int width = img.getWidth(null);
      int height = img.getHeight(null);

      // Redrawing into an ARGB buffer guarantees four bands, matching the four scale factors of
      // the RescaleOp.
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

      Graphics g = image.getGraphics();

      g.drawImage(img, 0, 0, null);

      // Factors are in red, green, blue, alpha order; with zero offsets only alpha changes, e.g.
      // 255 becomes about 191.
      float scales[] = { 1.0f, 1.0f, 1.0f, 0.75f };
      float offsets[] = new float[4];

      imageOp = new RescaleOp(scales, offsets, null);
    } catch (Exception ex) {
      AppLogger.warn(ex);
    }

    /**
     * Panel to hold everything.
     *
     */
    JPanel mainPanelIn = new JPanel() {

      private static final long serialVersionUID = 1L;

      @Override
      public void paintComponent(Graphics gph) {
        super.paintComponent(gph);
        if (image != null) {
          Graphics2D g2d = (Graphics2D) gph;

          // Right-aligns the icon 5 pixels below the top; e.g. a 400-wide panel and a 128-wide
          // icon draw at x=272. The labels are laid out on top of it.
          g2d.drawImage(image, imageOp, (getWidth() - image.getWidth()), 5);
        }
      }

    };

    mainPanelIn.setLayout(new BoxLayout(mainPanelIn, BoxLayout.Y_AXIS));
    mainPanelIn.add(titleLabel);
    mainPanelIn.add(versionLabel);
    mainPanelIn.add(dateLabel);
    // Outside applet mode these labels are created but never added.
    if (mango.isApplet()) {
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

    // The opaque panel fills this color in super.paintComponent before the icon is drawn over it.
    mainPanelIn.setBackground(new Color(0xEEEEEE));

    // Padding of 10 pixels on top and 15 on the left, bottom and right.
    mainPanelIn.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

    this.setIconImage(MangoStyle.ICON_APP.getImage());

    this.setBackground(Color.WHITE);
    this.setContentPane(mainPanelIn);
    this.setResizable(false);
    this.validate();
    // Packing sizes the frame to its labels; it must come before the location step, which centers
    // using getSize.
    this.pack();

    // center dialog if applet, otherwise center on toolbox
    if (mango.isApplet()) {
      // This centers on the screen that holds the parent window, not on the parent itself.
      this.setLocation(DisplayUtils.getCenterDialogLocation(Mango.getMangoApplet(), this.getSize()));
    } else {
      this.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(), this.getSize()));
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see edu.garsalio.ric.mango.window.ToolboxAssociated#getDescription()
   */
  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  /*
   * (non-Javadoc)
   *
   * @see edu.garsalio.ric.mango.window.ToolboxAssociated#getWindow()
   */
  @Override
  public JFrame getWindow() {
    // The dialog is its own window.
    return this;
  }

}
