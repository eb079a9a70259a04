package edu.garsalio.ric.applytransform;

/**
 * Entry point that delegates to the command-line ApplyTransform tool.
 */
public class ApplyTransform {

    /**
     * Passes the arguments on to the command-line implementation.
     *
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        // Arguments are forwarded unchanged, so all parsing and exit handling happen in the
        // command-line class.
        edu.garsalio.ric.cli.applytransform.ApplyTransform.main(args);
    }
}
