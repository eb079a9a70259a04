/*
 * Compiles a text formula over image volumes into a binary expression tree and evaluates it one
 * voxel at a time. makeReplacements rewrites the caller's text in place. Names become
 * single-character codes, colours become indices, volumes become three-character handles such as
 * "(ii0)", and numeric literals become handles such as "(nn0)" whose values go into the returned
 * array; precedence is then made explicit with parentheses. The constructor parses that rewritten
 * form recursively, each node splitting off a right operand, an operator code and, for two-operand
 * codes, a left operand, with every node sharing one values array and one allVolumes array whose
 * element 0 is the reference volume. getResult walks the tree for a voxel index and timepoint;
 * comparisons and logic encode true as Double.MAX_VALUE and false as Double.MIN_VALUE, which the
 * five-argument getResult maps to 1 and 0.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManagerROI;

public class ImageOperationTreeNode {

	/**
	 * operandString1 and operandString2 hold the left and right operand text split off by parse
	 * and are handed to the child constructors; operandString1 stays null for pre-unary codes.
	 * operationOriginal is only set through setOriginalOperation and is what toString returns.
	 */
	private String operandString1 , operandString2 , operationOriginal;
	/**
	 * Single-character code from the tables below; '\0' marks a leaf, which is either a numeric
	 * handle or a volume handle.
	 */
	private char operatorCode;
	/**
	 * Left and right children; operation1 is null for pre-unary codes, and both are null on
	 * leaves.
	 */
	private ImageOperationTreeNode operation1 , operation2;
	/**
	 * Scratch coordinate overwritten by every world-mode read made by this node.
	 */
	private Coordinate current;
	/**
	 * Index into values for a numeric-handle leaf, or -1 when this node is not a constant.
	 */
	private int valueIndex;
	/**
	 * Cached ROI statistic. statsValueSet is set after the first evaluation and cleared by
	 * resetStatsValue, so the ROI lookup runs once per reset rather than once per voxel.
	 */
	private double statsValue;
	private boolean statsValueSet;
	/**
	 * Volume read by a volume-handle leaf, picked from allVolumes by the digits of its handle.
	 */
	private Volume volume;
	/**
	 * Literal values shared by the whole tree, indexed by the number in an "nn" or "n" handle.
	 */
	private double[] values;
	/**
	 * Shared by the whole tree; element 0 is the reference volume whose grid, voxel sizes,
	 * timepoint count and ROIs are used throughout.
	 */
	private Volume[] allVolumes;

	/**
	 * Handles are exactly three characters ("nn0" to "nn9", then "n10" upward, likewise "ii1" to
	 * "i64" for volumes), so both limits keep handle numbers at two digits; parse relies on that
	 * fixed width.
	 */
	public  static final int MAX_VALUES = 64 , MAX_VOLUMES = 64;
	/**
	 * getResult picks these by position, so the order multiply, divide, add, subtract must be
	 * kept.
	 */
	public  static final char[]   ARITHMETIC_CODES = { '*' , '/' , '+' , '-' , };
	public  static final String[] IMAGE_REF_NAMES = {
		"this",
		"other1",
		"other2",
		"other3",
		"other4",
		"other5",
		"other6",
		"other7",
		};
	public static final char[] IMAGE_REF_CODES = {
		'i',                          // this
		'j',                          // other1
		'k',                          // other2
		'l',                          // other3
		'm',                          // other4
		'n',                          // other5
		'o',                          // other6
		'p',                          // other7
		};
	/**
	 * Entry i of each name array pairs with entry i of its code array, and makeReplacements turns
	 * "name(" into "(" plus that code. The first five take an ROI colour index, the last five a
	 * 1-based start and end timepoint.
	 */
	public  static final String[] STATS_FUNCTION_NAMES = {
		"meanROI",                    // respective stats of specified ROI color
		"maxROI",                     // color value is included in argument
		"minROI",
		"sdROI",
		"sumROI",
		"meanTime",                   // respective stats of the current voxel over a timepoint range
		"maxTime",
		"minTime",
		"sdTime",
		"sumTime",
		};
	public static final char[] STATS_FUNCTION_CODES = {
		'B',
		'C',
		'D',
		'E',
		'G',
		'H',
		'I',
		'J',
		'K',
		'L',
		};
	/**
	 * asin, acos and atan come first so they are replaced before "sin(", "cos(" and "tan(" could
	 * match the tail of their names.
	 */
	public static final String[] TRIG_FUNCTION_NAMES = {
		"asin",                       // asin (...)
		"acos",                       // acos (...)
		"atan",                       // atan (...)
		"sin",                        //  sin (...)
		"cos",                        //  cos (...)
		"tan",                        //  tan (...)
		};
	public static final char[] TRIG_FUNCTION_CODES = {
		'd',
		'e',
		'f',
		'a',
		'b',
		'c',
		};
	/**
	 * pow is the only two-argument entry here; its code also appears in PRE_BINARY_OPERATORS.
	 */
	public static final String[] ALGEBRAIC_FUNCTION_NAMES = {
		"abs",                        // abs   (...)
		"sqrt",                       // sqrt  (...)
		"cbrt",                       // cbrt  (...)
		"exp",                        // exp   (...)
		"log",                        // log   (...)  natural log, base e
		"log10",                      // log10 (...)  log, base 10
		"pow",                        // pow   (number1 , number2)  number1 ^ number2
		};
	public static final char[] ALGEBRAIC_FUNCTION_CODES = {
		'g',
		'h',
		'q',
		'r',
		's',
		't',
		'u',
		};
	/**
	 * Indexes 3 and 4 (not, if) are replaced only where followed by "(", the rest wherever they
	 * occur. ">=" and "<=" precede ">" and "<", and "xor" precedes "or", so longer names are
	 * consumed before shorter ones could match inside them.
	 */
	public static final String[] LOGIC_FUNCTION_NAMES  = {
		"and",                        // and  (condition1 , condition2)
		"xor",                        // xor  (condition1 , condition2)
		"or" ,                        // or   (condition1 , condition2)
		"not",                        // not  (condition)
		"if",                         // if
		">=",                         // x >= y
		"<=",                         // x <= y
		">",                          // x > y
		"<",                          // x < y
		"==",                         // operations/conditions are equal
		"!=",                         // operations/conditions are not equal
		};
	public static final char[] LOGIC_FUNCTION_CODES = {
		'&',                          // and
		'^',                          // xor
		'|',                          // or
		'~',                          // not
		'?',                          // if
		'v',                          // x >= y
		'w',                          // x <= y
		'{',                          // x > y
		'}',                          // x < y
		';',                          // x == y
		'!',                          // x != y
		};
	/**
	 * col, row, slice and time are first given a dummy argument such as col(0) so they parse as
	 * pre-unary codes; getResult never evaluates that argument.
	 */
	public static final String[] MISC_FUNCTION_NAMES   = {
		"volume",                     // value of the first volume at the specified timepoint (1-based)
		"col" ,                       // returns current column index
		"row" ,                       // returns current row index
		"slice",                      // returns current slice index
		"time",                       // returns current timepoint
		"max",                        // max(operation1 , operation2)
		"min",                        // min(operation1 , operation2)
		"ceil",                       // ceiling integer (e.g. ceil(4.1)=5 , ceil(4.9)=5)
		"floor",                      // floor integer
		"round",                      // nearest integer
		"remainder",                  // modulo operation
		"bin",                        // 1 if condition is true, else 0
		"rand",                       // random value between two bounds
		};
	public static final char[] MISC_FUNCTION_CODES = {
		'T',
		'M',
		'N',
		'O',
		'P',
		'x',
		'y',
		'z',
		'F',
		'#',
		'R',
		':',
		'@',
		};
	/**
	 * else separates the two branches of if(condition, a else b); see the if case in getResult.
	 */
	public static final String[] SPECIAL_NAMES  = {
		"else",
		};
	public static final char[] SPECIAL_CODES = {
		'`',
		};
	/*
		these operators take only a right operand
	*/
	public static final char[] PRE_UNARY_OPERATORS = {
		'a',   // sin
		'b',   // cos
		'c',   // tan
		'd',   // asin
		'e',   // acos
		'f',   // atan
		'g',   // abs
		'h',   // sqrt
		'q',   // cbrt
		'r',   // exp
		's',   // log
		't',   // log10
		'z',   // ceiling
		'F',   // floor
		'#',   // nearest
		':',   // bin
		'~',   // not
		'T',   // value at timepoint
		'B',   // meanROI
		'C',   // maxROI
		'D',   // minROI
		'E',   // sdROI
		'G',   // sumROI
		'M',   // col
		'N',   // row
		'O',   // slice
		'P',   // time
		};
	/**
	 * These are written as prefix calls f(a,b); makeReplacements moves each code to its top-level
	 * comma so it is parsed as infix. Example: "max(2,3)" ends as "((nn0)x(nn1))".
	 */
	public static final char[] PRE_BINARY_OPERATORS = {
		'u',   // pow   exponentiation
		'x',   // max
		'y',   // min
		'@',   // rand  random number between two bounds
		'?',   // if
		'_',
		'R',   // remainder
		'H',   // meanTime
		'I',   // maxTime
		'J',   // minTime
		'K',   // sdTime
		'L',   // sumTime
		};

	/**
	 * Parses str and builds the children recursively from the operand strings, all sharing values
	 * and allVolumes. A failure in parse or in any child, such as a malformed handle or a missing
	 * operand, propagates as an exception.
	 */
	protected ImageOperationTreeNode(String str, double[] values, Volume[] allVolumes) throws Exception {
		this.values     = values;
		this.allVolumes = allVolumes;
		// Stays -1 unless parse finds a numeric handle; getResult uses it to tell constants from
		// volume leaves.
		valueIndex      = -1;
		current         = new Coordinate();
		parse(str);
		// Leaves end the recursion here.
		if( operatorCode != '\0' ) {
			// bUnary stays true only when operatorCode matches none of PRE_UNARY_OPERATORS, so
			// only two-operand codes get a left child.
			boolean bUnary = true;
			for( int i=0 ; i < PRE_UNARY_OPERATORS.length ; i++ )
				bUnary &= ( operatorCode != PRE_UNARY_OPERATORS[i] );
			if( bUnary )
				operation1 = new ImageOperationTreeNode(operandString1,values,allVolumes);
			// Every operator node gets a right child, pre-unary ones included.
			operation2 = new ImageOperationTreeNode(operandString2,values,allVolumes);
		}
	}

	// helper methods
	public static ImageOperationTreeNode makeOperationTree(String originalOperation, double[] values, Volume[] allVolumes) {
		String operation = originalOperation;
		double[] newValues = null;
		// Unbalanced parentheses are rejected before parsing; a construction failure is reported
		// on standard error and also gives null, so callers must check for null.
		if( !hasValidParentheses(operation) )
			return null;
		try {
			return new ImageOperationTreeNode(operation,values,allVolumes);
		} catch(Exception e) {
			System.err.println("Problem constructing Image Operation Tree!");
			return null;
		}
	}

	/**
	 * Clears the cached ROI statistic of this node only; child nodes keep their own flags.
	 */
	public void resetStatsValue() {
		this.statsValueSet = false;
	}

	/**
	 * Rewrites op in place into the coded form the constructor parses and returns the literals by
	 * handle number in an array of MAX_VALUES entries. Example: "value*2+other(1)" leaves op as
	 * "(((ii0)*(nn0))+(ii1))" and returns an array whose element 0 is 2. Each step assumes the
	 * earlier ones have already run.
	 */
	public static double[] makeReplacements(StringBuffer op) {
		/*
			strings are rewritten to build the tree for calculations:
				- color names are changed to their numeric indices
				- names are replaced by single-character codes
				- numbers are replaced by value handles and returned in an array
		 */
		String operation = removeSpaces(op.toString());
		// Colors
		operation = operation.replaceAll("\\(r\\)","(0)");
		operation = operation.replaceAll("\\(g\\)","(1)");
		operation = operation.replaceAll("\\(b\\)","(2)");
		operation = operation.replaceAll("\\(m\\)","(3)");
		operation = operation.replaceAll("\\(c\\)","(4)");
		operation = operation.replaceAll("\\(y\\)","(5)");
		operation = operation.replaceAll("\\(o\\)","(6)");
		operation = operation.replaceAll("\\(s\\)","(7)");
		// Only a colour name standing alone in parentheses is replaced, so meanROI(red) becomes
		// meanROI(0); getResult compares that index with each ROI colour.
		operation = operation.replaceAll("\\(red\\)","(0)");
		operation = operation.replaceAll("\\(green\\)","(1)");
		operation = operation.replaceAll("\\(blue\\)","(2)");
		operation = operation.replaceAll("\\(magenta\\)","(3)");
		operation = operation.replaceAll("\\(cyan\\)","(4)");
		operation = operation.replaceAll("\\(yellow\\)","(5)");
		operation = operation.replaceAll("\\(orange\\)","(6)");
		operation = operation.replaceAll("\\(slate\\)","(7)");
		// Volume access/specification and current voxel reference
		operation = operation.replaceAll("value"  ,"this"         ); // alias for this
		// The current volume becomes handle "(ii0)", which parse maps to allVolumes[0].
		operation = operation.replaceAll("this"   ,"(ii0)"        ); // default (slot 0)
		// other(k) becomes "(iik)" below 10 and "(ik)" otherwise, keeping volume handles three
		// characters like numeric ones.
		for( int i=MAX_VOLUMES ; i >= 1 ; i-- )
			if( operation.indexOf("other(" + i + ")") != -1 )
				operation = operation.replaceAll("other\\(" + i + "\\)" , ( i < 10 ? "(ii" : "(i" ) + i + ")" );
		// The dummy argument lets the function loop below turn, for example, "col" into "(M0)".
		operation = operation.replaceAll("col"      ,"col(0)"     ); // alias for col(0)
		operation = operation.replaceAll("row"      ,"row(1)"     ); // alias for row(1)
		operation = operation.replaceAll("slice"    ,"slice(2)"   ); // alias for slice(2)
		operation = operation.replaceAll("time"     ,"time(3)"    ); // alias for time(3)
		// Reserved values
		operation = operation.replaceAll("\\u03C0","3.141592653589793"); // pi
		operation = operation.replaceAll("pi"     ,"3.141592653589793");
		operation = operation.replaceAll("true"   ,"(1==1)"       ); // represents   Double.MAX_VALUE
		operation = operation.replaceAll("false"  ,"(1!=1)"       ); // represents   Double.MIN_VALUE ( = Math.pow(2,-1074) )
		// Functions
		for( int i=0 ; i < TRIG_FUNCTION_NAMES.length ; i++ )
			operation = operation.replaceAll(TRIG_FUNCTION_NAMES[i] + "\\(" , "(" + TRIG_FUNCTION_CODES[i] );
		for( int i=0 ; i < STATS_FUNCTION_NAMES.length ; i++ )
			operation = operation.replaceAll(STATS_FUNCTION_NAMES[i] + "\\(" , "(" + STATS_FUNCTION_CODES[i] );
		for( int i=0 ; i < ALGEBRAIC_FUNCTION_NAMES.length ; i++ )
			operation = operation.replaceAll(ALGEBRAIC_FUNCTION_NAMES[i] + "\\(" , "(" + ALGEBRAIC_FUNCTION_CODES[i] );
		for( int i=0 ; i < MISC_FUNCTION_NAMES.length ; i++ )
			operation = operation.replaceAll(MISC_FUNCTION_NAMES[i] + "\\(" , "(" + MISC_FUNCTION_CODES[i] );
		// The miscellaneous names have already been replaced, so "floor" and "rand" are codes
		// before "or" and "and" are replaced wherever they appear.
		for( int i=0 ; i < LOGIC_FUNCTION_NAMES.length ; i++ )
			if( i == 3 || i == 4 )   // not, if  (functions)
				operation = operation.replaceAll(LOGIC_FUNCTION_NAMES[i] + "\\(" , "(" + LOGIC_FUNCTION_CODES[i] );
			else                     // and, xor, or, relational operators
				operation = operation.replaceAll(LOGIC_FUNCTION_NAMES[i] , "" + LOGIC_FUNCTION_CODES[i] );
		operation = operation.replaceAll(SPECIAL_NAMES[0] , "" + SPECIAL_CODES[0] ); // else
		// Separate binary minus signs from their left operand; a minus following an operator, comma or '(' stays a sign
		for( int i=0 ; i < operation.length() ; i++ ) {
			char c = operation.charAt(i);
			if( c == '-' && i > 0 ) {
				char cPrev = operation.charAt(i-1);
				int j = i-2;
				// Spaces can only come from earlier " - " insertions, since removeSpaces ran
				// first; they are skipped to reach the real predecessor.
				while( j >= 0 && cPrev == ' ' )
					cPrev = operation.charAt(j-- );
				boolean bValid = false;
				for( int k=0 ; k < ARITHMETIC_CODES.length ; k++ )
					bValid |= ( cPrev == ARITHMETIC_CODES[k] );
				for( int k=0 ; k < TRIG_FUNCTION_CODES.length ; k++ )
					bValid |= ( cPrev == TRIG_FUNCTION_CODES[k] );
				for( int k=0 ; k < STATS_FUNCTION_CODES.length ; k++ )
					bValid |= ( cPrev == STATS_FUNCTION_CODES[k] );
				for( int k=0 ; k < ALGEBRAIC_FUNCTION_CODES.length ; k++ )
					bValid |= ( cPrev == ALGEBRAIC_FUNCTION_CODES[k] );
				for( int k=0 ; k < LOGIC_FUNCTION_CODES.length ; k++ )
					bValid |= ( cPrev == LOGIC_FUNCTION_CODES[k] );
				for( int k=0 ; k < MISC_FUNCTION_CODES.length ; k++ )
					bValid |= ( cPrev == MISC_FUNCTION_CODES[k] );
				for( int k=0 ; k < SPECIAL_CODES.length ; k++ )
					bValid |= ( cPrev == SPECIAL_CODES[k] );
				bValid |= ( cPrev == ',' );
				bValid |= ( cPrev == '(' );
				if( !bValid )
					operation = operation.substring(0,i) + " - " + operation.substring(i+1,operation.length());   // add spaces to separate
				// Steps past the minus just handled; otherwise an expanded minus would be met
				// again behind its new leading space and expanded once more.
				i++;
			}
		}
		// Add spaces to operation string in preparation for format conversion
		op.delete(0,op.length());
		op.append(operation);            // update the caller's buffer
		// Inserts a space before each character that is not a digit, '.' or 'i', and before a
		// digit, '.' or 'i' whose predecessor is none of those nor '-'. Signed numbers and
		// "ii0"-style handles thus stay whole while every other character becomes its own token.
		for( int i=1 ; i < op.length() ; i++ ) {
			char c1 = op.charAt(i);
			char c2 = op.charAt(i-1);
			if( !Character.isDigit(c1) && c1 != '.' && c1 != 'i' ) {   // if not digit
				op.insert(i,' ');
				i++;
			} else if( !( c2 == '-' || c2 == 'i' || Character.isDigit(c2) || c2 == '.' ) ) {
				op.insert(i,' ');
				i++;
			}
		}
		// Convert numeric strings to numeric handles and construct double[] of values
		String[] splits = op.toString().split(" ");
		String s = "";
		double[] newValues = new double[MAX_VALUES];
		for( int i=0 , j=0 ; i < splits.length && j < MAX_VALUES ; i++ ) {
			try {
				newValues[j] = Double.parseDouble(splits[i]);
				s = s + ( j < 10 ? "(nn" : "(n" ) + j + ") ";  // j=0 assign to nn0, ..., j=9 assign to nn9 , ... , j=63 assign to n63
				j++;
			} catch(Exception e) {
				s = s + splits[i] + " ";
			}
		}
		// Add parentheses
		op.delete(0,op.length());
		// Precedence is added only now, when every literal is a parenthesised handle and so forms
		// one group for addParentheses.
		s = addParentheses(removeSpaces(s));
		op.append(s);                    // update the caller's buffer
		// Move each prefix binary operator to the position of its separating comma
		for( int i=0 ; i < PRE_BINARY_OPERATORS.length ; i++ ) {
			for( int j=0 ; j < op.length() ; j++ ) {
				char c1 = op.charAt(j);
				char c2 = '\0';
				if( j < op.length()-1 )
					c2 = op.charAt(j+1);
				// The c2 != ',' test skips a code that already sits next to its comma, so it is
				// not moved twice.
				if( c1 == PRE_BINARY_OPERATORS[i] && c2 != ',' ) {
					boolean bSeparated = false;
					int jOrig = j;
					int nLeft = 0;
					// nLeft tracks nesting so only the comma at the call's own level is used, not
					// one inside a nested argument.
					for( int k = j+1 ; k < op.length() && !bSeparated ; k++ ) {
						char c3 = op.charAt(k);
						if( c3 == '(' )
							nLeft++;
						else if( c3 == ')' )
							nLeft--;
						else if( c3 == ',' && nLeft == 0 ) {
							// Inserting at k before deleting at jOrig keeps k valid because jOrig
							// lies to its left; the length is unchanged.
							op.insert(k,PRE_BINARY_OPERATORS[i]);
							op.deleteCharAt(jOrig);
							bSeparated = true;
						}
					}
				}
			}
		}
		// Commas are dropped only after all moves, since the moves locate operators by their
		// commas.
		s = op.toString().replaceAll("[,]","");
		op.delete(0,op.length());
		op.append(s);                        // update the caller's buffer
		return newValues;
	}

	/**
	 * Returns false as soon as a ')' has no open '(' before it, otherwise true only if every '('
	 * is closed; an empty string counts as valid. Example: ")(" fails at its first character.
	 */
	public static boolean hasValidParentheses(String str) {
		int l = 0;
		char c;
		for( int i=0 ; i < str.length() ; i++ ) {
			c = str.charAt(i);
			if( c == '(' ) {
				l++;
			} else if( c == ')' ) {
				l--;
			}
			if( l < 0 ) {
				return false;
			}
		}
		return l == 0;
	}

	/**
	 * Checks the tree with one trial evaluation at voxel 0,0,0, timepoint 0; any exception during
	 * it makes the tree invalid.
	 */
	public static boolean isValidStartNode(ImageOperationTreeNode node, boolean bNormalized) {
		boolean bValid = false;
		try {
			node.getResult(0,0,0,0,bNormalized);
			bValid = true;
		} catch(Exception e) {
			System.err.println("Operation tree is not valid!");
		}
		return bValid;
	}

	/**
	 * Same trial evaluation through the given user, without interpolation and with bNormalized
	 * false.
	 */
	public static boolean isValidStartNode(ImageOperationTreeNode node, VolumeUser user) {
		boolean bValid = false;
		try {
			node.getResult(0,0,0,0,user,false);
			bValid = true;
		} catch(Exception e) {
			System.err.println("Operation tree is not valid!");
		}
		return bValid;
	}

	/**
	 * Evaluates this node's left child; the if operator calls it on its else node so the chosen
	 * branch runs without evaluating the else node itself, which would return 0.
	 */
	public double getResultAsFirstOperand(int x, int y, int z, int t, VolumeUser user, boolean bInterp, boolean bNormalized) {
		return operation1.getResult(x,y,z,t,user,bInterp,bNormalized);
	}

	/**
	 * Right-child counterpart, used for the else branch of if.
	 */
	public double getResultAsSecondOperand(int x, int y, int z, int t, VolumeUser user, boolean bInterp, boolean bNormalized) {
		return operation2.getResult(x,y,z,t,user,bInterp,bNormalized);
	}

	/**
	 * Goes through the mapping overload with bNormalized false.
	 */
	public double getResult(int x, int y, int z, int t) {
		return getResult(x,y,z,t,false);
	}

	/**
	 * Evaluates with no user and no interpolation, then converts the internal encoding. Example:
	 * "2>1" yields Double.MAX_VALUE internally and 1 here; a division by zero yields infinity or
	 * NaN and 0 here. An arithmetic result that equals Double.MAX_VALUE or Double.MIN_VALUE is
	 * mapped the same way.
	 */
	public double getResult(int x, int y, int z, int t, boolean bNormalized) {
		double result = getResult(x,y,z,t,null,false,bNormalized);
		// Map logical results to 1/0 and invalid values to 0
		if ( result == Double.MAX_VALUE )
			return 1;
		else if ( result == Double.MIN_VALUE )
			return 0;
		else if ( ( Double.isNaN(result) ) || ( Double.isInfinite(result) ) )
			return 0;
		return result;
	}

	/**
	 * On this path logic values, NaN and infinities come back unmapped.
	 */
	public double getResult(int x, int y, int z, int t, VolumeUser user, boolean bInterp) {
		return getResult(x,y,z,t,user,bInterp,false);
	}

	/**
	 * Recursive evaluator dispatching on operatorCode; children are evaluated on every call, and
	 * only the ROI statistic codes cache a result. user is passed down and used by volume() and
	 * the time statistics, while leaves take their modes from their own volume's user.
	 */
	public double getResult(int x, int y, int z, int t, VolumeUser user, boolean bInterp, boolean bNormalized) {
		if( operatorCode == '\0' ) {
			if( valueIndex != -1 )
				return values[valueIndex];
			else {
				// With bNormalized set, a volume leaf returns the column index divided by 255
				// instead of reading a voxel, so x = 51 gives 0.2.
				if( bNormalized ) {
					return x/255.0;
				}
				VolumeUser currentUser = volume.getUser();
				// A volume with one timepoint is read at timepoint 0 for every t, so a static
				// volume can be combined with a time series; past the end of a longer series the
				// leaf returns 0.
				if( volume.getNumTimepoints() == 1 )
					t = 0;
				else if( t >= volume.getNumTimepoints() )
					return 0;
				// The index is converted to world space with the reference volume's user and this
				// volume is sampled there, so volumes on different grids line up in space; the
				// transform flag comes from this leaf's volume's user.
				if( currentUser.isWorldMode() ) {
					current.setValues(x,y,z);
					allVolumes[0].getUser().convertIndexToWorldCoordinate(current);
					if( currentUser.isWorldTransformMode() )
						return volume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, t, true, bInterp);
					else
						return volume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, t, false, bInterp);
				} else if( volume == allVolumes[0] || ( volume.getXDim() == allVolumes[0].getXDim() && volume.getYDim() == allVolumes[0].getYDim() && volume.getZDim() == allVolumes[0].getZDim() ) ) {
					if( currentUser.isIndexTransformMode() )
						return volume.getVoxelValueAtIndex(x, y, z, t, true, bInterp);
					else
						return volume.getVoxelValueAtIndex(x, y, z, t, false, bInterp);
				} else {
					// Different dimensions: the index is scaled by the reference voxel sizes and
					// sampled in millimetres; x = 10 with a reference x size of 0.5 reads at 5.0.
					if( currentUser.isIndexTransformMode() )
						return volume.getVoxelValueAtMM(x*allVolumes[0].getXSize(), y*allVolumes[0].getYSize(), z*allVolumes[0].getZSize(), t, true, bInterp);
					else
						return volume.getVoxelValueAtMM(x*allVolumes[0].getXSize(), y*allVolumes[0].getYSize(), z*allVolumes[0].getZSize(), t, false, bInterp);
				}
			}
		} else if( operatorCode == SPECIAL_CODES[0] )
			return 0;
		else if( operatorCode == ARITHMETIC_CODES[0] )
			return operation1.getResult(x, y, z, t, user, bInterp, bNormalized) * operation2.getResult(x, y, z, t, user, bInterp, bNormalized);
		else if( operatorCode == ARITHMETIC_CODES[1] )
			return operation1.getResult(x, y, z, t, user, bInterp, bNormalized) / operation2.getResult(x, y, z, t, user, bInterp, bNormalized);
		else if( operatorCode == ARITHMETIC_CODES[2] )
			return operation1.getResult(x, y, z, t, user, bInterp, bNormalized) + operation2.getResult(x, y, z, t, user, bInterp, bNormalized);
		else if( operatorCode == ARITHMETIC_CODES[3] )
			return operation1.getResult(x, y, z, t, user, bInterp, bNormalized) - operation2.getResult(x, y, z, t, user, bInterp, bNormalized);
		else if( operatorCode == TRIG_FUNCTION_CODES[0] )
			return Math.asin(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == TRIG_FUNCTION_CODES[1] )
			return Math.acos(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == TRIG_FUNCTION_CODES[2] )
			return Math.atan(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == TRIG_FUNCTION_CODES[3] )
			return Math.sin(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == TRIG_FUNCTION_CODES[4] )
			return Math.cos(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == TRIG_FUNCTION_CODES[5] )
			return Math.tan(operation2.getResult(x, y, z, t, user, bInterp, bNormalized) );
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[0] )
			return Math.abs(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[1] )
			return Math.sqrt(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[2] )	
			return Math.cbrt(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[3] ) 
			return Math.exp(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[4] ) 
			return Math.log(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[5] ) 
			return Math.log10(operation2.getResult(x, y, z, t, user, bInterp, bNormalized));
		else if( operatorCode == ALGEBRAIC_FUNCTION_CODES[6] )
			return Math.pow ( operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		else if( operatorCode == LOGIC_FUNCTION_CODES[0] ) {// and
			// Logic tests for exactly Double.MAX_VALUE, so a plain 1 is false and "1 and 1" gives
			// Double.MIN_VALUE. The && skips the second operand when the first is false.
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE && operation2.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE )
				return Double.MAX_VALUE;
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[1] ) {// xor
			// Both operands are always evaluated; true when exactly one of them is
			// Double.MAX_VALUE.
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE ^ operation2.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE )
				return Double.MAX_VALUE;
			return Double.MIN_VALUE;

		} else if( operatorCode == LOGIC_FUNCTION_CODES[2] ) {// or
			// The || skips the second operand once the first is true.
			if ( ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE || operation2.getResult(x,y,z,t,user, bInterp, bNormalized) == Double.MAX_VALUE ) )
				return Double.MAX_VALUE;
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[3] ) {// not
			// Any value other than Double.MAX_VALUE, NaN included, counts as false and is negated
			// to true.
			if ( operation2.getResult(x,y,z,t, user, bInterp, bNormalized) == Double.MAX_VALUE )
				return Double.MIN_VALUE;
			else
				return Double.MAX_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[4] ) {// if
			// operation2 is the else node built from "a else b": its left child is the then-branch
			// and its right child the else-branch, and only the chosen one is evaluated. Example:
			// if(c, a else b) becomes "((c)?((a)`(b)))".
			if ( operation1.getResult(x,y,z,t, user, bInterp, bNormalized) == Double.MAX_VALUE )
				return operation2.getResultAsFirstOperand(x, y, z, t, user, bInterp, bNormalized);
			return operation2.getResultAsSecondOperand(x, y, z, t, user, bInterp, bNormalized);
		} else if( operatorCode == LOGIC_FUNCTION_CODES[5] ) {
			// Comparisons return the logic encoding; with a NaN operand all of them are false
			// except !=.
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) >= operation2.getResult(x,y,z,t,user, bInterp, bNormalized) ) // >=
				return Double.MAX_VALUE;	
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[6] ) {
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) <= operation2.getResult(x,y,z,t,user, bInterp, bNormalized) ) // <=
				return Double.MAX_VALUE;	
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[7] ) {
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) > operation2.getResult(x,y,z,t,user, bInterp, bNormalized) ) // >
				return Double.MAX_VALUE;		
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[8] ) {
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) < operation2.getResult(x,y,z,t,user, bInterp, bNormalized) ) // <
				return Double.MAX_VALUE;		
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[9] ) {
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) == operation2.getResult(x,y,z,t, user, bInterp, bNormalized) )  // ==
				return Double.MAX_VALUE;
			return Double.MIN_VALUE;
		} else if( operatorCode == LOGIC_FUNCTION_CODES[10] ) {
			if ( operation1.getResult(x,y,z,t,user, bInterp, bNormalized) != operation2.getResult(x,y,z,t, user, bInterp, bNormalized) )  // !=
				return Double.MAX_VALUE;
			return Double.MIN_VALUE;
		} else if( operatorCode == MISC_FUNCTION_CODES[0] ) {
			// volume(n) truncates its operand to int and reads the reference volume at 1-based
			// timepoint n, so volume(3) reads index 2; an out-of-range n returns 0.
			int idx = (int) operation2.getResult(x, y, z, t, user, bInterp, bNormalized) - 1; // 1-based timepoint
			if( idx < 0 || idx >= allVolumes[0].getNumTimepoints())
				return 0;   // error, but no Exception thrown
			// Unlike leaves, this path takes its world and transform modes from the user argument.
			if( user.isWorldMode() ) {
				current.setValues(x,y,z);
				user.convertIndexToWorldCoordinate(current);
				if( user.isWorldTransformMode() )
					return allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,idx,true,bInterp);
				else
					return allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,idx,false,bInterp);
			} else {
				if( user.isIndexTransformMode() )
					return allVolumes[0].getVoxelValueAtIndex(x, y, z, idx, true, bInterp);
				else
					return allVolumes[0].getVoxelValueAtIndex(x, y, z, idx, false, bInterp);
			}
		}
		else if( operatorCode == MISC_FUNCTION_CODES[1] )
			return x;
		else if( operatorCode == MISC_FUNCTION_CODES[2] )
			return y;
		else if( operatorCode == MISC_FUNCTION_CODES[3] )
			return z;
		else if( operatorCode == MISC_FUNCTION_CODES[4] )
			return t;
		else if( operatorCode == MISC_FUNCTION_CODES[5] ) // max
			return Math.max(operation1.getResult(x,y,z,t, user, bInterp, bNormalized), operation2.getResult(x,y,z,t, user, bInterp, bNormalized));
		else if( operatorCode == MISC_FUNCTION_CODES[6] ) // min
			return Math.min(operation1.getResult(x,y,z,t, user, bInterp, bNormalized), operation2.getResult(x,y,z,t, user, bInterp, bNormalized));
		else if( operatorCode == MISC_FUNCTION_CODES[7] ) // ceil
			return  Math.ceil( operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		else if( operatorCode == MISC_FUNCTION_CODES[8] ) // floor
			return  Math.floor( operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		else if( operatorCode == MISC_FUNCTION_CODES[9] ) // round
			return  Math.round( operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		else if( operatorCode == MISC_FUNCTION_CODES[10] ) // mod ( remainder)
			return  operation1.getResult(x,y,z,t, user, bInterp, bNormalized) % operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
		else if( operatorCode == MISC_FUNCTION_CODES[11] ) // bin
			return operation2.getResult(x,y,z,t, user, bInterp, bNormalized) == Double.MAX_VALUE ? 1 : 0;
		else if( operatorCode == MISC_FUNCTION_CODES[12] ) {// random
			// Drawn anew on every evaluation from Math.random, so the result lies between the two
			// bounds whichever is larger.
			double min = operation1.getResult(x,y,z,t, user, bInterp, bNormalized);
			double difference = operation2.getResult(x,y,z,t, user, bInterp, bNormalized) - min;
			return Math.random()*difference + min;
		}
		else if( operatorCode == STATS_FUNCTION_CODES[0] ) {	// meanroi
			// The first evaluation since the last reset matches the operand, an ROI colour index
			// such as 0 for red, against each used ROI of the reference volume; the last match
			// wins and its mean at the current timepoint is cached. With no match the cache keeps
			// its previous value, 0 before any match. Until resetStatsValue the result no longer
			// varies with voxel or timepoint.
			if (statsValueSet == false) {
				double value = operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
				ROI[] rois = allVolumes[0].getAllUsedROIs();
				if (rois != null) {
					for( int i=0 ; i < rois.length ; i++ ) {
						if( ((ROIManagerROI) rois[i]).getColor() == value )
							statsValue = rois[i].getStats(t).getMean();
					}
				}
				statsValueSet = true;
			}
			return statsValue;
		} else if( operatorCode == STATS_FUNCTION_CODES[1]) {	// maxroi
			// Same lookup and caching as meanROI; the ROI codes differ only in which statistic
			// they read.
			if (statsValueSet == false) {
				double value = operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
				ROI[] rois = allVolumes[0].getAllUsedROIs();
				if (rois != null) {
					for( int i=0 ; i < rois.length ; i++ ) {
						if( ((ROIManagerROI) rois[i]).getColor() == value )
							statsValue = rois[i].getStats(t).getMax();
					}
				}
				statsValueSet = true;
			}
			return statsValue;
		} else if( operatorCode == STATS_FUNCTION_CODES[2]) {  // minROI
			if (statsValueSet == false) {
				double value = operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
				ROI[] rois = allVolumes[0].getAllUsedROIs();
				if (rois != null) {
					for( int i=0 ; i < rois.length ; i++ ) {
						if( ((ROIManagerROI) rois[i]).getColor() == value )
							statsValue = rois[i].getStats(t).getMin();
					}
				}
				statsValueSet = true;
			}
			return statsValue;
		} else if( operatorCode == STATS_FUNCTION_CODES[3]) {  // SDRoi
			if (statsValueSet == false) {
				double value = operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
				ROI[] rois = allVolumes[0].getAllUsedROIs();
				if (rois != null) {
					for( int i=0 ; i < rois.length ; i++ ) {
						if( ((ROIManagerROI) rois[i]).getColor() == value )
							statsValue = rois[i].getStats(t).getSD();
					}
				}
				statsValueSet = true;
			}
			return statsValue;
		} else if( operatorCode == STATS_FUNCTION_CODES[4]) { // sumROI
			if (statsValueSet == false) {
				double value = operation2.getResult(x,y,z,t, user, bInterp, bNormalized);
				ROI[] rois = allVolumes[0].getAllUsedROIs();
				if (rois != null) {
					for( int i=0 ; i < rois.length ; i++ ) {
						if( ((ROIManagerROI) rois[i]).getColor() == value )
							statsValue = rois[i].getStats(t).getSum();
					}
				}
				statsValueSet = true;
			}
			return statsValue;
		} else if( operatorCode == STATS_FUNCTION_CODES[5] ) { // mean
			// Both operands are truncated to int and used as 1-based start and end timepoints at
			// the current voxel; the current t is ignored.
			return doTimeStats ( 0 , user, x, y, z, bInterp, (int) operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , (int) operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		} else if( operatorCode == STATS_FUNCTION_CODES[6] ) { // max
			return doTimeStats ( 1 , user, x, y, z, bInterp, (int) operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , (int) operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		} else if( operatorCode == STATS_FUNCTION_CODES[7] ) { // min
			return doTimeStats ( 2 , user, x, y, z, bInterp, (int) operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , (int) operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		} else if( operatorCode == STATS_FUNCTION_CODES[8] ) { // standard deviation
			return doTimeStats ( 3 , user, x, y, z, bInterp, (int) operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , (int) operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		} else if( operatorCode == STATS_FUNCTION_CODES[9] ) { // sum
			return doTimeStats ( 4 , user, x, y, z, bInterp, (int) operation1.getResult(x,y,z,t, user, bInterp, bNormalized) , (int) operation2.getResult(x,y,z,t, user, bInterp, bNormalized) );
		}
		// Unknown codes give NaN, which the five-argument getResult turns into 0.
		return Double.NaN;   // unknown operator
	}

	/**
	 * Computes statistic type 0 mean, 1 max, 2 min, 3 sample standard deviation or 4 sum over the
	 * inclusive 1-based timepoint range of the reference volume at one voxel.
	 */
	private double doTimeStats ( int type , VolumeUser user, int x, int y, int z, boolean bInterp, int startTime, int endTime ) {
		int nTimes = allVolumes[0].getNumTimepoints();
		int start = startTime;
		int end = endTime;
		// A bound outside 1..nTimes or a reversed range gives 0 for every type.
		if ( start < 1 || start > nTimes || end < 1 || end > nTimes || start > end )
			return 0;
		// Converted to the 0-based timepoints the volume reads use.
		start--;
		end--;
		// first timepoint
		double value = 0;
		if( user.isWorldMode() ) {
			current.setValues(x,y,z);
			user.convertIndexToWorldCoordinate(current);
			if( user.isWorldTransformMode() )
				value = allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,start,true,bInterp);
			else
				value = allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,start,false,bInterp);
		} else {
			if( user.isIndexTransformMode() )
				value = allVolumes[0].getVoxelValueAtIndex(x, y, z, start, true, bInterp);
			else
				value = allVolumes[0].getVoxelValueAtIndex(x, y, z, start, false, bInterp);
		}
		// remaining timepoints
		double max = value;
		double min = value;
		double sum = value;
		double sumSquared = value*value;
		int validTimepoints = 1;
		// Example: values 1, 2, 3 give sum 6, sumSquared 14, min 1, max 3 and mean 2.
		for ( int t = start+1 ; t <= end ; t++ ) {
			double temp = 0;
			if( user.isWorldMode() ) {
				current.setValues(x,y,z);
				user.convertIndexToWorldCoordinate(current);
				if( user.isWorldTransformMode() )
					temp = allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,t,true,bInterp);
				else
					temp = allVolumes[0].getVoxelValueAtCoordinate(current.xDbl,current.yDbl,current.zDbl,t,false,bInterp);
			} else {
				if( user.isIndexTransformMode() )
					temp = allVolumes[0].getVoxelValueAtIndex(x, y, z, t, true, bInterp);
				else
					temp = allVolumes[0].getVoxelValueAtIndex(x, y, z, t, false, bInterp);
			}
			sum += temp;
			sumSquared += temp*temp;
			// An else-if suffices: min never exceeds max, so a value below min cannot also be
			// above max.
			if ( temp < min )
				min = temp;
			else if( temp > max )
				max = temp;
			validTimepoints++;
		}
		// Sample standard deviation as sqrt((n*sum(x^2) - sum(x)^2) / (n*(n-1))); for 1, 2, 3 that
		// is sqrt((42-36)/6) = 1. A single timepoint gives 0/0, which is NaN.
		double sd = Math.sqrt( (validTimepoints*sumSquared - sum*sum)/( validTimepoints*(validTimepoints-1) ) );
		double mean = sum/validTimepoints;
		if ( type == 0 )   // mean
			return mean;
		else if ( type == 1 )   // max
			return max;
		else if ( type == 2 )   // min
			return min;
		else if ( type == 3 )   // standard deviation
			return sd;
		else if ( type == 4 )   // sum
			return sum;
		// An unknown type gives 0.
		return 0;
	}

	/**
	 * Makes precedence explicit by wrapping each binary operator with its two operands, pass by
	 * pass from tightest to loosest: else, * and /, + and -, relational, == and !=, xor, and, or;
	 * then each pre-unary code is wrapped with its operand. Each pass works left to right, so
	 * operators of one pass associate to the left. Example: "(nn0)+(nn1)*(nn2)" becomes
	 * "((nn0)+((nn1)*(nn2)))".
	 */
	private static String addParentheses(String str) {
		StringBuffer sb = new StringBuffer(str);
		// depth counter shared by all binary operator passes
		int l = 0;
		char c;
		// Add parentheses before and after SPECIAL_CODES[0] (else)
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == SPECIAL_CODES[0] ) {
				boolean bAdded = false;
				// Walks left to the '(' that opens the left operand and inserts a new '(' before
				// it; i++ keeps i on the operator, which the insertion shifted right.
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				// Walks right to the ')' that closes the right operand and inserts ')' after it.
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with * and /
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == '*' || c == '/' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with + and -
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == '+' || c == '-' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);   
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with >= <= > <
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			// 'v', 'w', '{' and '}' are the codes for >=, <=, > and <.
			if( c == 'v' || c == 'w' || c == '{' || c == '}' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);   
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with == and !=
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			// ';' and '!' are the codes for == and !=.
			if( c == ';' || c == '!' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);   
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with ^ (xor)
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == '^' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with & (and)
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == '&' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Add parentheses before and after operands associated with | (or)
		for( int i=0 ; i < sb.length() ; i++ ) {
			c = sb.charAt(i);
			if( c == '|' ) {
				boolean bAdded = false;
				for( int j = i-1 ; j >= 0 && !bAdded ; j-- ) {
					c = sb.charAt(j);
					if( c == ')' )
						l++;
					else if( c == '(' )
						l--;
					if( l == 0 ) {
						sb.insert(j,'(');
						i++;
						bAdded = true;
					}
				}
				bAdded = false;
				for( int j = i+1 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		// Wrap each pre-unary operator together with its operand, scanning from the right
		for( int i=sb.length()-1 ; i >= 0 ; i-- ) {
			c = sb.charAt(i);
			boolean bPreUnary = false;
			for( int p=0 ; p < PRE_UNARY_OPERATORS.length ; p++ )
				bPreUnary |= ( c == PRE_UNARY_OPERATORS[p] );
			if( bPreUnary ) {
				// Scanning from the right, an insertion at i only shifts text already handled, so
				// the unscanned prefix keeps its positions; the operand's closing ')' is sought
				// from i+2, just past the code.
				sb.insert(i,'(');
				boolean bAdded = false;
				l = 0;
				for( int j = i+2 ; j < sb.length() && !bAdded ; j++ ) {
					c = sb.charAt(j);
					if( c == '(' )
						l++;
					else if( c == ')' )
						l--;
					if( l == 0 ) {
						sb.insert(j+1,')');
						bAdded = true;
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Deletes every whitespace character. A deletion shifts the next character into position i,
	 * which the for loop then steps over, so passes repeat until one deletes nothing; "a  b" takes
	 * two passes.
	 */
	private static String removeSpaces(String str) {
		boolean bSpace = true;
		StringBuffer sb = new StringBuffer(str);
		while ( bSpace == true ) {
			bSpace = false;
			for( int i=0 ; i < sb.length() ; i++ )
				if( Character.isWhitespace(sb.charAt(i)) ) {
					sb.deleteCharAt(i);
					bSpace = true;
				}
		}
		return sb.toString();
	}

	/**
	 * Strips outer parentheses while the '(' at index 0 is matched by the ')' at the last index.
	 * paraFound holds the start of the latest depth-zero group, so "((nn0)+(nn1))" loses one pair
	 * but "(nn0)+(nn1)" is kept because its last group starts at 6.
	 */
	private static String trimParentheses(String str) {
		boolean bTrimmed = true;
		while ( bTrimmed == true ) {
			bTrimmed = false;
			char c;
			int l = 0;
			int paraFound = 0;
			for( int i=0 ; i < str.length() ; i++ ) {
				c = str.charAt(i);
				if ( c == '(' ) {
					if ( l == 0 )
						paraFound = i;
					l++;
				} else if ( c == ')' ) {
					l--;
					if ( i == str.length()-1 && l == 0 && paraFound == 0 ) {
						str = str.substring(1,str.length()-1);
						bTrimmed = true;
					}
				}
			}
		}
		return str;
	}

	/**
	 * Recognises a handle leaf or splits str, scanning from the end, into right operand, operator
	 * code and left operand. Example: "((nn0)+(nn1))" is trimmed to "(nn0)+(nn1)", giving
	 * operandString2 "(nn1)", operatorCode '+' and operandString1 "(nn0)".
	 */
	private void parse(String str) {
		str = str.trim();
		str = removeSpaces(str);
		str = trimParentheses(str);
		char c;
		int i,j,l;
		boolean bEndFound;
		l = 0;
		bEndFound = false;
		int length = str.length();
		// A leaf is exactly three characters, and its number is read after the last letter: "nn7"
		// sets valueIndex 7, "n42" gives 42, and "ii1" selects allVolumes[1].
		if (length == 3) {
			c = str.charAt(0);
			if ( c == 'n') {
				valueIndex = Integer.parseInt(str.substring( str.lastIndexOf("n") + 1));
				return;
			}  else if ( c=='i' ) {
				// Without volumes the leaf keeps a null volume.
				if ( allVolumes != null && allVolumes.length > 0 )
					volume = allVolumes[Integer.parseInt(str.substring( str.lastIndexOf("i") + 1))];
				return;
			}
		}
		// Right operand
		i = length-1;
		// The first group whose '(' brings the depth back to zero, or a handle letter at depth
		// zero, is the right operand.
		while ( i >= 0 && bEndFound == false ) {
			c = str.charAt(i);
			if ( c == ')' ) {
				l++;
			} else if( c == '(' ) {
				l--;
				if ( l == 0 ) {
					operandString2 = str.substring(i,length);
					bEndFound = true;
				}
			} else if ( ( c == 'i' || c == 'n' ) && l == 0 ) {
				operandString2 = str.substring(i, i + 3);
				bEndFound = true;
			}
			i--;
		}
		// Operator
		bEndFound = false;
		// Walks left from the right operand until a character matches any code; the operatorCode
		// == '\0' guards keep the first match.
		while ( i >= 0 && bEndFound == false ) {
			c = str.charAt(i);
			for( int k=0 ; operatorCode == '\0' && k < ARITHMETIC_CODES.length ; k++ )
				if( c == ARITHMETIC_CODES[k] )
					operatorCode = c;
			for( int k=0 ; operatorCode == '\0' && k < TRIG_FUNCTION_CODES.length ; k++ )
				if( c == TRIG_FUNCTION_CODES[k] )
					operatorCode = c;
			for( int k=0 ; operatorCode == '\0' && k < STATS_FUNCTION_CODES.length ; k++ )
				if( c == STATS_FUNCTION_CODES[k] )
					operatorCode = c;
			for( int k=0 ; operatorCode == '\0' && k < ALGEBRAIC_FUNCTION_CODES.length ; k++ )
				if( c == ALGEBRAIC_FUNCTION_CODES[k] )
					operatorCode = c;
			for( int k=0 ; operatorCode == '\0' && k < LOGIC_FUNCTION_CODES.length ; k++ )
				if( c == LOGIC_FUNCTION_CODES[k] )
					operatorCode = c;
			for( int k=0 ; operatorCode == '\0' && k < MISC_FUNCTION_CODES.length ; k++ )
				if( c == MISC_FUNCTION_CODES[k] )
					operatorCode = c;
			if ( c == SPECIAL_CODES[0] ) // else
				operatorCode = c;
			if ( operatorCode != '\0' )
				bEndFound = true;
			--i;
		}
		// Left operand
		bEndFound = false;
		// j marks the end of the left operand, just left of the operator; for pre-unary codes
		// nothing remains and operandString1 stays null.
		j = i;
		while ( i >= 0 && bEndFound == false ) {
			c = str.charAt(i);
			if ( c == ')' ) {
				l++;
			} else if( c == '(' ) {
				l--;
				if ( l == 0 ) {
					operandString1 = str.substring(i,j+1 );
					bEndFound = true;
				}
			} else if ( ( c == 'i' || c == 'n' ) && l == 0 ) {
				operandString1 = str.substring(i, i + 3);
				bEndFound = true;
			}
			--i;
		}
	}

	/**
	 * Stores text only for toString; the tree never parses it.
	 */
	public void setOriginalOperation(String str) {
		operationOriginal = str;
	}

	/**
	 * Returns null until setOriginalOperation has been called.
	 */
	@Override
	public String toString() {
		return operationOriginal;
	}

	public ImageOperationTreeNode getOperation1() {
		return operation1;
	}

	public ImageOperationTreeNode getOperation2() {
		return operation2;
	}

	/**
	 * '\0' on leaves.
	 */
	public char getOperationCode() {
		return operatorCode;
	}

	
	/**
	 * Returns the reference volume allVolumes[0], not the volume of a volume-handle leaf.
	 */
	public Volume getVolume() {
		return allVolumes[0];
	}
}
