/*
 * Compiles a formula string into a binary tree of nodes and evaluates it at any voxel position.
 * makeReplacements rewrites the text in its StringBuffer: names become one-character codes, each
 * number is moved into a returned double array and replaced by an (nnK) reference, images become
 * (iiK) references, and addParentheses makes precedence explicit. makeOperationTree then builds
 * the tree, each constructor call parsing its text into an operator and operand substrings and
 * recursing. getResult walks the tree per voxel, with all nodes sharing the value and volume
 * arrays; comparisons encode true as Double.MAX_VALUE and false as Double.MIN_VALUE.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.BasicViewer;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManagerROI;

/**
 * A node is a leaf when operatorCode is '\0': it then reads either values[valueIndex] or a voxel
 * of volume. Otherwise it is an operator node whose operation2 holds the right (or only) operand,
 * and whose operation1 holds the left operand only when the code is not in PRE_UNARY_OPERATORS.
 * Logic results are the sentinels Double.MAX_VALUE for true and Double.MIN_VALUE for false, which
 * the five-argument getResult maps to 1.0 and 0.0 for callers.
 */
public class ImageOperationTreeNode {

    /**
     * Operand substrings cut out by parse, each a balanced parenthesised group or a
     * three-character reference; operandString1 is only read by the constructor when the operator
     * takes a left operand.
     */
    private  String operandString1,operandString2;
    /**
     * Display text set through setOriginalOperation and returned by toString; parsing and
     * evaluation never read it, and it stays null until set.
     */
    private  String operationOriginal;
    /**
     * One-character code from the tables below, or '\0' for a leaf; parse sets it to the first
     * code found while scanning left from the right operand.
     */
    private  char operatorCode;
    /**
     * Child subtrees built by the constructor. operation1 stays null for prefix-unary codes and
     * for leaves; operation2 is null only on leaves.
     */
    private  ImageOperationTreeNode operation1,operation2;
    /**
     * Per-node scratch coordinate: each world-mode lookup overwrites it with the voxel index and
     * the viewer converts it in place to a world position.
     */
    private  final Coordinate current;
    /**
     * Index into values for a numeric leaf, parsed from its nnK or nK reference; -1 on every other
     * node, which is how getResult tells numeric leaves from image leaves.
     */
    private int valueIndex;
    /**
     * Cached ROI statistic for the meanROI to sumROI codes. Once statsValueSet is true the same
     * number is returned for every voxel, without re-evaluating the colour operand, until
     * resetStatsValue clears the flag on this node.
     */
    private double statsValue;
    private boolean statsValueSet;
    /**
     * Image read by an image leaf, chosen from allVolumes by the index in its iiK reference; null
     * on every other node, and also on image leaves when allVolumes is null or empty.
     */
    private Volume volume;
    /**
     * Numbers extracted by makeReplacements, shared by reference across every node of one tree;
     * numeric leaves only index into it.
     */
    private final double[] values;
    /**
     * Images the references index into, shared by all nodes. Element 0 is the reference grid: the
     * voxel indices passed to getResult are in its space, and volume(), the Time statistics and
     * getVolume all read it.
     */
    private final Volume[] allVolumes;

    /**
     * Size of the array makeReplacements returns; once 64 numbers have been captured the
     * extraction loop stops.
     */
    public static final int MAX_VALUES  = 64;
    /**
     * Highest N for which makeReplacements rewrites other(N) into an image reference.
     */
    public static final int MAX_VOLUMES = 64;

    /**
     * Binary arithmetic operators, kept as written by makeReplacements. A '-' whose preceding
     * character is one of these is read as the sign of the following number, as in 2*-3.
     */
    public static final char[] ARITHMETIC_CODES = {'*','/','+','-'};

    public static final String[] IMAGE_REF_NAMES = {"this","other1","other2","other3","other4","other5","other6","other7"};
    public static final char[] IMAGE_REF_CODES = {'i','j','k','l','m','n','o','p'};

    /**
     * Each NAMES table is parallel to the CODES table after it: makeReplacements turns NAMES[k]
     * followed by '(' into '(' plus CODES[k], and getResult dispatches on CODES[k]. The ROI
     * statistics B to G take one argument, a colour index; the Time variants H to L take a 1-based
     * start and end timepoint and are two-argument codes.
     */
    public static final String[] STATS_FUNCTION_NAMES = {"meanROI","maxROI","minROI","sdROI","sumROI","meanTime","maxTime","minTime","sdTime","sumTime"};
    public static final char[] STATS_FUNCTION_CODES = {'B','C','D','E','G','H','I','J','K','L'};

    /**
     * Inverse functions come first because replacement runs in table order: asin( becomes (d
     * before the sin( pattern could match inside it and leave a stray 'a'. All six work in
     * radians, as Math does.
     */
    public static final String[] TRIG_FUNCTION_NAMES = {"asin","acos","atan","sin","cos","tan"};
    public static final char[] TRIG_FUNCTION_CODES = {'d','e','f','a','b','c'};

    /**
     * pow is the only two-argument entry here; its code u is in PRE_BINARY_OPERATORS, so
     * makeReplacements moves it between its two arguments.
     */
    public static final String[] ALGEBRAIC_FUNCTION_NAMES = {"abs","sqrt","cbrt","exp","log","log10","pow"};
    /**
     * log is the natural logarithm; sqrt or log of a negative gives NaN, and log(0) gives negative
     * infinity, which the five-argument getResult turns into 0.
     */
    public static final char[] ALGEBRAIC_FUNCTION_CODES = {'g','h','q','r','s','t','u'};

    /**
     * Order matters because these names are substituted one after another: >= and <= come before >
     * and <, and xor before or, so the longer name is consumed before the shorter one inside it
     * can split it.
     */
    public static final String[] LOGIC_FUNCTION_NAMES = {"and","xor","or","not","if",">=","<=",">","<","==","!="};
    /**
     * and, or, xor and not treat an operand as true only when it equals Double.MAX_VALUE, so a
     * plain number such as 1 counts as false; comparisons and the rewritten true and false produce
     * the sentinels. and and or use Java short-circuit tests, so the right operand is not
     * evaluated when the left already decides. Comparisons involving NaN give false, except !=
     * which gives true.
     */
    public static final char[] LOGIC_FUNCTION_CODES  = {'&','^','|','~','?','v','w','{','}',';','!'};

    /**
     * volume(n) reads timepoint n of allVolumes[0]; col, row, slice and time return the current
     * voxel index or timepoint; max, min, remainder and rand take two arguments; bin maps a true
     * sentinel to 1 and anything else to 0. These names are replaced before the logic names, so
     * rand( becomes (@ before the and pattern could turn it into r&(.
     */
    public static final String[] MISC_FUNCTION_NAMES = {"volume","col","row","slice","time","max","min","ceil","floor","round","remainder","bin","rand"};
    /**
     * remainder follows Java's % on doubles and keeps the sign of the dividend, so remainder(-7,3)
     * is -1; round uses Math.round, so 2.5 gives 3 and -2.5 gives -2.
     */
    public static final char[] MISC_FUNCTION_CODES = {'T','M','N','O','P','x','y','z','F','#','R',':','@'};

    /**
     * else separates the two branches of if(cond, a else b): the if node's right operand is an
     * else node, and the if evaluates either its left or its right child. An else node evaluated
     * on its own returns 0.
     */
    public static final String[] SPECIAL_NAMES = {"else"};
    public static final char[] SPECIAL_CODES = {'`'};

    /**
     * Codes that precede a single operand after rewriting. The constructor builds no left child
     * for them, and the last pass of addParentheses wraps each code together with its following
     * group in one more pair of parentheses.
     */
    public static final char[] PRE_UNARY_OPERATORS  = {'a','b','c','d','e','f','g','h','q','r','s','t','z','F','#',':','~','T','B','C','D','E','G','M','N','O','P'};
    /**
     * Codes that precede two comma-separated arguments, such as pow, max and the Time statistics.
     * makeReplacements moves each to the top-level comma between its arguments and then deletes
     * the commas, so they become infix binary operators like '+'.
     */
    public static final char[] PRE_BINARY_OPERATORS = {'u','x','y','@','?','_','R','H','I','J','K','L'};

