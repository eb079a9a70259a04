package edu.garsalio.ric.imageinfo;

public class ImageInfo{

    /**
     * Entry point; delegates to the command line image info tool.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Forwards the arguments unchanged to the info tool in the cli package.
        edu.garsalio.ric.cli.imageinfo.ImageInfo.main(args);
    }
}
