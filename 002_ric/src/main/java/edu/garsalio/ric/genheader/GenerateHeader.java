package edu.garsalio.ric.genheader;

public class GenerateHeader{

    /**
     * Entry point; delegates to the command line header generator.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Forwards the arguments unchanged to the generator in the cli package.
        edu.garsalio.ric.cli.genheader.GenerateHeader.main(args);
    }
}