    /**
     * Parses original into this node, then builds the children from the operand substrings,
     * passing the same values and volumes arrays down the whole tree. Exceptions from parsing,
     * such as a reference index that does not parse or lies outside allVolumes, propagate to
     * makeOperationTree, which turns them into a null result.
     */
    protected ImageOperationTreeNode(final String original, final double[] someValues, final Volume[] someVolumes) throws Exception
    {
        boolean isBinary;
        // The arrays are assigned by reference, so every node built from one call shares the same
        // instances.
        values = someValues;
        allVolumes = someVolumes;
        // Set before parse so that only a numeric leaf ends up with a real index.
        valueIndex = -1;
        current = new Coordinate();
        // parse fills operatorCode, the operand strings, and either valueIndex or volume; the
        // children below depend on its results, so it must run first.
        parse(original);
        // A leaf leaves both children null and stops the recursion.
        if (operatorCode != '\0')
        {
            // Binary unless the code appears in PRE_UNARY_OPERATORS; the loop ANDs the inequality
            // over every entry, so a single match makes it false.
            isBinary = true;
            for (int ctr = 0; ctr < PRE_UNARY_OPERATORS.length; ctr++)
                isBinary &= operatorCode != PRE_UNARY_OPERATORS[ctr];
            if (isBinary)
                operation1 = new ImageOperationTreeNode(operandString1,someValues,someVolumes);
            // Every operator node gets a right child, unary ones included, because their single
            // operand is parsed as the right operand.
            operation2 = new ImageOperationTreeNode(operandString2,someValues,someVolumes);
        }
    }

    /**
     * Builds a tree from text already rewritten by makeReplacements, returning null instead of
     * throwing. An unbalanced string is rejected before any node is built; any exception during
     * construction prints a message to standard error and also yields null.
     */
    public static ImageOperationTreeNode makeOperationTree(final String string, final double[] someValues, final Volume[] someVolumes)
    {
        String operation = string;
        ImageOperationTreeNode op = null;
        if (!hasValidParentheses(operation))
            return null;
        try
        {
            op = new ImageOperationTreeNode(operation,someValues,someVolumes);
        }
        catch (Exception ex) {System.err.println("Problem constructing Image Operation Tree!");return null;}
        return op;
    }

    /**
     * Clears the ROI-statistic cache of this node only; children are not visited, so each
     * statistics node in a tree has its own flag to clear.
     */
    public void resetStatsValue()
    {
        statsValueSet = false;
    }

