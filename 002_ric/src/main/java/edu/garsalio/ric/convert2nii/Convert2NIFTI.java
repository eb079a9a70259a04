package edu.garsalio.ric.convert2nii;

public class Convert2NIFTI{

    /**
     * Entry point; delegates to the command line converter.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Forwards the arguments unchanged to the converter in the cli package.
        edu.garsalio.ric.cli.convert2nii.Convert2NIFTI.main(args);
    }
}
