package edu.garsalio.ric.groupvolumes;

public class GroupVolumes{

    /**
     * Entry point; delegates to the command line volume grouping tool.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Forwards the arguments unchanged to the grouping tool in the cli package.
        edu.garsalio.ric.cli.groupvolumes.GroupVolumes.main(args);
    }

}