    /**
     * Rewrites the formula in stringBuf in place into the coded, fully parenthesised form that
     * parse reads, and returns the numbers it pulled out; element K of the array is the value
     * behind the reference (nnK) or (nK). The steps run in a fixed order because later patterns
     * match text produced by earlier ones: names to codes, sign versus subtraction for '-',
     * tokenising, number extraction, precedence parentheses, then moving two-argument codes to
     * their commas.
     */
    public static double[] makeReplacements(final StringBuffer stringBuf)
    {
        boolean found;
        String string;
        String[] tokens;
        double[] doubleValues;
        String returnString;
        int valueCtr;
        int currentCharInt;
        int deleteChar;
        int stackCtr;
        char currentChar, next;
        char commaSearch;
        char previousChar;
        boolean changed;

        // Whitespace goes first so each pattern below can rely on adjacent characters; sin (x)
        // still matches as sin(.
        string = removeSpaces(stringBuf.toString());
        // Colour names inside parentheses become indices 0 to 7, so meanROI(red) is rewritten to
        // meanROI(0); the ROI statistics later compare that number with each ROI's getColor().
        string = string.replaceAll("\\(r\\)","(0)");
        string = string.replaceAll("\\(g\\)","(1)");
        string = string.replaceAll("\\(b\\)","(2)");
        string = string.replaceAll("\\(m\\)","(3)");
        string = string.replaceAll("\\(c\\)","(4)");
        string = string.replaceAll("\\(y\\)","(5)");
        string = string.replaceAll("\\(o\\)","(6)");
        string = string.replaceAll("\\(s\\)","(7)");
        string = string.replaceAll("\\(red\\)","(0)");
        string = string.replaceAll("\\(green\\)","(1)");
        string = string.replaceAll("\\(blue\\)","(2)");
        string = string.replaceAll("\\(magenta\\)","(3)");
        string = string.replaceAll("\\(cyan\\)","(4)");
        string = string.replaceAll("\\(yellow\\)","(5)");
        string = string.replaceAll("\\(orange\\)","(6)");
        string = string.replaceAll("\\(slate\\)","(7)");
        // value is an alias of this, and this becomes (ii0), the reference to allVolumes[0].
        // References are always three characters after '(' so parse can cut them out with a fixed
        // width.
        string = string.replaceAll("value","this");
        string = string.replaceAll("this","(ii0)");
        // Bare col, row, slice and time get an argument so the function pass below can rewrite
        // col( to (M like any other unary code, giving (M0); getResult ignores that argument.
        string = string.replaceAll("col","col(0)");
        string = string.replaceAll("row","row(1)");
        string = string.replaceAll("slice","slice(2)");
        string = string.replaceAll("time","time(3)");
        // Both forms of pi become a numeric literal, which the extraction step then stores in the
        // values array like any other number.
        string = string.replaceAll("\\u03C0","3.141592653589793"); //replace unicode Pi
        string = string.replaceAll("pi","3.141592653589793");
        // NaN becomes '[', a one-character token that survives tokenising intact and is mapped to
        // Double.NaN during extraction, whereas the three letters would be split apart.
        string = string.replaceAll("NaN","[");
        // true and false become comparisons that the logic replacement below turns into (1;1) and
        // (1!1), evaluating to the true and false sentinels.
        string = string.replaceAll("true","(1==1)");
        string = string.replaceAll("false","(1!=1)");
        // other(N) becomes (iiN) for N below 10 and (iN) from 10 up, so each image reference has
        // three characters: other(3) becomes (ii3) and other(12) becomes (i12).
        for (int ctr = MAX_VOLUMES; ctr >= 1; ctr--)
            if (string.indexOf("other("+ctr+")") != -1)
                string = string.replaceAll("other\\("+ctr+"\\)", (ctr < 10 ? "(ii":"(i")+ctr+")");
        // Each function name followed by '(' becomes '(' plus its code, for example sqrt(x)
        // becomes (hx). Logic names are handled last because most of them are replaced without
        // needing a '('.
        for (int ctr = 0; ctr < TRIG_FUNCTION_NAMES.length; ctr++)
            string = string.replaceAll(TRIG_FUNCTION_NAMES[ctr]+"\\(", "("+TRIG_FUNCTION_CODES[ctr]);
        for (int ctr = 0; ctr < STATS_FUNCTION_NAMES.length; ctr++)
            string = string.replaceAll(STATS_FUNCTION_NAMES[ctr]+"\\(", "("+STATS_FUNCTION_CODES[ctr]);
        for (int ctr = 0; ctr < ALGEBRAIC_FUNCTION_NAMES.length; ctr++)
            string = string.replaceAll(ALGEBRAIC_FUNCTION_NAMES[ctr]+"\\(", "("+ALGEBRAIC_FUNCTION_CODES[ctr]);
        for (int ctr = 0; ctr < MISC_FUNCTION_NAMES.length; ctr++)
            string = string.replaceAll(MISC_FUNCTION_NAMES[ctr]+"\\(", "("+MISC_FUNCTION_CODES[ctr]);
        // Only not and if (indexes 3 and 4) are matched before '('; every other logic name,
        // including symbols such as >=, is replaced wherever it occurs, which lets them stand
        // between operands as infix operators.
        for (int ctr = 0; ctr < LOGIC_FUNCTION_NAMES.length; ctr++)
            if (ctr == 3 || ctr == 4) 
                string = string.replaceAll(LOGIC_FUNCTION_NAMES[ctr]+"\\(", "("+LOGIC_FUNCTION_CODES[ctr]);
            else
                string = string.replaceAll(LOGIC_FUNCTION_NAMES[ctr], ""+LOGIC_FUNCTION_CODES[ctr]);
        // else becomes the backtick code used by if.
        string = string.replaceAll(SPECIAL_NAMES[0], ""+SPECIAL_CODES[0]);
        // Decides for each '-' whether it is a sign or subtraction. A '-' at position 0, or one
        // following an operator or function code, a comma or '(', stays glued to the number after
        // it; any other '-' is padded to ' - ' so the tokeniser treats it as its own token. In 2-3
        // the '-' follows '2' and becomes 2 - 3, while in 2*-3 it follows '*' and stays part of
        // -3.
        for (int ctr = 0; ctr < string.length(); ctr++)
        {
            currentCharInt = string.charAt(ctr);
            if (currentCharInt == '-' && ctr > 0)
            {
                previousChar = string.charAt(ctr-1);
                // Walks back over spaces to the nearest real character; whitespace was already
                // removed, so this normally stops at once.
                for (int ctrIn = ctr-2; ctrIn >= 0 && previousChar == ' '; ctrIn--)
                    previousChar = string.charAt(ctrIn);
                found = false;
                for (int ctrIn = 0; ctrIn < ARITHMETIC_CODES.length; ctrIn++)
                    found |= (previousChar == ARITHMETIC_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < TRIG_FUNCTION_CODES.length; ctrIn++)
                    found |= (previousChar == TRIG_FUNCTION_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < STATS_FUNCTION_CODES.length; ctrIn++)
                    found |= (previousChar == STATS_FUNCTION_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < ALGEBRAIC_FUNCTION_CODES.length; ctrIn++)
                    found |= (previousChar == ALGEBRAIC_FUNCTION_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < LOGIC_FUNCTION_CODES.length; ctrIn++)
                    found |= (previousChar == LOGIC_FUNCTION_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < MISC_FUNCTION_CODES.length; ctrIn++)
                    found |= (previousChar == MISC_FUNCTION_CODES[ctrIn]);
                for (int ctrIn = 0; ctrIn < SPECIAL_CODES.length; ctrIn++)
                    found |= (previousChar == SPECIAL_CODES[ctrIn]);
                found |= (previousChar == ',');
                found |= (previousChar == '(');
                if (!found)
                    string = string.substring(0,ctr)+" - "+string.substring(ctr+1,string.length());
                // Skips one extra character; after padding this moves past the '-' so the same
                // sign is not examined a second time.
                ctr++;
            }
        }
        // The text goes back into the buffer so the tokenising loop can insert spaces in place.
        stringBuf.delete(0,stringBuf.length());
        stringBuf.append(string);
        // Separates tokens with spaces: a space goes before every character that is not a digit,
        // '.' or 'i', and before a digit, '.' or 'i' that follows anything other than '-', 'i', a
        // digit or '.'. Numbers, signed numbers and ii references therefore stay whole, so
        // (ii0)*-2.5 becomes ( ii0 ) * -2.5. Each insertion advances ctr once more so the inserted
        // space is skipped.
        for (int ctr = 1; ctr < stringBuf.length(); ctr++)
        {
            currentChar = stringBuf.charAt(ctr);
            previousChar = stringBuf.charAt(ctr-1);
            if (!Character.isDigit(currentChar) && currentChar != '.' && currentChar != 'i')
            {
                stringBuf.insert(ctr, " ");
                ctr++;
            }
            else
                if (previousChar != '-' && previousChar != 'i' && !Character.isDigit(previousChar) && previousChar != '.')
                {
                    stringBuf.insert(ctr, " ");
                    ctr++;
                }
        }
        string = stringBuf.toString();
        // Splitting on single spaces yields empty tokens where spaces were doubled; they fail
        // number parsing and are copied through as empty text, then vanish when spaces are
        // removed.
        tokens = string.split(" ");
        returnString = "";
        // A fresh array of MAX_VALUES slots; slots beyond the count of numbers found stay 0.0.
        doubleValues = new double[MAX_VALUES];
        valueCtr = 0;
        // Each token that parses as a double, or the NaN marker, is stored in the next slot and
        // replaced by a reference of three characters after '(': slot 3 gives (nn3) and slot 12
        // gives (n12). Any other token is copied unchanged. A signed number such as -2.5 is
        // captured whole, so its sign never reaches the +/- precedence pass.
        for (int ctr = 0; ctr < tokens.length && valueCtr < MAX_VALUES; ctr++)
            try
            {
                if (tokens[ctr].equals("["))
                    doubleValues[valueCtr] = Double.NaN;
                else
                    doubleValues[valueCtr] = (Double.valueOf(tokens[ctr])).doubleValue();
                returnString = returnString+(valueCtr < 10 ? "(nn":"(n")+valueCtr+") ";
                valueCtr++;
            }
            catch (Exception ex)
            {
                returnString = returnString+tokens[ctr]+" ";
            }
        stringBuf.delete(0,stringBuf.length());
        // Spaces are removed again and addParentheses adds explicit grouping around every binary
        // operator and unary code.
        stringBuf.append(addParentheses(removeSpaces(returnString)));
        // For each two-argument code, moves the code from before its arguments to their top-level
        // comma, skipping occurrences already followed by a comma. For pow(2,3) the text
        // (u(nn0),(nn1)) becomes ((nn0)u,(nn1)), and once commas are stripped, ((nn0)u(nn1)),
        // which parse reads like any infix operator.
        for (int ctrOperator = 0; ctrOperator < PRE_BINARY_OPERATORS.length; ctrOperator++)
            for (int ctr = 0; ctr < stringBuf.length(); ctr++)
            {
                currentChar = stringBuf.charAt(ctr);
                next = 0;
                if (ctr < stringBuf.length()-1)
                    next = stringBuf.charAt(ctr+1);
                if (currentChar == PRE_BINARY_OPERATORS[ctrOperator] && next != ',')
                {
                    changed = false;
                    deleteChar = ctr;
                    stackCtr = 0;
                    // Scans right with a depth counter so commas inside nested arguments are
                    // ignored: in max(pow(a,b),c) the inner comma sits at depth one relative to
                    // max's code and only the outer comma is used.
                    for (int ctrComma = ctr+1; !changed && ctrComma < stringBuf.length(); ctrComma++)
                    {
                        commaSearch = stringBuf.charAt(ctrComma);
                        if (commaSearch == '(')
                            stackCtr++;
                        else
                            if (commaSearch == ')')
                                stackCtr--;
                            else
                                if (commaSearch == ',' && stackCtr == 0)
                                {
                                    // The insertion at the comma happens first; the comma lies
                                    // right of deleteChar, so deleteChar still points at the
                                    // original code when it is removed.
                                    stringBuf.insert(ctrComma, PRE_BINARY_OPERATORS[ctrOperator]);
                                    stringBuf.deleteCharAt(deleteChar);
                                    changed = true;
                                }
                    }
                }
            }
        string = stringBuf.toString();
        // Commas have served only to locate argument boundaries and are dropped; the tree has no
        // separator token.
        string = string.replaceAll("[,]","");
        stringBuf.delete(0,stringBuf.length());
        stringBuf.append(string);
        return doubleValues;
    }

    /**
     * Checks that parentheses nest correctly: the running depth must never fall below zero and
     * must end at zero. ")(" fails at its first character, "(()" fails at the end, and a string
     * without parentheses passes.
     */
    public static boolean hasValidParentheses(final String string)
    {
        int stackCtr = 0;
        char currentChar;
        for (int ctr = 0; ctr < string.length(); ctr++)
            {
                currentChar = string.charAt(ctr);
                if (currentChar == '(')
                    stackCtr++;
                else
                    if (currentChar == ')')
                        stackCtr--;
                if (stackCtr < 0)
                    return false;
            }
            return (stackCtr == 0);
    }

    /**
     * Test-evaluates the tree at voxel 0,0,0 and timepoint 0 with no viewer, reporting false when
     * evaluation throws. In LUT mode image leaves return ctrX/255 and touch neither viewer nor
     * volume; otherwise an image leaf can reach the null viewer, which throws and makes the check
     * fail.
     */
    public static boolean isValidStartNode(final ImageOperationTreeNode startNode,  final boolean isLUT)
    {
        boolean valid = false;

        try
        {
            startNode.getResult(0,0,0,0, isLUT);
            valid = true;
        }
        catch (Exception ex) {System.err.println("Operation tree is not valid!");}
        return valid;
    }

