/*
 * Prints a single deprecation notice in place of usage help, both when run directly through main
 * and when asked for its usage text.
 */
package edu.garsalio.ric.cli.genheader;

import edu.garsalio.ric.cli.Utility;

/**
 * Deprecated utility that only prints a deprecation notice.
 */
public class GenerateHeader implements Utility {
    
    public static final String COMMAND_LINE_NAME = "genheader";
    
    public static void main(String [] args) {
        GenerateHeader genHeader = new GenerateHeader();
        // No arguments are read: whatever is passed, the only output is the usage text, which is
        // the deprecation notice.
        System.out.println(genHeader.getUsage());
    }

    @Override
    public String getUsage() {
        String usage = "This utility has been deprecated.";
        
        return usage;
    }
    
    @Override
    public String getCommandLineName() {
        return COMMAND_LINE_NAME;
    }
    
}
