/*
 * Paints one full-panel image per slide of the introduction and, on the last slide only, overlays
 * two columns of clickable text links. The slide index is set from outside through setIndex, which
 * also toggles whether the link block is visible. paintComponent reads the index on each repaint
 * to pick the image. Links call a preferences action, open a reference dialog, or pass web
 * addresses to a desktop helper. The link rows are non-opaque so the slide image painted beneath
 * them stays visible.
 */
package edu.garsalio.ric.mango.dialogs.faq;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.dialogs.modal.NavigationReferenceDialog;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.DesktopUtilities;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class GettingStartedPanel extends JPanel {
    /**
     * Zero-based slide number; the image file number is one higher. It is not clamped here, so
     * callers keep it within range.
     */
    private int index;
    /**
     * Holds the two link columns centred horizontally; setIndex shows it only on the last slide.
     */
    private JPanel buttonPanel;

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public GettingStartedPanel() {
        createUI();
    }

    /**
     * Draw the user interface.
     */
    private void createUI() {
        // The braces after each column are plain blocks that only scope the link labels and row
        // panels built for that column.
        JPanel firstColumn = new JPanel(); {
            // Two columns of 350 by 350 fit side by side inside the 720 pixel preferred width set
            // at the end of createUI.
            firstColumn.setPreferredSize(new Dimension(350, 350));
            firstColumn.setOpaque(false);
            firstColumn.setLayout(new BoxLayout(firstColumn, BoxLayout.Y_AXIS));

            // A JLabel with anchor markup is made to look like a hyperlink; clicks are handled by
            // the mouse listener, not by the markup.
            JLabel prefButton = new JLabel("<html><center><a href='3'>User Preferences</a></center></html>", JLabel.CENTER);
            prefButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // A click with any mouse button triggers the action, since mouseClicked does not
            // inspect the event.
            prefButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    ViewerMenuAction.showPreferences();
                }
            });
            prefButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            // Glue on both sides of the label centres it in its row, a pattern repeated for every
            // link in both columns.
            JPanel prefPanel = new JPanel();
            prefPanel.setLayout(new BoxLayout(prefPanel, BoxLayout.X_AXIS));
            prefPanel.add(Box.createHorizontalGlue());
            prefPanel.add(prefButton);
            prefPanel.add(Box.createHorizontalGlue());
            // Rows are non-opaque so the slide image shows through behind the links.
            prefPanel.setOpaque(false);
            firstColumn.add(prefPanel);
            // A 25 pixel strut separates consecutive links; the last link in each column has none
            // after it.
            firstColumn.add(Box.createVerticalStrut(25));

            JLabel navButton = new JLabel("<html><center><a href='3'>Mouse & Keyboard Reference</a></center></html>", JLabel.CENTER);
            navButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            navButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    // Passes the shared instance from getInstance, since this panel holds no
                    // reference to it of its own.
                    NavigationReferenceDialog.showInFrame(Mango.getInstance());
                }
            });
            navButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel navPanel = new JPanel();
            navPanel.setLayout(new BoxLayout(navPanel, BoxLayout.X_AXIS));
            navPanel.add(Box.createHorizontalGlue());
            navPanel.add(navButton);
            navPanel.add(Box.createHorizontalGlue());
            navPanel.setOpaque(false);
            firstColumn.add(navPanel);
            firstColumn.add(Box.createVerticalStrut(25));

            JLabel pluginsButton = new JLabel("<html><center><a href='3'>Available Plugins</a></center></html>", JLabel.CENTER);
            pluginsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            pluginsButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    // Hands a fixed address to the desktop helper; the other web link labels below
                    // do the same with their own addresses.
                    DesktopUtilities.openURL("http://imaging-lab.example/mango//mango.html#pluginslist");
                }
            });
            pluginsButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel pluginsPanel = new JPanel();
            pluginsPanel.setLayout(new BoxLayout(pluginsPanel, BoxLayout.X_AXIS));
            pluginsPanel.add(Box.createHorizontalGlue());
            pluginsPanel.add(pluginsButton);
            pluginsPanel.add(Box.createHorizontalGlue());
            pluginsPanel.setOpaque(false);
            firstColumn.add(pluginsPanel);
            firstColumn.add(Box.createVerticalStrut(25));

            JLabel papayaButton = new JLabel("<html><center><a href='3'>Papaya Web Viewer</a></center></html>", JLabel.CENTER);
            papayaButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            papayaButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    DesktopUtilities.openURL("http://web-viewer.example/Papaya/");
                }
            });
            papayaButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel papayaPanel = new JPanel();
            papayaPanel.setLayout(new BoxLayout(papayaPanel, BoxLayout.X_AXIS));
            papayaPanel.add(Box.createHorizontalGlue());
            papayaPanel.add(papayaButton);
            papayaPanel.add(Box.createHorizontalGlue());
            papayaPanel.setOpaque(false);
            firstColumn.add(papayaPanel);
        }

        JPanel secondColumn = new JPanel(); {
            secondColumn.setPreferredSize(new Dimension(350, 350));
            secondColumn.setOpaque(false);
            secondColumn.setLayout(new BoxLayout(secondColumn, BoxLayout.Y_AXIS));

            JLabel guideButton = new JLabel("<html><center><a href='3'>User Guide</a></center></html>", JLabel.CENTER);
            guideButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            guideButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    DesktopUtilities.openURL("http://imaging-lab.example/mango//userguide.html");
                }
            });
            guideButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel guidePanel = new JPanel();
            guidePanel.setLayout(new BoxLayout(guidePanel, BoxLayout.X_AXIS));
            guidePanel.add(Box.createHorizontalGlue());
            guidePanel.add(guideButton);
            guidePanel.add(Box.createHorizontalGlue());
            guidePanel.setOpaque(false);
            secondColumn.add(guidePanel);
            secondColumn.add(Box.createVerticalStrut(25));

            JLabel videoButton = new JLabel("<html><center><a href='3'>Video Tutorials</a></center></html>", JLabel.CENTER);
            videoButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            videoButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    DesktopUtilities.openURL("http://imaging-lab.example/mango//videos.html");
                }
            });
            videoButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel videoPanel = new JPanel();
            videoPanel.setLayout(new BoxLayout(videoPanel, BoxLayout.X_AXIS));
            videoPanel.add(Box.createHorizontalGlue());
            videoPanel.add(videoButton);
            videoPanel.add(Box.createHorizontalGlue());
            videoPanel.setOpaque(false);
            secondColumn.add(videoPanel);
            secondColumn.add(Box.createVerticalStrut(25));

            JLabel forumButton = new JLabel("<html><center><a href='3'>Help Forum</a></center></html>", JLabel.CENTER);
            forumButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            forumButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    DesktopUtilities.openURL("http://imaging-lab.example/mango//forum/");
                }
            });
            forumButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel forumPanel = new JPanel();
            forumPanel.setLayout(new BoxLayout(forumPanel, BoxLayout.X_AXIS));
            forumPanel.add(Box.createHorizontalGlue());
            forumPanel.add(forumButton);
            forumPanel.add(Box.createHorizontalGlue());
            forumPanel.setOpaque(false);
            secondColumn.add(forumPanel);
            secondColumn.add(Box.createVerticalStrut(25));

            JLabel websiteButton = new JLabel("<html><center><a href='3'>Mango Website</a></center></html>", JLabel.CENTER);
            websiteButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
            websiteButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent me) {
                    DesktopUtilities.openURL("http://imaging-lab.example/mango/");
                }
            });
            websiteButton.setFont(new Font("SansSerif", Font.PLAIN, 20));
            JPanel websitePanel = new JPanel();
            websitePanel.setLayout(new BoxLayout(websitePanel, BoxLayout.X_AXIS));
            websitePanel.add(Box.createHorizontalGlue());
            websitePanel.add(websiteButton);
            websitePanel.add(Box.createHorizontalGlue());
            websitePanel.setOpaque(false);
            secondColumn.add(websitePanel);
        }

        JPanel mainPanel = new JPanel(); {
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
            mainPanel.add(firstColumn);
            mainPanel.add(secondColumn);
            mainPanel.setOpaque(false);
        }

        // Must be assigned before setIndex(0) below, because setIndex changes this panel's
        // visibility.
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(mainPanel);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.setOpaque(false);

        // Starts at the first slide, which also hides the links until the last slide.
        setIndex(0);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Vertical glue above and below centres the link block within the panel's height.
        add(Box.createVerticalGlue());
        add(buttonPanel);
        add(Box.createVerticalGlue());

        // 720 by 540 sets the area the slide images are scaled to once the enclosing frame is
        // packed.
        setPreferredSize(new Dimension(720, 540));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Stays null when the read fails, in which case nothing beyond the default background is
        // painted.
        BufferedImage image = null;

        try {
            // The image is read again on every repaint, resolved relative to the style class's
            // package; index 0 maps to faq1.png and index 3, the last with MAX_SLIDES at 4, maps
            // to faq4.png.
            image = ImageIO.read(MangoStyle.class.getResource("images/faq" + (index + 1) + ".png"));
        } catch (IOException ex) {
            // A read error is logged and the slide is left blank rather than failing the paint.
            AppLogger.error(ex);
        }

        if (image != null) {
            // Scaling to the current width and height stretches the image to fill the panel,
            // ignoring its aspect ratio.
            Image scaledImage = image.getScaledInstance(this.getWidth(), this.getHeight(), Image.SCALE_SMOOTH);
            // Drawn at the origin with no observer; child link components are painted after this
            // method, so they appear on top.
            g.drawImage(scaledImage, 0, 0, null);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        // Only the final index shows the links; for example, with MAX_SLIDES at 4, setIndex(3)
        // shows them and setIndex(2) hides them.
        buttonPanel.setVisible(index == GettingStarted.MAX_SLIDES - 1);
    }

}