    /**
     * Same test with a real viewer, unscaled data and LUT mode off, so image leaves are actually
     * sampled at index 0,0,0 through the viewer's coordinate modes.
     */
    public static boolean isValidStartNode(final ImageOperationTreeNode startNode,  final BasicViewer user)
    {
        boolean valid = false;

        try
        {
            startNode.getResult(0, 0, 0, 0, user, false);
            valid = true;
        }
        catch (Exception ex) {System.err.println("Operation tree is not valid!");}
        return valid;
    }

    /**
     * Used by an if node on its else child to get the branch written before else; only operation1
     * is evaluated, so the other branch costs nothing.
     */
    public double getResultAsFirstOperand(final int ctrX, final int ctrY, final int ctrZ, final int ctrL, final BasicViewer user, final boolean useDataScale, final boolean isLUT)
    {
        return operation1.getResult(ctrX, ctrY, ctrZ, ctrL, user, useDataScale, isLUT);
    }

    /**
     * Counterpart returning the branch after else; the if chooses it whenever its condition is not
     * exactly the true sentinel, so NaN or a plain 1 also select it.
     */
    public double getResultAsSecondOperand(final int ctrX, final int ctrY, final int ctrZ, final int ctrL, final BasicViewer user, final boolean useDataScale, final boolean isLUT)
    {
        return operation2.getResult(ctrX, ctrY, ctrZ, ctrL, user, useDataScale, isLUT);
    }

    /**
     * Evaluates outside LUT mode with no viewer, mapping sentinels as the five-argument form does.
     */
    public double getResult(final int ctrX, final int ctrY, final int ctrZ, final int ctrL)
    {
        return getResult(ctrX, ctrY, ctrZ, ctrL, false);
    }

    /**
     * Evaluates with no viewer and unscaled data, then converts the internal encoding for callers:
     * the true sentinel becomes 1.0, the false sentinel 0.0, and any infinity, such as a division
     * by zero or the unknown-code result, becomes 0.0. NaN passes through unchanged. A genuine
     * result that happens to equal a sentinel is mapped the same way.
     */
    public double getResult(final int ctrX, final int ctrY, final int ctrZ, final int ctrL, final boolean isLUT)
    {
        final double temp=getResult(ctrX,ctrY,ctrZ, ctrL, null, false, isLUT);
        if (temp == Double.MAX_VALUE)
            return 1.0;
        if (temp == Double.MIN_VALUE)
            return 0.0;
        if (Double.isInfinite(temp))
            return 0.0;
        return temp;
    }

    /**
     * Viewer-based evaluation outside LUT mode; results are returned raw, so logic values stay as
     * Double.MAX_VALUE and Double.MIN_VALUE.
     */
    public double getResult(final int ctrX, final int ctrY, final int ctrZ, final int ctrL, BasicViewer user, final boolean useDataScale)
    {
        return getResult(ctrX, ctrY, ctrZ, ctrL, user, useDataScale, false);
    }

