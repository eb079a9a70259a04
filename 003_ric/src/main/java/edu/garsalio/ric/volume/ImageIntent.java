/*
 * Holds a named statistical or data intent with up to three named numeric parameters, built either
 * from free-form names or from an integer code looked up in the CODES and CODES_1000 tables. Every
 * constructor ends in createMe, which stores the values and turns null strings into empty ones, so
 * the string getters never return null.
 */
package edu.garsalio.ric.volume;

/** Class that handles intent names and codes.
 *  CODES is indexed by the intent code; codes from 1000 on index CODES_1000
 *  (code - 1000).  Each entry holds the intent name and its three parameter names.
 */
public class ImageIntent implements Cloneable{
    private String name,description,p1Name,p2Name,p3Name;
    double p1,p2,p3;
    public final static  String NOT_USED="Not Used";
    public final static String UNKNOWN="Unknown";
    /**
     * The row index equals the intent code, so this table covers codes 0 through 24; column 0 is
     * the name and columns 1 to 3 name the three parameters.
     */
    public final static String[][] CODES= {{UNKNOWN, NOT_USED, NOT_USED, NOT_USED},
            {UNKNOWN, NOT_USED, NOT_USED, NOT_USED},
            {"Correlation","DOF",NOT_USED,NOT_USED},
            {"t-statistic","DOF",NOT_USED,NOT_USED},
            {"F-statistic","numerator DOF","denominator DOF",NOT_USED},
            {"Standard Normal","numerator DOF","denominator DOF",NOT_USED},
            {"Chi-squared","DOF",NOT_USED,NOT_USED},
            {"Beta","a","b",NOT_USED},
            {"Binomial","number of trials","prob. per trial",NOT_USED},
            {"Gamma","shape","scale",NOT_USED},
            {"Poisson","mean",NOT_USED,NOT_USED},
            {"Normal","mean","standard deviation",NOT_USED},
            {"Noncentral F-statistic","numerator DOF","denominator DOF", "noncentrality"},
            {"Noncentral Chi-squared","DOF","noncentrality",NOT_USED},
            {"Logistic","location","scale",NOT_USED},
            {"Laplace","location","scale",NOT_USED},
            {"Uniform","lower bound","upper bound",NOT_USED},
            {"Noncentral t-statistic","DOF","noncentrality",NOT_USED},
            {"Weibull","location","scale","power"},
            {"Chi distribution", "DOF",NOT_USED,NOT_USED},
            {"Inverse Gaussian","mu",NOT_USED, NOT_USED},
            {"Extreme Value I","location","scale",NOT_USED},
            {"p-value",NOT_USED,NOT_USED,NOT_USED},
            {"Log p-value",NOT_USED,NOT_USED,NOT_USED},
            {"Log10 p-value",NOT_USED,NOT_USED,NOT_USED}		};
    /**
     * The row index is the code minus 1000, so this table covers codes 1000 through 1011.
     */
    public final static String[][] CODES_1000={
            {UNKNOWN, NOT_USED, NOT_USED, NOT_USED},
            {"Parameter Estimate",NOT_USED,NOT_USED,NOT_USED},
            {"Label", NOT_USED, NOT_USED, NOT_USED},
            {"NeuroName",NOT_USED,NOT_USED,NOT_USED},
            {"MxN Matrix",NOT_USED,NOT_USED,NOT_USED},
            { "Symmetric Matrix", NOT_USED,NOT_USED,NOT_USED},
            {"Displacement Vector",NOT_USED,NOT_USED,NOT_USED},
            {"Vector",NOT_USED,NOT_USED,NOT_USED},
            {"Coordinate",NOT_USED,NOT_USED,NOT_USED},
            {"Triangle",NOT_USED,NOT_USED,NOT_USED},
            {"Quaternion",NOT_USED,NOT_USED,NOT_USED},
            {"Dimensionless Parameter",NOT_USED,NOT_USED,NOT_USED}};

    public ImageIntent(){
        // Yields the name Unknown, an empty description and three Not Used parameters, each set to
        // zero.
        this(UNKNOWN, "", NOT_USED,0.,NOT_USED,0.,NOT_USED,0);
    }

    public ImageIntent(int code, String des, double val1, double val2, double val3){
        // A code in neither table's range falls back to 0; for example, 30 or 999 becomes row 0 of
        // CODES, giving Unknown with every parameter Not Used.
        if ((code < 0 || code >= CODES.length) && (code < 1000  || code >= 1000 + CODES_1000.length)){ code=0; }

        if (code >= 0 && code < CODES.length ){
            createMe(CODES[code][0], des, CODES[code][1], val1,CODES[code][2], val2, CODES[code][3],val3);
        }else{
            // Only codes from 1000 up reach this branch, so subtracting 1000 gives the row; code
            // 1002 picks row 2, Label.
            code-=1000;
            createMe(CODES_1000[code][0], des, CODES_1000[code][1], val1,CODES_1000[code][2], val2, CODES_1000[code][3],val3);
        }
    }


    public ImageIntent(String aName,String des,String val1Name,double val1){
        // The unused second and third slots get Not Used names and values of zero.
        this(aName, des,val1Name,val1,NOT_USED,0.,NOT_USED,0);
    }
    public ImageIntent(String aName,String des,String val1Name,double val1,String val2Name,double val2) {
        this(aName,des, val1Name, val1,val2Name, val2,NOT_USED,0);
    }

    public ImageIntent(String aName,String des,String val1Name,double val1,String val2Name,double val2,String val3Name,double val3) {
        createMe(aName, des,val1Name, val1,val2Name, val2,val3Name,val3);
    }

    /**
     * This method is public, so a later call overwrites every field at once.
     */
    public void createMe(String aName,String des,String val1Name,double val1,String val2Name,double val2,String val3Name,double val3) {

        name=aName;
        description=des;

        p1Name=val1Name;
        p2Name=val2Name;
        p3Name=val3Name;

        p1=val1;
        p2=val2;
        p3=val3;

        // Null names and a null description become empty strings, so callers can use them without
        // a null check.
        if(name==null)
            name="";
        if(description==null)
            description="";
        if(p1Name==null)
            p1Name="";
        if(p2Name==null)
            p2Name="";
        if(p3Name==null)
            p3Name="";

    }

    /**
     * The fields are strings and doubles, so the shallow copy from Object.clone shares no mutable
     * state; if cloning throws, null is returned.
     */
    public Object clone(){
        Object ob=null;
        try { ob=super.clone(); } catch(Exception ex){}
        return(ob);
    }

    public String getName(){return(name);}

    public String getDescription(){return(description);}

    public String getParameter1Name(){return(p1Name);}

    public String getParameter2Name(){return(p2Name);}

    public String getParameter3Name(){return(p3Name);}

    public double getParameter1(){return(p1);}

    public double getParameter2(){return(p2);}

    public double getParameter3(){return(p3);}

}
