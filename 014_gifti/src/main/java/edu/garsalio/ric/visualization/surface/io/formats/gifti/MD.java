package edu.garsalio.ric.visualization.surface.io.formats.gifti;

/**
 * Class to hold one metadata name/value pair.
 * 
 */
public class MD
{
    public String name;
    public String value;
    
    @Override
    public String toString()
    {
        // Null fields print as null; quotes inside values are not escaped.
        return "MD (name=\"" + name + "\" value=\"" + value + "\")";
    }
}
