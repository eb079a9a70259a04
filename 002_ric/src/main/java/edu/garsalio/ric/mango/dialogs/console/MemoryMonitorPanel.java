/*
 * Draws a 50x16 bar for either the JVM heap or direct memory. Each measure call stores fractions
 * of the maximum. For the heap these are the fraction reserved and the fraction in use; for direct
 * memory only the reserved fraction is set. Console calls measure and then repaint on each timer
 * tick. paintComponent draws the stored fractions, and a mouse press measures again and logs the
 * sizes.
 */
package edu.garsalio.ric.mango.dialogs.console;

import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Displays statistics about Java memory usage. The boolean flag in the
 * constructor differentiates direct memory from RAM.
 */
public class MemoryMonitorPanel extends JPanel implements MouseListener
{
    private double percentage;//The total percentage of all aggregated allocated memory
    /**
     * A fraction of maxBytes, not a percent; it is set only on the heap path of measure and stays
     * 0 for direct memory.
     */
    private double used;//The percentage of memory that's actually being used
    private final String name;
    private final boolean direct;//Displays direct memory usage (differentiated from RAM)
    /**
     * Read once at construction, so later changes to the maximum are not reflected in the logged
     * totals.
     */
    private final long maxBytes;

    private static final long serialVersionUID = 1L;
    /** 
     * The default size displayed everywhere.
     */
    public static final Dimension SIZE = new Dimension(50, 16);
    public static final String DIRECT_NAME = "Direct";
    public static final String JAVA_NAME = "Java";
    public static final int BORDER_INSET = 2;

    protected MemoryMonitorPanel(boolean isDirect)
    {
        direct = isDirect;
        name = isDirect ? DIRECT_NAME : JAVA_NAME;
        maxBytes = isDirect ? Platform.getMaxDirectMemory() : Runtime.getRuntime().maxMemory();
        setBorder(BorderFactory.createRaisedBevelBorder());
        addMouseListener(this);
        setToolTipText(name + " Memory (click for more info)");
    }
    
    @Override
    public Dimension getMaximumSize()
    {
        return SIZE;
    }

    @Override
    public Dimension getMinimumSize()
    {
        return SIZE;
    }

    public double getPercentage()
    {
        return percentage;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return SIZE;
    }

    public double getUsed()
    {
        return used;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {

    }

    @Override
    public void mouseEntered(MouseEvent e)
    {

    }

    @Override
    public void mouseExited(MouseEvent e)
    {

    }

    /**
     * Measures again so the logged figures are current, then removes the border to show the press
     * until mouseReleased restores it.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        measure();
        setBorder(null);

        // A direct panel always has used at 0, so it takes the else branch and logs only the
        // reserved size.
        if(used > 0)
        {
            // With a maximum of 1000 MB, percentage 0.4 and used 0.3, reserved is 400 MB, used is
            // 300 MB and free is 100 MB.
            long reservedBytes = (long)(maxBytes * percentage);
            long usedBytes = (long)(maxBytes * used);         
            long freeBytes = reservedBytes - usedBytes;
            
            String used = StringUtilities.makeNiceFileSizeString(reservedBytes) + " (" + StringUtilities.makeNiceFileSizeString(freeBytes) + " free)";
            AppLogger.info(name + " Memory Usage: " + used + " of " + StringUtilities.makeNiceFileSizeString(maxBytes));
        }
        else
            AppLogger.info(name + " Memory Usage: " + StringUtilities.makeNiceFileSizeString((long)(maxBytes * percentage)) + " of " + StringUtilities.makeNiceFileSizeString(maxBytes));
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        setBorder(BorderFactory.createRaisedBevelBorder());
    }

    @Override
    public void paintComponent(Graphics g)
    {
        //Need to wipe out any existing graph
        g.clearRect(0, 0, SIZE.width - 1, SIZE.height - 1);

        // The colour follows the reserved fraction: below 0.5 green, below 0.9 yellow, and red
        // otherwise.
        if(percentage < .5)
            g.setColor(Color.GREEN);
        else if(percentage < .9)
            g.setColor(Color.YELLOW);
        else
            g.setColor(Color.RED);

        // Bar width is the fraction of the 48 pixels left after the inset, so 0.4 draws
        // round(19.2) = 19 pixels.
        g.fillRect(BORDER_INSET, BORDER_INSET, (int)Math.round(percentage * (SIZE.width - BORDER_INSET)), SIZE.height - BORDER_INSET);

        //used memory
        if(used > 0)
        {
            // The blue used bar is drawn over the reserved bar, so only the reserved but unused
            // part stays coloured; with used 0.3 it covers round(14.4) = 14 pixels.
            g.setColor(Color.BLUE);
            g.fillRect(BORDER_INSET, BORDER_INSET, (int)Math.round(used * (SIZE.width - BORDER_INSET)), SIZE.height - BORDER_INSET);
        }
    }

    public void setPercentage(double percentage)
    {
        this.percentage = percentage;
    }

    public void setUsed(double used)
    {
        this.used = used;
    }

    protected void measure()
    {
        if(direct)
            percentage = (double)Platform.getUsedDirectMemory() / (double)Platform.getMaxDirectMemory();
        else
        {
            // totalMemory / maxMemory is the share of the heap ceiling reserved by the JVM;
            // subtracting freeMemory gives the share actually in use.
            percentage = (double)Runtime.getRuntime().totalMemory() / (double)Runtime.getRuntime().maxMemory();
            used = (double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (double)Runtime.getRuntime().maxMemory();
        }
    }
}
