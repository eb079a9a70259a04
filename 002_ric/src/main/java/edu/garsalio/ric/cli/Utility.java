/*
 * Contract shared by command-line tools: usage text and command name.
 */
package edu.garsalio.ric.cli;

///
/// Defines utility program.
///
///
public interface Utility {
    public String getUsage();
    public String getCommandLineName();
}
