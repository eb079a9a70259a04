/*
 * Holds a NIfTI intent: a name, a free-text description and three parameters, each with a name and
 * a numeric value. The public code constructor picks a row from one of two lookup tables by intent
 * code, falling back to row 0 for codes outside both. createMe then stores the row's name strings
 * with the caller's values. createMe turns any null string into an empty one, so the string
 * getters do not return null. There are no setters, so the values are fixed once constructed, and
 * clone gives a field-by-field copy.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.AppLogger;

/**
 * NIfTI intent: the intent name, description and up to three named
 * parameters. Codes 0 to 24 are statistical codes, codes from 1000 on are
 * other intents.
 */
public class ImageIntent implements Cloneable {

    /**
     * Parameter names shared by several rows of the statistical table.
     */
    public static final String TEXT_SCALE = "scale";

    private static final String TEXT_DOF = "DOF";
    public static final String TEXT_LOCATION = "location";

    private String description;
    private String name;
    private String p1Name;
    private String p2Name;
    private String p3Name;
    private double p1;
    private double p2;
    private double p3;
    /**
     * Name used for a parameter slot that an intent does not use.
     */
    public static final String CODE_NOT_USED = "Not Used";
    /**
     * Intent name for code 0, code 1 and code 1000, and for any code the constructor does not
     * recognise.
     */
    public static final String CODE_UNKNOWN = "Unknown";
    /**
     * The row index equals the intent code, 0 to 24. Each row holds the intent name, then the
     * names of parameters 1, 2 and 3.
     */
    private static final String[][] CODES = {
            { CODE_UNKNOWN, CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 0
            { CODE_UNKNOWN, CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1
            { "Correlation", TEXT_DOF, CODE_NOT_USED, CODE_NOT_USED }, // 2
            { "t-statistic", TEXT_DOF, CODE_NOT_USED, CODE_NOT_USED }, // 3
            { "F-statistic", "numerator DOF", "denominator DOF", CODE_NOT_USED }, // 4
            { "Standard Normal", "numerator DOF", "denominator DOF",
                    CODE_NOT_USED }, // 5
            { "Chi-squared", TEXT_DOF, CODE_NOT_USED, CODE_NOT_USED }, // 6
            { "Beta", "a", "b", CODE_NOT_USED }, // 7
            { "Binomial", "number of trials", "prob. per trial", CODE_NOT_USED }, // 8
            { "Gamma", "shape", TEXT_SCALE, CODE_NOT_USED }, // 9
            { "Poisson", "mean", CODE_NOT_USED, CODE_NOT_USED }, // 10
            { "Normal", "mean", "standard deviation", CODE_NOT_USED }, // 11
            { "Noncentral F-statistic", "numerator DOF", "denominator DOF",
                    "noncentrality" }, // 12
            { "Noncentral Chi-squared", TEXT_DOF, "noncentrality",
                    CODE_NOT_USED }, // 13
            { "Logistic", TEXT_LOCATION, TEXT_SCALE, CODE_NOT_USED }, // 14
            { "Laplace", TEXT_LOCATION, TEXT_SCALE, CODE_NOT_USED }, // 15
            { "Uniform", "lower bound", "upper bound", CODE_NOT_USED }, // 16
            { "Noncentral t-statistic", TEXT_DOF, "noncentrality",
                    CODE_NOT_USED }, // 17
            { "Weibull", TEXT_LOCATION, TEXT_SCALE, "power" }, // 18
            { "Chi distribution", TEXT_DOF, CODE_NOT_USED, CODE_NOT_USED }, // 19
            { "Inverse Gaussian", "mu", CODE_NOT_USED, CODE_NOT_USED }, // 20
            { "Extreme Value I", TEXT_LOCATION, TEXT_SCALE, CODE_NOT_USED }, // 21
            { "p-value", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 22
            { "Log p-value", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 23
            { "Log10 p-value", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED } // 24
    };

    /**
     * The row index is the code minus 1000, so the rows cover codes 1000 to 1011.
     */
    private static final String[][] CODES_1000 = {
            { CODE_UNKNOWN, CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1000
            { "Parameter Estimate", CODE_NOT_USED, CODE_NOT_USED,
                    CODE_NOT_USED }, // 1001
            { "Label", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1002
            { "NeuroName", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1003
            { "MxN Matrix", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1004
            { "Symmetric Matrix", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1005
            { "Displacement Vector", CODE_NOT_USED, CODE_NOT_USED,
                    CODE_NOT_USED }, // 1006
            { "Vector", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1007
            { "Coordinate", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1008
            { "Triangle", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1009
            { "Quaternion", CODE_NOT_USED, CODE_NOT_USED, CODE_NOT_USED }, // 1010
            { "Dimensionless Parameter", CODE_NOT_USED, CODE_NOT_USED,
                    CODE_NOT_USED } }; // 1011

    /**
     * Default intent: name "Unknown", an empty description, and three unused parameters, each with
     * value 0.
     */
    public ImageIntent()
    {
        this(CODE_UNKNOWN, "", CODE_NOT_USED, 0, CODE_NOT_USED, 0,
                CODE_NOT_USED, 0);
    }

    public ImageIntent(int code, String des, double val1, double val2,
            double val3) {
        // Examples: code 3 stays 3 (t-statistic). Code 30 and code -5 fall outside CODES and below
        // 1000, so they become 0. Code 1012 is past the end of CODES_1000, so it also becomes 0.
        int aNewCode = code;
        // Codes outside both tables fall back to unknown (0)
        if (aNewCode < 0 || aNewCode >= CODES.length) {
            if (aNewCode < 1000 || aNewCode >= (1000 + CODES_1000.length)) {
                aNewCode = 0;
            }
        }
        // After the fallback, the code is either 0 to 24 or 1000 to 1011, so this test picks the
        // table and the index is in range.
        if (aNewCode >= 0 && aNewCode < CODES.length) {
            createMe(CODES[aNewCode][0],
                    des,
                    CODES[aNewCode][1],
                    val1,
                    CODES[aNewCode][2],
                    val2,
                    CODES[aNewCode][3],
                    val3);
        } else // CODES_1000
        {
            // For example, code 1003 becomes index 3, which gives the name "NeuroName" with all
            // three parameters unused.
            aNewCode -= 1000;
            createMe(CODES_1000[aNewCode][0],
                    des,
                    CODES_1000[aNewCode][1],
                    val1,
                    CODES_1000[aNewCode][2],
                    val2,
                    CODES_1000[aNewCode][3],
                    val3);
        }
    }

    /**
     * Takes the name strings directly instead of a code. The default constructor uses it to build
     * the unknown intent.
     */
    private ImageIntent(String aName, String des, String val1Name, double val1,
            String val2Name, double val2, String val3Name, double val3) {
        createMe(aName, des, val1Name, val1, val2Name, val2, val3Name, val3);
    }

    @Override
    // The clone() method from Object is defined as being protected. Need to
    // override to be able to use
    public Object clone() {
        Object ob = null;
        try {
            // The class implements Cloneable, so Object.clone copies each field. Strings are
            // shared and doubles are copied. ob stays null only if that call throws.
            ob = super.clone();
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
        return ob;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public double getParameter1() {
        return p1;
    }

    public String getParameter1Name() {
        return p1Name;
    }

    public double getParameter2() {
        return p2;
    }

    public String getParameter2Name() {
        return p2Name;
    }

    public double getParameter3() {
        return p3;
    }

    public String getParameter3Name() {
        return p3Name;
    }

    private void createMe(String aName, String des, String val1Name,
            double val1, String val2Name, double val2, String val3Name,
            double val3) {
        // The values are stored as given, with no range checks. Parameters marked unused still
        // keep whatever value the caller passed.
        name = aName;
        description = des;
        p1Name = val1Name;
        p2Name = val2Name;
        p3Name = val3Name;
        p1 = val1;
        p2 = val2;
        p3 = val3;
        // Each null string is replaced by an empty one, so the getters and callers can use the
        // names without null checks.
        if (name == null) {
            name = "";
        }
        if (description == null) {
            description = "";
        }
        if (p1Name == null) {
            p1Name = "";
        }
        if (p2Name == null) {
            p2Name = "";
        }
        if (p3Name == null) {
            p3Name = "";
        }
    }

}
