package edu.garsalio.ric.utility;

/**
 * CreateROI class instantiates CLI and creates ROI from NIfTI mask image.
 */
public class CreateROI {
    /**
     * Calls {@link edu.garsalio.ric.cli.makeroi.CreateROI#main(String[] args)}.
     * 
     * @param args
     *            Command line arguments.
     * 
     */
    public static void main(String[] args)
    {
        edu.garsalio.ric.cli.makeroi.CreateROI.main(args);
    }
}