    /**
     * Recursively evaluates the subtree at voxel index (ctrX, ctrY, ctrZ) of allVolumes[0] and
     * timepoint ctrL. Leaves return a stored number or a sampled voxel; operator nodes test
     * operatorCode against each code in turn and mostly combine the results of their children.
     * useDataScale and the viewer's transform modes are passed straight to the Volume lookup
     * methods. A code that matches none of the tests returns positive infinity.
     */
    public double getResult(final int ctrX, final int ctrY, final int ctrZ, final int ctrL, BasicViewer user, final boolean useDataScale, final boolean isLUT)
    {
        // Timepoint actually read: for an image leaf the chosen ctrL, for volume() the 0-based
        // value of its argument.
        int timepoint;
        // op1 and diff hold rand's lower bound and range; start and end hold the timepoint bounds
        // of the Time statistics.
        double op1,diff,start,end;
        // Colour index evaluated from a ROI statistic's argument and compared with each ROI's
        // colour.
        double color;

        // Leaf nodes first: a numeric leaf returns its stored number, and an image leaf in LUT
        // mode returns ctrX/255 without touching any volume, so ctrX 255 gives 1.0 and 51 gives
        // 0.2.
        if (operatorCode == '\0')
            if (valueIndex != -1)
                return values[valueIndex];
            else
                if (isLUT)
                    return ctrX/255.;
                else
                {
                    // A single-timepoint image is read at timepoint 0 for any ctrL, so it stays
                    // constant across a time series; a multi-timepoint image is read at ctrL, and
                    // a ctrL past its last timepoint gives 0 without a lookup.
                    if (volume.getNumTimepoints() == 1)
                        timepoint=0;
                    else
                        if (ctrL < volume.getNumTimepoints())
                            timepoint=ctrL;
                        else
                            return 0.;
                    // Coordinates are always indices into allVolumes[0]. In world mode they are
                    // converted through the user, and this volume is sampled at the
                    // resulting world position. In index mode, a volume whose dimensions differ
                    // from allVolumes[0] is sampled in millimetres using allVolumes[0]'s voxel
                    // size: ctrX 10 with an x size of 2.0 reads at 20 mm. A volume with equal
                    // dimensions is read at the same index even if its voxel size differs.
                    if (user.isWorldMode())
                    {
                        // The index goes into the per-node scratch coordinate and the viewer
                        // converts it in place, after which the lookup reads the xDbl, yDbl and
                        // zDbl fields.
                        current.setValues(ctrX,ctrY,ctrZ);
                        user.convertIndexToWorldCoordinate(current);
                        // isWorldTransformMode only selects the boolean passed to the lookup; both
                        // branches read the same world position.
                        if (user.isWorldTransformMode())
                            return volume.getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,timepoint,true,useDataScale);
                        else
                            return volume.getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,timepoint,false,useDataScale);
                    }
                    else
                        if ((volume != allVolumes[0]) && ((volume.getXDim() != allVolumes[0].getXDim()) || (volume.getYDim() != allVolumes[0].getYDim()) || (volume.getZDim() != allVolumes[0].getZDim())))
                            if (user.isIndexTransformMode())
                                return volume.getVoxelValueAtMM((double)ctrX*allVolumes[0].getXSize(),(double)ctrY*allVolumes[0].getYSize(),(double)ctrZ*allVolumes[0].getZSize(),timepoint,true, useDataScale);
                            else
                                return volume.getVoxelValueAtMM((double)ctrX*allVolumes[0].getXSize(),(double)ctrY*allVolumes[0].getYSize(),(double)ctrZ*allVolumes[0].getZSize(),timepoint,false, useDataScale);
                        else
                            if (user.isIndexTransformMode())
                                return volume.getVoxelValueAtIndex(ctrX,ctrY,ctrZ,timepoint,true, useDataScale);
                            else
                                return volume.getVoxelValueAtIndex(ctrX,ctrY,ctrZ,timepoint,false, useDataScale);
               }
        else
            if (operatorCode == SPECIAL_CODES[0])
                return 0;
            else
                if (operatorCode == ARITHMETIC_CODES[0])
                    return operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)*operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                else
                    if (operatorCode == ARITHMETIC_CODES[1])
                        return operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)/operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                    else
                        if (operatorCode == ARITHMETIC_CODES[2])
                            return operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)+operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                        else
                            if (operatorCode == ARITHMETIC_CODES[3])
                                return operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)-operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                            else
                                if (operatorCode == TRIG_FUNCTION_CODES[0])
                                    return Math.asin(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                else
                                    if (operatorCode == TRIG_FUNCTION_CODES[1])
                                        return Math.acos(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                    else
                                        if (operatorCode == TRIG_FUNCTION_CODES[2])
                                            return Math.atan(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                        else
                                            if (operatorCode == TRIG_FUNCTION_CODES[3])
                                                return Math.sin(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                            else
                                                if (operatorCode == TRIG_FUNCTION_CODES[4])
                                                    return Math.cos(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                else
                                                    if (operatorCode == TRIG_FUNCTION_CODES[5])
                                                        return Math.tan(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                    else
                                                        if (operatorCode == ALGEBRAIC_FUNCTION_CODES[0])
                                                            return Math.abs(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                        else
                                                            if (operatorCode == ALGEBRAIC_FUNCTION_CODES[1])
                                                                return Math.sqrt(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                            else
                                                                if (operatorCode == ALGEBRAIC_FUNCTION_CODES[2])
                                                                    return Math.cbrt(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                else
                                                                    if (operatorCode == ALGEBRAIC_FUNCTION_CODES[3])
                                                                        return Math.exp(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                    else
                                                                        if (operatorCode == ALGEBRAIC_FUNCTION_CODES[4])
                                                                            return Math.log(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                        else
                                                                            if (operatorCode == ALGEBRAIC_FUNCTION_CODES[5])
                                                                                return Math.log10(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                            else
                                                                                if (operatorCode == ALGEBRAIC_FUNCTION_CODES[6])
                                                                                    return Math.pow(operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT),operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                else
                                                                                    if (operatorCode == LOGIC_FUNCTION_CODES[0])
                                                                                        if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE && operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)
                                                                                            return Double.MAX_VALUE;
                                                                                        else
                                                                                            return Double.MIN_VALUE;
                                                                                    else
                                                                                        if (operatorCode == LOGIC_FUNCTION_CODES[1])
                                                                                            if (((operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)^(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)))
                                                                                                return Double.MAX_VALUE;
                                                                                            else
                                                                                                return Double.MIN_VALUE;
                                                                                        else
                                                                                            if (operatorCode == LOGIC_FUNCTION_CODES[2])
                                                                                                if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE || operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)
                                                                                                    return Double.MAX_VALUE;
                                                                                                else
                                                                                                    return Double.MIN_VALUE;
                                                                                            else
                                                                                                if (operatorCode == LOGIC_FUNCTION_CODES[3])
                                                                                                    if (operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)
                                                                                                        return Double.MIN_VALUE;
                                                                                                    else
                                                                                                        return Double.MAX_VALUE;
                                                                                                else
                                                                                                    if (operatorCode == LOGIC_FUNCTION_CODES[4])
                                                                                                        if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == Double.MAX_VALUE)
                                                                                                            return operation2.getResultAsFirstOperand(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                        else
                                                                                                            return operation2.getResultAsSecondOperand(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                    else
                                                                                                        if (operatorCode == LOGIC_FUNCTION_CODES[5])
                                                                                                            if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) >= operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                return Double.MAX_VALUE;
                                                                                                            else
                                                                                                                return Double.MIN_VALUE;
                                                                                                        else
                                                                                                            if (operatorCode == LOGIC_FUNCTION_CODES[6])
                                                                                                                if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) <= operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                    return Double.MAX_VALUE;
                                                                                                                else
                                                                                                                    return Double.MIN_VALUE;
                                                                                                            else
                                                                                                                if (operatorCode == LOGIC_FUNCTION_CODES[7])
                                                                                                                    if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) > operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                        return Double.MAX_VALUE;
                                                                                                                    else
                                                                                                                        return Double.MIN_VALUE;
                                                                                                                else
                                                                                                                    if (operatorCode == LOGIC_FUNCTION_CODES[8])
                                                                                                                        if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) < operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                            return Double.MAX_VALUE;
                                                                                                                        else
                                                                                                                            return Double.MIN_VALUE;
                                                                                                                    else
                                                                                                                        if (operatorCode == LOGIC_FUNCTION_CODES[9])
                                                                                                                            if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) == operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                                return Double.MAX_VALUE;
                                                                                                                            else
                                                                                                                                return Double.MIN_VALUE;
                                                                                                                        else
                                                                                                                            if (operatorCode == LOGIC_FUNCTION_CODES[10])
                                                                                                                                if (operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT) != operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT))
                                                                                                                                    return Double.MAX_VALUE;
                                                                                                                                else
                                                                                                                                    return Double.MIN_VALUE;
                                                                                                                            else
                                                                                                                                if (operatorCode == MISC_FUNCTION_CODES[0])
                                                                                                                                {
                                                                                                                                    // volume(n) uses a 1-based timepoint: the argument
                                                                                                                                    // is truncated to int and reduced by one, so
                                                                                                                                    // volume(2.9) reads timepoint index 1. Only
                                                                                                                                    // allVolumes[0] is sampled, and a timepoint outside
                                                                                                                                    // 1 to numTimepoints returns 0.
                                                                                                                                    timepoint=(int)operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)-1;
                                                                                                                                    if (timepoint >= 0 && timepoint < allVolumes[0].getNumTimepoints())
                                                                                                                                        if (user.isWorldMode())
                                                                                                                                        {
                                                                                                                                            // Same world conversion as an image leaf; in index
                                                                                                                                            // mode no dimension check is needed because the
                                                                                                                                            // indices already belong to allVolumes[0].
                                                                                                                                            current.setValues(ctrX,ctrY,ctrZ);
                                                                                                                                            user.convertIndexToWorldCoordinate(current);
                                                                                                                                            if (user.isWorldTransformMode())
                                                                                                                                                return allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,timepoint,true,useDataScale);
                                                                                                                                            else
                                                                                                                                                return allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,timepoint,false,useDataScale);
                                                                                                                                        }
                                                                                                                                        else
                                                                                                                                            if (user.isIndexTransformMode())
                                                                                                                                                return allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,timepoint,true,useDataScale);
                                                                                                                                            else
                                                                                                                                                return allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,timepoint,false,useDataScale);
                                                                                                                                    else
                                                                                                                                        return 0.;
                                                                                                                                }
                                                                                                                                else
                                                                                                                                    if (operatorCode == MISC_FUNCTION_CODES[1])
                                                                                                                                        return (double)ctrX;
                                                                                                                                    else
                                                                                                                                        if (operatorCode == MISC_FUNCTION_CODES[2])
                                                                                                                                            return (double)ctrY;
                                                                                                                                        else
                                                                                                                                            if (operatorCode == MISC_FUNCTION_CODES[3])
                                                                                                                                                return (double)ctrZ;
                                                                                                                                            else
                                                                                                                                                if (operatorCode == MISC_FUNCTION_CODES[4])
                                                                                                                                                    return (double)ctrL;
                                                                                                                                                else
                                                                                                                                                    if (operatorCode == MISC_FUNCTION_CODES[5])
                                                                                                                                                        return Math.max(operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT),operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                                                                                    else
                                                                                                                                                        if (operatorCode == MISC_FUNCTION_CODES[6])
                                                                                                                                                            return Math.min(operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT),operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                                                                                        else
                                                                                                                                                            if (operatorCode == MISC_FUNCTION_CODES[7])
                                                                                                                                                                return Math.ceil(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                                                                                            else
                                                                                                                                                                if (operatorCode == MISC_FUNCTION_CODES[8])
                                                                                                                                                                    return Math.floor(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                                                                                                else
                                                                                                                                                                    if (operatorCode == MISC_FUNCTION_CODES[9])
                                                                                                                                                                        return (double)Math.round(operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT));
                                                                                                                                                                    else
                                                                                                                                                                        if (operatorCode == MISC_FUNCTION_CODES[10])
                                                                                                                                                                            return operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)%operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                        else
                                                                                                                                                                            if (operatorCode == MISC_FUNCTION_CODES[11])
                                                                                                                                                                                return operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)==Double.MAX_VALUE?1:0;
                                                                                                                                                                            else
                                                                                                                                                                                if (operatorCode==MISC_FUNCTION_CODES[12])
                                                                                                                                                                                {
                                                                                                                                                                                    // rand(a,b) draws a new value on each evaluation, so
                                                                                                                                                                                    // every voxel differs: Math.random() lies in [0,1),
                                                                                                                                                                                    // so rand(2,5) yields 2 plus 3 times that draw,
                                                                                                                                                                                    // within [2,5). If b is below a the range runs
                                                                                                                                                                                    // downward from a.
                                                                                                                                                                                    op1=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                    diff=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT)-op1;
                                                                                                                                                                                    return Math.random()*(diff)+op1;
                                                                                                                                                                                }
                                                                                                                                                                                else
                                                                                                                                                                                    if (operatorCode == STATS_FUNCTION_CODES[0])
                                                                                                                                                                                    {
                                                                                                                                                                                        // The first evaluation computes the statistic and
                                                                                                                                                                                        // stores it; later voxels return the stored number
                                                                                                                                                                                        // and skip both the colour operand and the ROI
                                                                                                                                                                                        // search. The number was taken for the ctrL of that
                                                                                                                                                                                        // first call, so other timepoints reuse it until
                                                                                                                                                                                        // resetStatsValue is called.
                                                                                                                                                                                        if (!statsValueSet)
                                                                                                                                                                                        {
                                                                                                                                                                                            // The argument is a colour index such as 0 from
                                                                                                                                                                                            // (red), compared with == against each ROI's
                                                                                                                                                                                            // getColor().
                                                                                                                                                                                            color = operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                            // Each used ROI is cast to ROIManagerROI for its
                                                                                                                                                                                            // colour. When several share the colour the last one
                                                                                                                                                                                            // in the array wins; when none matches, statsValue
                                                                                                                                                                                            // keeps whatever it held before, 0.0 on a fresh
                                                                                                                                                                                            // node.
                                                                                                                                                                                            ROI[] allUsedROIs = user.getAllUsedROIs();
                                                                                                                                                                                            if (allUsedROIs != null)
                                                                                                                                                                                                for (int ctr = 0; ctr < allUsedROIs.length; ctr++)
                                                                                                                                                                                                    if (((ROIManagerROI)(allUsedROIs[ctr])).getColor() == color)
                                                                                                                                                                                                        statsValue=allUsedROIs[ctr].getStats(ctrL).getMean();
                                                                                                                                                                                            // The flag is set even when no ROI matched or
                                                                                                                                                                                            // getAllUsedROIs returned null, so the search is not
                                                                                                                                                                                            // repeated for later voxels.
                                                                                                                                                                                            statsValueSet = true;
                                                                                                                                                                                        }
                                                                                                                                                                                        return statsValue;
                                                                                                                                                                                    }
                                                                                                                                                                                    else
                                                                                                                                                                                        if (operatorCode == STATS_FUNCTION_CODES[1])
                                                                                                                                                                                        {
                                                                                                                                                                                            // maxROI follows the same caching and last-match
                                                                                                                                                                                            // rules as meanROI, taking getMaxValue() of the
                                                                                                                                                                                            // ROI's statistics at ctrL.
                                                                                                                                                                                            if (!statsValueSet)
                                                                                                                                                                                            {
                                                                                                                                                                                                color = operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                ROI[] allUsedROIs = user.getAllUsedROIs();
                                                                                                                                                                                                if (allUsedROIs != null)
                                                                                                                                                                                                    for (int ctr = 0; ctr < allUsedROIs.length; ctr++)
                                                                                                                                                                                                        if (((ROIManagerROI)(allUsedROIs[ctr])).getColor() == color)
                                                                                                                                                                                                            statsValue=allUsedROIs[ctr].getStats(ctrL).getMaxValue();
                                                                                                                                                                                                statsValueSet = true;
                                                                                                                                                                                            }
                                                                                                                                                                                            return statsValue;
                                                                                                                                                                                        }
                                                                                                                                                                                        else
                                                                                                                                                                                            if (operatorCode == STATS_FUNCTION_CODES[2])
                                                                                                                                                                                            {
                                                                                                                                                                                                // minROI, same rules, taking getMinValue().
                                                                                                                                                                                                if (!statsValueSet)
                                                                                                                                                                                                {
                                                                                                                                                                                                    color = operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                    ROI[] allUsedROIs = user.getAllUsedROIs();
                                                                                                                                                                                                    if (allUsedROIs != null)
                                                                                                                                                                                                        for (int ctr = 0; ctr < allUsedROIs.length; ctr++)
                                                                                                                                                                                                            if (((ROIManagerROI)(allUsedROIs[ctr])).getColor() == color)
                                                                                                                                                                                                                statsValue=allUsedROIs[ctr].getStats(ctrL).getMinValue();
                                                                                                                                                                                                    statsValueSet = true;
                                                                                                                                                                                                }
                                                                                                                                                                                                return statsValue;
                                                                                                                                                                                            }
                                                                                                                                                                                            else
                                                                                                                                                                                                if (operatorCode == STATS_FUNCTION_CODES[3])
                                                                                                                                                                                                {
                                                                                                                                                                                                    // sdROI, same rules, taking getStandardDev().
                                                                                                                                                                                                    if (!statsValueSet)
                                                                                                                                                                                                    {
                                                                                                                                                                                                        color = operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                        ROI[] allUsedROIs = user.getAllUsedROIs();
                                                                                                                                                                                                        if (allUsedROIs != null)
                                                                                                                                                                                                            for (int ctr = 0; ctr < allUsedROIs.length; ctr++)
                                                                                                                                                                                                                if (((ROIManagerROI)(allUsedROIs[ctr])).getColor() == color)
                                                                                                                                                                                                                    statsValue=allUsedROIs[ctr].getStats(ctrL).getStandardDev();
                                                                                                                                                                                                        statsValueSet = true;
                                                                                                                                                                                                    }
                                                                                                                                                                                                    return statsValue;
                                                                                                                                                                                                }
                                                                                                                                                                                                else
                                                                                                                                                                                                    if (operatorCode == STATS_FUNCTION_CODES[4])
                                                                                                                                                                                                    {
                                                                                                                                                                                                        // sumROI, same rules, taking getSum(); here the loop
                                                                                                                                                                                                        // is wrapped in braces but behaves like the others.
                                                                                                                                                                                                        if (!statsValueSet)
                                                                                                                                                                                                        {
                                                                                                                                                                                                            color = operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                            ROI[] allUsedROIs = user.getAllUsedROIs();
                                                                                                                                                                                                            if (allUsedROIs != null)
                                                                                                                                                                                                            {
                                                                                                                                                                                                                for (int ctr = 0; ctr < allUsedROIs.length; ctr++)
                                                                                                                                                                                                                    if (((ROIManagerROI)(allUsedROIs[ctr])).getColor() == color)
                                                                                                                                                                                                                        statsValue=allUsedROIs[ctr].getStats(ctrL).getSum();
                                                                                                                                                                                                            }
                                                                                                                                                                                                            statsValueSet = true;
                                                                                                                                                                                                        }
                                                                                                                                                                                                        return statsValue;
                                                                                                                                                                                                    }
                                                                                                                                                                                                    else
                                                                                                                                                                                                        if (operatorCode == STATS_FUNCTION_CODES[5])
                                                                                                                                                                                                        {
                                                                                                                                                                                                            // meanTime(start,end): both bounds are evaluated per
                                                                                                                                                                                                            // voxel and truncated to int before doTimeStats, and
                                                                                                                                                                                                            // ctrL plays no part, so the result depends only on
                                                                                                                                                                                                            // the position. Statistic 0 is the mean.
                                                                                                                                                                                                            start=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                            end=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                            return doTimeStats(0,user,ctrX,ctrY,ctrZ, useDataScale,(int)start,(int)end);
                                                                                                                                                                                                        }
                                                                                                                                                                                                        else
                                                                                                                                                                                                            if (operatorCode == STATS_FUNCTION_CODES[6])
                                                                                                                                                                                                            {
                                                                                                                                                                                                                // maxTime passes statistic code 1 with the same
                                                                                                                                                                                                                // bound handling.
                                                                                                                                                                                                                start=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                end=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                return doTimeStats(1,user,ctrX,ctrY,ctrZ, useDataScale,(int)start,(int)end);
                                                                                                                                                                                                            }
                                                                                                                                                                                                            else
                                                                                                                                                                                                                if (operatorCode == STATS_FUNCTION_CODES[7])
                                                                                                                                                                                                                {
                                                                                                                                                                                                                    // minTime passes statistic code 2.
                                                                                                                                                                                                                    start=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                    end=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                    return doTimeStats(2,user,ctrX,ctrY,ctrZ, useDataScale,(int)start,(int)end);
                                                                                                                                                                                                                }
                                                                                                                                                                                                                else
                                                                                                                                                                                                                    if (operatorCode == STATS_FUNCTION_CODES[8])
                                                                                                                                                                                                                    {
                                                                                                                                                                                                                        // sdTime passes statistic code 3, the sample
                                                                                                                                                                                                                        // standard deviation.
                                                                                                                                                                                                                        start=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                        end=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                        return doTimeStats(3,user,ctrX,ctrY,ctrZ, useDataScale,(int)start,(int)end);
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                    else
                                                                                                                                                                                                                        if (operatorCode == STATS_FUNCTION_CODES[9])
                                                                                                                                                                                                                        {
                                                                                                                                                                                                                            // sumTime passes statistic code 4.
                                                                                                                                                                                                                            start=operation1.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                            end=operation2.getResult(ctrX,ctrY,ctrZ,ctrL, user, useDataScale, isLUT);
                                                                                                                                                                                                                            return doTimeStats(4,user,ctrX,ctrY,ctrZ, useDataScale,(int)start,(int)end);
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                        else
                                                                                                                                                                                                                            return Double.POSITIVE_INFINITY;
    }

    /**
     * Computes one statistic of allVolumes[0] at a single voxel over the inclusive 1-based
     * timepoint range start to end: statCode 0 mean, 1 max, 2 min, 3 sample standard deviation, 4
     * sum. A range with start below 1, end past the last timepoint, or start after end returns
     * 0.0. For voxel values 2, 4 and 6 the sum is 12, the mean 4 and the standard deviation 2.
     */
    private double doTimeStats(final int statCode, final BasicViewer user, final int ctrX, final int ctrY, final int ctrZ, final boolean useDataScale, int start, int end)
    {
        int ctr,numTimepoints,count;
        double currentVal,max,min,sum,sumSquared,stdev,mean;

        numTimepoints = allVolumes[0].getNumTimepoints();
        count = 0;
        // Bounds are checked against the 1-based count and then shifted to 0-based indices for the
        // lookups; meanTime(1,3) reads timepoints 0, 1 and 2.
        if (start >= 1 && start <= numTimepoints && end >= 1 && end <= numTimepoints && start <= end)
        {
            start--;end--;
            // The first timepoint seeds max, min, sum and sumSquared, so the loop below starts at
            // start+1 and needs no artificial initial extremes.
            if (user.isWorldMode())
            {
                current.setValues(ctrX,ctrY,ctrZ);
                user.convertIndexToWorldCoordinate(current);
                if (user.isWorldTransformMode())
                    currentVal=allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,start,true,useDataScale);
                else
                    currentVal=allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,start,false,useDataScale);
            }
            else
                if (user.isIndexTransformMode())
                    currentVal=allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,start,true,useDataScale);
                else
                    currentVal=allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,start,false,useDataScale);
            max=currentVal;
            min=currentVal;
            sum=currentVal;
            sumSquared=currentVal*currentVal;
            count=1;
            // Each later timepoint repeats the coordinate conversion for the same voxel and
            // accumulates its value.
            for (ctr = start+1; ctr <= end; ctr++)
            {
                if (user.isWorldMode())
                {
                    current.setValues(ctrX,ctrY,ctrZ);
                    user.convertIndexToWorldCoordinate(current);
                    if (user.isWorldTransformMode())
                        currentVal=allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,ctr,true,useDataScale);
                    else
                        currentVal=allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,ctr,false,useDataScale);
                }
                else
                    if (user.isIndexTransformMode())
                        currentVal=allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,ctr,true,useDataScale);
                    else
                        currentVal=allVolumes[0].getVoxelValueAtIndex(ctrX,ctrY,ctrZ,ctr,false,useDataScale);
                sum+=currentVal;
                sumSquared+=currentVal*currentVal;
                // A value below the current min cannot also exceed the current max, so testing max
                // only in the else branch loses no update.
                if (currentVal < min)
                    min=currentVal;
                else
                    if (currentVal > max)
                        max=currentVal;
                count++;
            }
            // Sample standard deviation from the running sums, sqrt((n*sumSquared - sum*sum) /
            // (n*(n-1))). For 2, 4, 6 that is (3*56 - 144)/6 = 4, giving 2. With a single
            // timepoint n-1 is 0 and the result is 0.0/0, which is NaN.
            stdev=Math.sqrt((count*sumSquared-sum*sum)/(count*(count-1)));
            mean=sum/count;
        }
        else
            return 0.0;
        // statCode selects which computed value is returned; any code outside 0 to 4 returns 0.
        if (statCode == 0)
            return mean;
        if (statCode == 1)
            return max;
        if (statCode == 2)
            return min;
        if (statCode == 3)
            return stdev;
        if (statCode == 4)
            return sum;
        return 0.;
    }

    /**
     * Makes precedence explicit by wrapping each operator and its two neighbouring operands in a
     * new pair of parentheses, one pass per level from tightest to loosest: else, * and /, + and
     * -, the ordering comparisons, == and !=, xor, and, then or. A later pass sees earlier groups
     * as single operands: for (nn0)+(nn1)*(nn2) the first pass gives (nn0)+((nn1)*(nn2)) and the
     * next wraps the whole sum. Scanning left to right makes each level left-associative. A last
     * pass wraps each prefix-unary code with its operand.
     */
    private static String addParentheses(final String string)
    {
        StringBuffer stringBuffer = new StringBuffer(string);
        int stackCtr;
        boolean added, isUnary;
        char currentChar;

        // stackCtr is shared by every pass; each scan stops as soon as the depth returns to zero,
        // so with well-formed operands it is back at zero before the next operator.
        stackCtr = 0;
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // The backtick of else binds tightest so the two branches of an if become one group
            // that the if takes as its second argument.
            if (currentChar == '`')
            {
                added = false;
                // Walks left until the depth returns to zero, which is the '(' opening the left
                // operand (or the single character just before the operator), and inserts '('
                // there. ctr is advanced because the insertion shifted the operator one place
                // right.
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                // Walks right to the ')' closing the right operand and inserts the matching ')'
                // after it.
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // * and / share one level, so (nn0)*(nn1)/(nn2) is grouped as (((nn0)*(nn1))/(nn2)).
            if (currentChar == '*' || currentChar == '/')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // + and - come after * and /. Only a padded subtraction sign reaches this pass,
            // because a sign glued to its number was absorbed into the number's value during
            // extraction.
            if (currentChar == '+' || currentChar == '-')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // The ordering comparisons >=, <=, > and <, coded v, w, { and }, bind looser than
            // arithmetic, so 1+2>3 compares the sum with 3.
            if (currentChar == 'v' || currentChar == 'w' || currentChar == '{' || currentChar == '}')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // == and !=, coded ; and !, bind looser than the ordering comparisons.
            if (currentChar == ';' || currentChar == '!')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // xor is grouped before and, so a and b xor c groups b xor c first.
            if (currentChar == '^')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // and binds looser than xor but tighter than or.
            if (currentChar == '&')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
        {
            currentChar = stringBuffer.charAt(ctr);
            // or is grouped last of the binary operators and so binds loosest.
            if (currentChar == '|')
            {
                added = false;
                for (int ctrIn = ctr-1; ctrIn >= 0 && !added; ctrIn--)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == ')')
                        stackCtr++;
                    else
                        if (currentChar == '(')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn,'(');
                        ctr++;
                        added = true;
                    }
                }
                added = false;
                for (int ctrIn = ctr+1; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        // Wraps each prefix-unary code together with the operand group after it, scanning right to
        // left so insertions never shift characters still to be visited. For (a(nn0)), the sine of
        // a number, the code at index 1 gets '(' before it and ')' after its operand, giving
        // ((a(nn0))).
        for (int ctr = stringBuffer.length()-1; ctr >= 0; ctr--)
        {
            currentChar = stringBuffer.charAt(ctr);
            isUnary = false;
            for (int ctrUnary = 0; ctrUnary < PRE_UNARY_OPERATORS.length; ctrUnary++)
                isUnary |= currentChar == PRE_UNARY_OPERATORS[ctrUnary];
            if (isUnary)
            {
                stringBuffer.insert(ctr,'(');
                stackCtr = 0;
                added = false;
                // Scanning starts two places right, past the inserted '(' and the code itself, at
                // the operand's opening parenthesis.
                for (int ctrIn = ctr+2; ctrIn < stringBuffer.length() && !added; ctrIn++)
                {
                    currentChar = stringBuffer.charAt(ctrIn);
                    if (currentChar == '(')
                        stackCtr++;
                    else
                        if (currentChar == ')')
                            stackCtr--;
                    if (stackCtr == 0)
                    {
                        stringBuffer.insert(ctrIn+1,')');
                        added = true;
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Deletes every whitespace character. Deleting at ctr shifts the next character into ctr and
     * the loop then steps past it, so part of a run of spaces can survive one sweep; the outer
     * loop repeats until a sweep finds nothing.
     */
    private static String removeSpaces(final String string)
    {
        StringBuffer stringBuffer = new StringBuffer(string);
        boolean found;
        char currentChar;

        do
        {
            found = false;
            for (int ctr = 0; ctr < stringBuffer.length(); ctr++)
            {
                currentChar = stringBuffer.charAt(ctr);
                if (Character.isWhitespace(currentChar))
                {
                    stringBuffer.deleteCharAt(ctr);
                    found = true;
                }
            }
        }
        while (found);
        return stringBuffer.toString();
    }

    /**
     * Strips parentheses that enclose the whole string, repeatedly: ((nn0)+(nn1)) becomes
     * (nn0)+(nn1), and (((nn0))) becomes nn0. lastFreshOpen records where the current top-level
     * group opened, and a trim happens only when the final ')' closes a group that opened at index
     * 0; (nn0)+(nn1) is left alone because its last group opens at 6.
     */
    private static String trimParentheses(String string)
    {
        boolean trimmed;
        int stackCtr;
        char currentChar;
        int lastFreshOpen;

        do
        {
            trimmed = false;
            stackCtr = 0;
            lastFreshOpen = 0;
            for (int ctr = 0; ctr < string.length(); ctr++)
            {
                currentChar = string.charAt(ctr);
                if (currentChar == '(')
                {
                    if (stackCtr == 0)
                        lastFreshOpen = ctr;
                    stackCtr++;
                }
                else
                    if (currentChar == ')')
                    {
                        stackCtr--;
                        // Only the last character can trigger a trim, because a top-level group
                        // closing earlier means the string has more than one top-level part.
                        if (ctr == string.length()-1 && stackCtr == 0 && lastFreshOpen == 0)
                        {
                            string = string.substring(1, string.length()-1);
                            trimmed = true;
                        }
                    }
            }
        }
        while (trimmed);
        return string;
    }

    /**
     * Splits this node's text, scanning right to left, into the right operand, the operator code
     * just before it, and the left operand before that. An operand is a balanced parenthesised
     * group or a three-character reference; text that is itself a bare three-character reference
     * becomes a leaf. For (nn0)+((nn1)*(nn2)) this gives operandString2 ((nn1)*(nn2)), operator
     * '+' and operandString1 (nn0); a(nn0) gives operand (nn0), operator 'a' and no left operand.
     */
    private void parse(String original)
    {
        int length, ctr, stackCtr;
        boolean found;
        char currentChar;
        int firstOperandEndMark;

        original = original.trim();
        original = removeSpaces(original);
        original = trimParentheses(original);
        length = original.length();
        stackCtr = 0;
        found = false;
        // A three-character text is a leaf reference: nn5 or n12 sets valueIndex from the digits
        // after the last 'n', and ii0 or i12 selects the image with that index. Any other
        // three-character text falls through to operator parsing.
        if (length == 3)
        {
            currentChar = original.charAt(0);
            if (currentChar == 'n')
            {
                valueIndex = Integer.parseInt(original.substring(original.lastIndexOf("n")+1));
                return;
            }
            else
                if (currentChar == 'i')
                {
                    // Without volumes an image leaf keeps volume null instead of failing here.
                    if (allVolumes != null && allVolumes.length > 0)
                        volume = allVolumes[Integer.parseInt(original.substring(original.lastIndexOf("i")+1))];
                    return;
                }
        }
        // Finds the right operand: walking left, ')' deepens, and the '(' that brings the depth
        // back to zero starts the group, which runs to the end of the text. A depth-zero 'i' or
        // 'n' instead marks a bare reference taken as three characters. The loop's decrement runs
        // once more after the match, leaving ctr just left of the operand.
        for (ctr = length-1; ctr >= 0 && !found; ctr--)
        {
            currentChar = original.charAt(ctr);
            if (currentChar == ')')
                stackCtr++;
            else
                if (currentChar == '(')
                {
                    stackCtr--;
                    if (stackCtr == 0)
                    {
                        operandString2 = original.substring(ctr, length);
                        found = true;
                    }
                }
                else
                    if ((currentChar == 'i' || currentChar == 'n') && stackCtr == 0)
                    {
                        operandString2 = original.substring(ctr, ctr+3);
                        found = true;
                    }
        }
        // Continues left from just before the right operand and takes the first character found in
        // any code table as the operator. operatorCode starts as '\0' on a fresh node, so the
        // guards on the inner loops let the first match stand.
        found = false;
        for (; ctr >= 0 && !found; ctr--)
        {
            currentChar = original.charAt(ctr);
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < ARITHMETIC_CODES.length; ctrOp++)
                if ((currentChar == ARITHMETIC_CODES[ctrOp]))
                    operatorCode = currentChar;
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < TRIG_FUNCTION_CODES.length; ctrOp++)
                if ((currentChar == TRIG_FUNCTION_CODES[ctrOp]))
                    operatorCode = currentChar;
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < STATS_FUNCTION_CODES.length; ctrOp++)
                if ((currentChar == STATS_FUNCTION_CODES[ctrOp]))
                    operatorCode = currentChar;
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < ALGEBRAIC_FUNCTION_CODES.length; ctrOp++)
                if ((currentChar == ALGEBRAIC_FUNCTION_CODES[ctrOp]))
                    operatorCode = currentChar;
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < LOGIC_FUNCTION_CODES.length; ctrOp++)
                if ((currentChar == LOGIC_FUNCTION_CODES[ctrOp]))
                    operatorCode = currentChar;
            for (int ctrOp = 0; operatorCode == '\0' && ctrOp < MISC_FUNCTION_CODES.length; ctrOp++)
                if ((currentChar == MISC_FUNCTION_CODES[ctrOp]))
                    operatorCode = currentChar;
            if (currentChar == SPECIAL_CODES[0])
                operatorCode = currentChar;
            if (operatorCode != '\0')
                found = true;
        }
        found = false;
        // firstOperandEndMark is the index just left of the operator, where the left operand ends;
        // the scan below finds where it starts. For a prefix-unary code at index 0 it is -1, the
        // loop does not run and operandString1 stays null.
        firstOperandEndMark=ctr;
        for (; ctr >= 0 && !found; ctr--)
        {
            currentChar = original.charAt(ctr);
            if (currentChar == ')')
                stackCtr++;
            else
                if (currentChar == '(')
                {
                    stackCtr--;
                    if (stackCtr == 0)
                    {
                        operandString1 = original.substring(ctr, firstOperandEndMark+1);
                        found = true;
                    }
                }
                else
                    if ((currentChar == 'i' || currentChar == 'n') && stackCtr == 0)
                    {
                        operandString1 = original.substring(ctr, ctr+3);
                        found = true;
                    }
        }
    }

    /**
     * Stores display text only; the tree is neither re-parsed nor changed.
     */
    public void setOriginalOperation(final String string)
    {
        operationOriginal = string;
    }

    @Override
    public String toString()
    {
        return operationOriginal;
    }

    public ImageOperationTreeNode getOperation1()
    {
        return operation1;
    }

    public ImageOperationTreeNode getOperation2()
    {
        return operation2;
    }

    /**
     * Returns '\0' for leaves, otherwise the code getResult dispatches on.
     */
    public char getOperationCode()
    {
        return operatorCode;
    }

    /**
     * Returns the reference image allVolumes[0], not the image an image leaf reads through its
     * volume field.
     */
    public Volume getVolume()
    {
        return allVolumes[0];
    }
}
