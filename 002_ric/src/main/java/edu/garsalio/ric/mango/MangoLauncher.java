package edu.garsalio.ric.mango;

public final class MangoLauncher{

    private MangoLauncher(){
        // Private constructor for utility class
    }

    // Main
    public static void main(String args[]) {
        // Must be set before main so Mango opens in this process.
        MangoClient.setLauncher(true);
        MangoClient.main(args);
    }

}
