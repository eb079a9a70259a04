package edu.garsalio.ric.visualization.surface.io.formats.gifti;

/**
 * One entry of a GIFTI LabelTable: the colour of a label key, with components from 0 to 1, and the
 * label's name.
 * 
 */
public class Label
{
    private final double red;
    private final double green;
    private final double blue;
    private final double alpha;
    private final String label;

    public Label(double red, double green, double blue, double alpha, String label)
    {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        this.label = label;
    }

    /**
     * Packs the colour, each component clamped to 0..1 and rounded to 8 bits, into one int as
     * RRGGBBAA, so two colours share a hash exactly when they show as the same 8-bit colour. For
     * example (1, 0, 0.5, 1) gives 0xFF0080FF.
     */
    public static int computeHash(double red, double green, double blue, double alpha)
    {
        return (toByte(red) << 24) | (toByte(green) << 16) | (toByte(blue) << 8) | toByte(alpha);
    }

    private static int toByte(double value)
    {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    public double getRed()
    {
        return red;
    }

    public double getGreen()
    {
        return green;
    }

    public double getBlue()
    {
        return blue;
    }

    public double getAlpha()
    {
        return alpha;
    }

    /**
     * The name written as the text of the Label element.
     */
    String getLabel()
    {
        return label;
    }
}
