/*
 * Compiles a user-written image formula into a binary expression tree and evaluates it voxel by
 * voxel. makeReplacements first rewrites the text in place: constants go into a returned array and
 * become (nnK) tokens, and volumes become (iiK) tokens. Function and comparison names become
 * one-character codes, and brackets are added to fix precedence. makeOperationTree then hands that
 * string and the array to the private constructor, whose parse splits each level into right
 * operand, operator and left operand and recurses. getResultAtIndex walks the tree, carrying true
 * and false as Double.MAX_VALUE and Double.MIN_VALUE; ROI statistics need a map set through
 * makeROIStatsHolder or setROIStatsHolder before evaluation.
 */
package edu.garsalio.ric.volume.operations.calculation;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("NPathComplexity")
public final class ImageOperationTreeNode {
	/**
	 * Child nodes: operation1 is the left operand and stays null for codes in PRE_UNARY_OPERATORS,
	 * operation2 is the right or only operand, and both stay null on leaves.
	 */
	private ImageOperationTreeNode operation1;
	private ImageOperationTreeNode operation2;
	/**
	 * Operand texts found by parse, read once by the constructor to build the children.
	 */
	private String operandString1;
	private String operandString2;
	/**
	 * Set on a volume leaf from its iK token; volData is also created by the volume() branch when
	 * missing and replaced on every doTimeStats call, both from the first manager.
	 */
	private Volume volume;
	private VolumeData volData;
	/**
	 * Per-node flag: the next ROI statistic evaluated on this node fills roiStatsHolder once and
	 * then clears it.
	 */
	private boolean makeStatsHolder;
	/**
	 * Code found by parse; 0 marks a leaf, which is either a constant (valueIndex set) or a volume
	 * read.
	 */
	private char operatorCode;
	/**
	 * Frame count of a leaf's volume; it stays 0 when no managers were supplied.
	 */
	private int numTimepoints;
	/**
	 * Slot in values for a constant leaf, otherwise -1; it is set to -1 before parse so slot 0 is
	 * not mistaken for a constant.
	 */
	private int valueIndex;
	/**
	 * Map from ROI colour number to its statistics, one instance shared by every node of a tree.
	 */
	private Map<Integer, Analysis> roiStatsHolder;
	/**
	 * Shared by all nodes; iK tokens index into it, and the first entry also supplies ROI masks,
	 * series length and the time statistics data.
	 */
	private final VolumeManager[] allVolManagers;
	/**
	 * When true, volume leaves return the x index scaled to 0..1 instead of reading voxels.
	 */
	private final boolean lutMode;
	/**
	 * Constants array returned by makeReplacements and shared by the whole tree; nK leaves read
	 * from it by slot.
	 */
	private final double[] values;

	/**
	 * Each code array is parallel to the name list of the same group below: makeReplacements swaps
	 * name i for code i, and calculateResult tests code i with the meaning of name i, so both must
	 * keep the same order and length.
	 */
	private static final char[] ALGEBRAIC_FUNCTION_CODES = new char[] {'g', 'h', 'q', 'r', 's', 't', 'u'};
	private static final char[] ARITHMETIC_CODES = new char[] {'*', '/', '+', '-'};
	private static final char[] LOGIC_FUNCTION_CODES = new char[] {'&', '^', '|', '~', '?', 'v', 'w', '{', '}', ';', '!'};
	private static final char[] MISC_FUNCTION_CODES = new char[] {'T', 'M', 'N', 'O', 'P', 'x', 'y', 'z', 'F', '#', 'R', ':', '@'};
	/**
	 * Codes written as name(a,b); makeReplacements moves each from in front of its arguments to
	 * the top-level comma so it becomes an infix operator before the commas are dropped.
	 */
	private static final char[] PRE_BINARY_OPERATORS = new char[] {'u', 'x', 'y', '@', '?', '_', 'R', 'H', 'I', 'J', 'K', 'L'};
	/**
	 * Codes that take only a right operand; addParentheses wraps each with its operand, and the
	 * constructor builds no left child for them.
	 */
	private static final char[] PRE_UNARY_OPERATORS = new char[] {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'q', 'r', 's', 't', 'z', 'F', '#', ':', '~', 'T', 'B', 'C', 'D', 'E', 'G', 'M', 'N', 'O', 'P'};
	private static final char[] SPECIAL_CODES = new char[] {'`'};
	/**
	 * The first five take an ROI colour number, the last five a start and an end timepoint.
	 */
	private static final char[] STATS_FUNCTION_CODES = new char[] {'B', 'C', 'D', 'E', 'G', 'H', 'I', 'J', 'K', 'L'};
	private static final char[] TRIG_FUNCTION_CODES = new char[] {'d', 'e', 'f', 'a', 'b', 'c'};

	/**
	 * List order is replacement order, which matters where one name contains another: asin is
	 * replaced before sin, xor before or, and >= before >.
	 */
	public static final List<String> ALGEBRAIC_FUNCTION_NAMES = CollectionUtilities.immutable("abs", "sqrt", "cbrt", "exp", "log", "log10", "pow");
	public static final List<String> LOGIC_FUNCTION_NAMES = CollectionUtilities.immutable("and", "xor", "or", "not", "if", ">=", "<=", ">", "<", "==", "!=");
	public static final List<String> MISC_FUNCTION_NAMES = CollectionUtilities.immutable("volume", "col", "row", "slice", "time", "max", "min", "ceil", "floor", "round", "remainder", "bin", "rand");
	public static final List<String> SPECIAL_NAMES = CollectionUtilities.immutable("else");
	public static final List<String> STATS_FUNCTION_NAMES = CollectionUtilities.immutable("meanROI", "maxROI", "minROI", "sdROI", "sumROI", "meanTime", "maxTime", "minTime", "sdTime", "sumTime");
	public static final List<String> TRIG_FUNCTION_NAMES = CollectionUtilities.immutable("asin", "acos", "atan", "sin", "cos", "tan");

	/**
	 * Caps on stored constants and on other(N) volume numbers; both keep numbers to two digits, so
	 * a token such as nn5, n12, ii5 or i12 is three characters, which parse relies on.
	 */
	public static final int MAX_VALUES = 64;
	public static final int MAX_VOLUMES = 64;

	/**
	 * Counts only '(' and ')': the count must never go negative and must end at zero. For example
	 * (a))( fails at the second ')', while ((a) fails at the end with a count of 1.
	 */
	public static boolean hasValidParentheses(String string) {
		int stackCtr = 0;

		for(int ctr = 0; ctr < string.length(); ctr++) {
			char currentChar = string.charAt(ctr);

			if (currentChar == '(') {
				stackCtr++;
			}
			else if (currentChar == ')') {
				stackCtr--;
			}

			if (stackCtr < 0) {
				return false;
			}
		}

		return stackCtr == 0;
	}

	/**
	 * Tries one evaluation at voxel (0,0,0) and timepoint 0; any exception, including the one from
	 * a null startNode, is logged and gives false.
	 */
	public static boolean isValidStartNode(ImageOperationTreeNode startNode) {
		boolean valid = false;

		try {
			startNode.getResultAtIndex(0, 0, 0, 0);
			valid = true;
		}
		catch (Exception ex) {
			AppLogger.error(ex);
		}

		return valid;
	}

	/**
	 * Same as the five-argument form with colour-table mode off.
	 */
	public static ImageOperationTreeNode makeOperationTree(String string, double[] someValues, VolumeManager[] allVolumeManagers, VolumeManager manager) {
		return makeOperationTree(string, someValues, allVolumeManagers, manager, false);
	}

	/**
	 * Builds the tree from a string already rewritten by makeReplacements, sharing someValues and
	 * allVolumeManagers with every node. Unbalanced brackets return null at once; an exception
	 * while parsing is logged and also gives null.
	 */
	public static ImageOperationTreeNode makeOperationTree(String string, double[] someValues, VolumeManager[] allVolumeManagers, VolumeManager manager, boolean lutMode) {
		String operation = string;
		ImageOperationTreeNode op = null;

		if(!hasValidParentheses(operation)) {
			return null;
		}

		try {
			op = new ImageOperationTreeNode(operation, someValues, allVolumeManagers, manager, lutMode);
		}
		catch (Exception ex) {
			AppLogger.error(ex);
		}

		return op;
	}

	/**
	 * Without a manager, bare ROI statistic names get no default colour argument.
	 */
	public static double[] makeReplacements(StringBuffer stringBuf) {
		return makeReplacements(stringBuf, null);
	}

	/**
	 * Rewrites stringBuf in place into the coded, fully bracketed form the constructor expects and
	 * returns the constants it pulled out, in order of appearance, in an array of MAX_VALUES. For
	 * example 2*this+1 becomes (((nn0)*(ii0))+(nn1)) with values 2 and 1. Each step works on the
	 * output of the one before, so the order of the replacements matters.
	 */
	public static double[] makeReplacements(StringBuffer stringBuf, VolumeManager manager) {
		String string;
		String [] tokens;
		StringBuffer sbReturnString;
		String OPEN = "\\(";
		double [] doubleValues;
		boolean changed;
		char commaSearch;
		char current;
		char next;
		char previousChar;
		char currentChar;
		int deleteChar;
		int valueCtr;
		int previousCtr;
		int stackCtr;
		boolean found;

		// Whitespace goes first so the patterns below, such as sin( or ==, match however the
		// formula was spaced.
		string = removeSpaces(stringBuf.toString());

		//Replace the special letters with the color numbers
		string = string.replaceAll("\\(r\\)", "(0)");

		string = string.replaceAll("\\(g\\)", "(1)");

		string = string.replaceAll("\\(b\\)", "(2)");

		string = string.replaceAll("\\(m\\)", "(3)");

		string = string.replaceAll("\\(c\\)", "(4)");

		string = string.replaceAll("\\(y\\)", "(5)");

		string = string.replaceAll("\\(o\\)", "(6)");

		string = string.replaceAll("\\(s\\)", "(7)");

		// Full colour names map to the same numbers as the single letters, which only match when
		// the whole argument is that letter in brackets.
		string = string.replaceAll("\\(red\\)", "(0)");

		string = string.replaceAll("\\(green\\)", "(1)");

		string = string.replaceAll("\\(blue\\)", "(2)");

		string = string.replaceAll("\\(magenta\\)", "(3)");

		string = string.replaceAll("\\(cyan\\)", "(4)");

		string = string.replaceAll("\\(yellow\\)", "(5)");

		string = string.replaceAll("\\(orange\\)", "(6)");

		string = string.replaceAll("\\(slate\\)", "(7)");

		// value and this both end up as (ii0), a read from the first volume.
		string = string.replaceAll("value", "this");


		string = string.replaceAll("this", "(ii0)");
		// Coordinate names get a dummy argument so they later parse like any one-operand function;
		// calculateResult returns the coordinate without evaluating that argument.
		string = string.replaceAll("col", "col(0)");
		string = string.replaceAll("row", "row(1)");
		string = string.replaceAll("slice", "slice(2)");
		string = string.replaceAll("time", "time(3)");

		//Replace the pi symbol and name with its value
		string = string.replaceAll("\u03C0", String.valueOf(Math.PI));
		string = string.replaceAll("pi", String.valueOf(Math.PI));

		//We need a token just go into an array to be replaced later, but bracket is convenient
		string = string.replaceAll("NaN", "[");

		// With a manager, a bare ROI statistic such as meanROI gets the manager's ROI colour as
		// its argument; a name is left alone if it already appears followed by '(' anywhere in the
		// string.
		if(manager != null) {
			if(string.contains("meanROI") && !string.contains("meanROI(")) {
				string = string.replaceAll("meanROI", "meanROI(" + manager.getRoiColor() + ")");
			}

			if(string.contains("maxROI") && !string.contains("maxROI(")) {
				string = string.replaceAll("maxROI", "maxROI(" + manager.getRoiColor() + ")");
			}

			if(string.contains("minROI") && !string.contains("minROI(")) {
				string = string.replaceAll("minROI", "minROI(" + manager.getRoiColor() + ")");
			}

			if(string.contains("sdROI") && !string.contains("sdROI(")) {
				string = string.replaceAll("sdROI", "sdROI(" + manager.getRoiColor() + ")");
			}

			if(string.contains("sumROI") && !string.contains("sumROI(")) {
				string = string.replaceAll("sumROI", "sumROI(" + manager.getRoiColor() + ")");
			}
		}

		//Let true and false not become 1 and 0 in a string replace
		string = string.replaceAll("true", "(1==1)");
		// (1==1) and (1!=1) become comparisons later, so true and false evaluate to
		// Double.MAX_VALUE and Double.MIN_VALUE like any other condition.
		string = string.replaceAll("false", "(1!=1)");

		// other(N) for N from 64 down to 1 becomes (iiN) for one digit or (iN) for two; the
		// escaped closing bracket keeps other(1) from matching inside other(12).
		for(int ctr = MAX_VOLUMES; ctr >= 1; ctr--) {
			if(string.indexOf("other(" + ctr + ")") != -1) {
				string = string.replaceAll("other\\(" + ctr + "\\)", (ctr < 10 ? "(ii" : "(i") + ctr + ")");
			}
		}

		//Convert the function names into their single character codes
		for(int ctr = 0; ctr < TRIG_FUNCTION_NAMES.size(); ctr++) {
			// The OPEN pattern only takes names followed by '(' and puts the bracket before the
			// code, so sin(x) becomes (ax); asin( is already gone when sin( is tried.
			string = string.replaceAll(TRIG_FUNCTION_NAMES.get(ctr) + OPEN, "(" + TRIG_FUNCTION_CODES[ctr]);
		}

		for(int ctr = 0; ctr < STATS_FUNCTION_NAMES.size(); ctr++) {
			string = string.replaceAll(STATS_FUNCTION_NAMES.get(ctr) + OPEN, "(" + STATS_FUNCTION_CODES[ctr]);
		}

		for(int ctr = 0; ctr < ALGEBRAIC_FUNCTION_NAMES.size(); ctr++) {
			string = string.replaceAll(ALGEBRAIC_FUNCTION_NAMES.get(ctr) + OPEN, "(" + ALGEBRAIC_FUNCTION_CODES[ctr]);
		}

		for(int ctr = 0; ctr < MISC_FUNCTION_NAMES.size(); ctr++) {
			string = string.replaceAll(MISC_FUNCTION_NAMES.get(ctr) + OPEN, "(" + MISC_FUNCTION_CODES[ctr]);
		}

		for(int ctr = 0; ctr < LOGIC_FUNCTION_NAMES.size(); ctr++) {
			//The parentheses matter here
			if(ctr != 3 && ctr != 4) {
				// Infix words and comparison symbols are swapped for their code with no bracket;
				// not and if, handled by the else branch, are prefix functions and get the same
				// (code form as other functions.
				string = string.replaceAll(LOGIC_FUNCTION_NAMES.get(ctr), String.valueOf(LOGIC_FUNCTION_CODES[ctr]));
			}
			else {
				string = string.replaceAll(LOGIC_FUNCTION_NAMES.get(ctr) + OPEN, "(" + LOGIC_FUNCTION_CODES[ctr]);
			}
		}

		for(int ctr = 0; ctr < SPECIAL_NAMES.size(); ctr++) {
			// else becomes the backquote code, which addParentheses groups first and the if branch
			// reads as its two alternatives.
			string = string.replaceAll(SPECIAL_NAMES.get(ctr), String.valueOf(SPECIAL_CODES[ctr]));
		}

		//Search the string for a minus that is at the beginning of a numerical value.
		for (int ctr = 0; ctr < string.length(); ctr++) {
			found = false;

			// A minus counts as a sign when the character before it is any operator code, a comma
			// or '('; otherwise it is subtraction and gets spaces around it. So 3-2 becomes 3 - 2,
			// while 3*-2 and max(1,-2) keep -2 whole.
			if (string.charAt(ctr) == '-' && ctr > 0) {
				previousChar = string.charAt(ctr - 1);
				previousCtr = ctr - 2;

				while (previousCtr >= 0 && previousChar == ' ') {
					previousChar = string.charAt(previousCtr);
					previousCtr--;
				}

				for (char anArray : ARITHMETIC_CODES) {
					found |= previousChar == anArray;
				}

				for (char aTRIG_FUNCTION_CODE : TRIG_FUNCTION_CODES) {
					found |= previousChar == aTRIG_FUNCTION_CODE;
				}

				for (char aSTATS_FUNCTION_CODE : STATS_FUNCTION_CODES) {
					found |= previousChar == aSTATS_FUNCTION_CODE;
				}

				for (char anArray : ALGEBRAIC_FUNCTION_CODES) {
					found |= previousChar == anArray;
				}

				for (char anArray : LOGIC_FUNCTION_CODES) {
					found |= previousChar == anArray;
				}

				for (char anArray : MISC_FUNCTION_CODES) {
					found |= previousChar == anArray;
				}

				for(char anArray : SPECIAL_CODES) {
					found |= previousChar == anArray;
				}

				found |= previousChar == ',';
				found |= previousChar == '(';

				if(!found) {
					//Only care if it's one of these (digit followed by minus)
					string = string.substring(0, ctr) + " - " + string.substring(ctr + 1, string.length());
				}

				//Skip the next character so we don't trigger another search off the just added spaces
				ctr++;
			}
		}

		// The buffer now holds the intermediate text, which the next loop splits into tokens by
		// inserting spaces.
		stringBuf.delete(0, stringBuf.length());
		stringBuf.append(string);

		for(int ctr = 1; ctr < stringBuf.length(); ctr++) {
			// A space goes before every character that is not a digit, '.' or 'i', and before a
			// digit, '.' or 'i' that starts a new run; a run continues after '-', 'i', a digit or
			// '.'. So (ii0)*-2 becomes ( ii0 ) * -2, keeping -2 and ii0 whole.
			currentChar = stringBuf.charAt(ctr);
			previousChar = stringBuf.charAt(ctr -1);

			//Not a number, period, or numberized token
			if(!Character.isDigit(currentChar) && currentChar != '.' && currentChar != 'i') {
				//This isn't a start of a number, so we separate the characters
				stringBuf.insert(ctr, " ");

				//Skip the just inserted space
				ctr++;
			}
			else {
				//However, if a minus sign follows these other characters, then ignore it because it's negative
				if(previousChar == '-' || previousChar == 'i' || Character.isDigit(previousChar) || previousChar == '.') {
					continue;
				}

				//Otherwise, we're in the middle of a number chunk
				stringBuf.insert(ctr, " ");

				//Skip the just inserted space
				ctr++;
			}
		}

		string = stringBuf.toString();
		// Doubled spaces, such as around a subtraction, give empty tokens; they fail to parse and
		// add only a space, which removeSpaces drops later.
		tokens = string.split(" ");
		sbReturnString = new StringBuffer();
		doubleValues = new double[MAX_VALUES];
		valueCtr = 0;

		// Each token that parses as a double, or the NaN placeholder, goes into the next free slot
		// and is replaced by (nnK) or (nK) with K the slot; other tokens pass through. Once
		// MAX_VALUES constants are stored the loop stops, and the remaining tokens are not copied.
		for(int ctr = 0; ctr < tokens.length; ctr++) {
			//Stop once the value array is full
			if(valueCtr >= MAX_VALUES) {
				break;
			}

			//If it is a number, store it and put a value token in its place
			try {
				// The bracket placeholder stands for NaN, which is stored directly because it is
				// not sent to parseDouble.
				if(tokens[ctr].equals("[")) {
					doubleValues[valueCtr] = Double.NaN;
				}
				else {
					doubleValues[valueCtr] = Double.parseDouble(tokens[ctr]);
				}

				//The token number is the index into the value array
				sbReturnString.append(valueCtr < 10 ? "(nn" : "(n");
				sbReturnString.append(valueCtr);
				sbReturnString.append(") ");
				valueCtr++;
			}
			catch (NumberFormatException ex) {
				//Add it to the string builder
				sbReturnString.append(tokens[ctr]);
				sbReturnString.append(' ');
			}
		}

		//Remove the spaces and add the parentheses to make the expression easier to parse

		stringBuf.delete(0, stringBuf.length());
		// Spaces are removed before bracketing because addParentheses looks at neighbouring
		// characters directly.
		stringBuf.append(addParentheses(removeSpaces(sbReturnString.toString())));

		//Put the pre-binary operators in the right positions
		for (char element : PRE_BINARY_OPERATORS) {
			// For each two-argument code in turn, the code is moved to the first comma at its own
			// bracket level, so (u(nn0),(nn1)) becomes ((nn0)u,(nn1)) and, once commas go,
			// ((nn0)u(nn1)).
			for (int ctr = 0; ctr < stringBuf.length(); ctr++) {
				current = stringBuf.charAt(ctr);
				next = 0;

				if(ctr < stringBuf.length() - 1) {
					next = stringBuf.charAt(ctr + 1);
				}

				// A code already followed by a comma has just been moved, so it is skipped instead
				// of being moved again later in the same scan.
				if (current != element || next == ',') {
					continue;
				}

				changed = false;
				deleteChar = ctr;
				stackCtr = 0;

				for (int ctrComma = ctr + 1; !changed && ctrComma < stringBuf.length(); ctrComma++) {
					commaSearch = stringBuf.charAt(ctrComma);

					if (commaSearch == '(') {
						stackCtr++;
					}
					else if (commaSearch == ')') {
						stackCtr--;
					}
					else if (commaSearch == ',' && stackCtr == 0) {
						// The insert lands after the original code, so deleting at the lower index
						// leaves the code directly before the comma.
						stringBuf.insert(ctrComma, element);
						stringBuf.deleteCharAt(deleteChar);
						changed = true;
					}
				}
			}
		}

		//Remove the commas
		string = stringBuf.toString();
		// With every two-argument code now between its operands, the commas carry no meaning and
		// are dropped.
		string = string.replaceAll("[,]", "");
		stringBuf.delete(0, stringBuf.length());
		stringBuf.append(string);

		// Slots beyond the constants found stay 0.0.
		return doubleValues;
	}

	/**
	 * Adds brackets so parse, which splits each level at its rightmost top-level operator, sees
	 * the intended grouping. Passes run from tightest to loosest: else, then * and /, + and -, the
	 * four ordering comparisons, == and !=, xor, and, or; each occurrence gets '(' before its left
	 * operand and ')' after its right one. Prefix codes are wrapped last. For example
	 * (nn0)+(nn1)*(nn2) becomes ((nn0)+((nn1)*(nn2))).
	 */
	private static String addParentheses(String string) {
		StringBuffer stringBuffer = new StringBuffer(string);
		int stackCtr = 0;
		boolean added;
		char currentChar;

		//"`" is the else token, we pad it and the operands around it with parentheses
		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// Walks left until the bracket count returns to zero to find where the left operand
			// starts; ctr is bumped because the inserted '(' shifts the operator one place right.
			if(currentChar == '`') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				// Then walks right until the count is back to zero and closes the right operand
				// after that character.
				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		//Asterisk and slash are grouped first so they bind tightest
		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// Multiplication and division are grouped before + and -, so they end up inside the
			// sums.
			if(currentChar == '*' || currentChar == '/') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		// Addition and subtraction, grouped after * and / so their operands are whole products.
		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			if(currentChar == '+' || currentChar == '-') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// The >=, <=, > and < codes, grouped after arithmetic so their operands are whole
			// sums.
			if(currentChar == 'v' || currentChar == 'w' || currentChar == '{' || currentChar == '}') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// The == and != codes, looser than the ordering comparisons.
			if(currentChar == ';' || currentChar == '!') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// xor, grouped before and and or, so it binds tighter than both.
			if(currentChar == '^') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// and, grouped before or.
			if(currentChar == '&') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		for(int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			// or, the loosest infix operator.
			if(currentChar == '|') {
				added = false;

				for(int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == ')') {
						stackCtr++;
					}
					else if(currentChar == '(') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for(int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		// Runs right to left so inner functions are wrapped first, and each insertion, at or after
		// ctr, leaves the unvisited text to the left in place. The ')' goes after the operand
		// starting at ctr + 2, so (a(nn0)) becomes ((a(nn0))); stackCtr is reset because the
		// earlier passes share it.
		for(int ctr = stringBuffer.length() - 1; ctr >= 0; ctr--) {
			currentChar = stringBuffer.charAt(ctr);
			boolean isUnary = false;

			for(char element : PRE_UNARY_OPERATORS) {
				isUnary |= (currentChar == element);
			}

			if(isUnary) {
				stringBuffer.insert(ctr, '(');
				stackCtr = 0;
				added = false;

				for(int ctrIn = ctr + 2; ctrIn < stringBuffer.length() && !added; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if(currentChar == '(') {
						stackCtr++;
					}
					else if(currentChar == ')') {
						stackCtr--;
					}

					if(stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		return stringBuffer.toString();
	}

	/**
	 * Deleting without stepping back skips the character after each removal, so two whitespace
	 * characters in a row need another pass; the outer loop repeats until a pass removes nothing.
	 */
	private static String removeSpaces(String string) {
		StringBuffer stringBuffer = new StringBuffer(string);
		char currentChar;
		boolean found;

		do {
			found = false;

			for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
				currentChar = stringBuffer.charAt(ctr);

				if (Character.isWhitespace(currentChar)) {
					stringBuffer.deleteCharAt(ctr);
					found = true;
				}
			}
		} while (found);

		return stringBuffer.toString();
	}

	/**
	 * Strips bracket pairs that enclose the whole string, repeating for nested pairs, so ((a))
	 * becomes a. lastFreshOpen holds where the latest top-level group began; the pair is removed
	 * only when the last character closes a group opened at index 0, so (a)+(b) is left as is.
	 */
	private static String trimParentheses(String stringVal) {
		String string = stringVal;
		boolean trimmed;
		int stackCtr;
		char currentChar;
		int lastFreshOpen;

		do {
			trimmed = false;
			stackCtr = 0;
			lastFreshOpen = 0;

			for(int ctr = 0; ctr < string.length(); ctr++) {
				currentChar = string.charAt(ctr);

				if(currentChar == '(') {
					if(stackCtr == 0) {
						lastFreshOpen = ctr;
					}

					stackCtr++;
				}
				else if(currentChar == ')') {
					stackCtr--;

					if(ctr == string.length() - 1 && stackCtr == 0 && lastFreshOpen == 0) {
						string = string.substring(1, string.length() - 1);
						trimmed = true;
					}
				}
			}
		} while(trimmed);

		return string;
	}

	/**
	 * Parses one level of the formula and builds the children recursively, all sharing the same
	 * values array and managers; a leaf, where parse leaves operatorCode at 0, ends the recursion.
	 */
	@SuppressWarnings({"ConstantConditions", "LocalVariableNamingConvention", "PMD.ExcessiveMethodLength"})
	private ImageOperationTreeNode(String original, double[] someValues, VolumeManager[] allVolManagers, VolumeManager manager, boolean lutMode) {
		boolean isBinary;

		values = someValues;
		this.allVolManagers = allVolManagers;
		this.lutMode = lutMode;
		valueIndex = -1;
		parse(original);

		if (operatorCode == 0) {
			return;
		}

		isBinary = true;

		// parse finds no left operand for codes in PRE_UNARY_OPERATORS, so no left child is built
		// for them.
		for(char element : PRE_UNARY_OPERATORS) {
			isBinary &= (operatorCode != element);
		}

		//If its a unary operator, don't process the first operand.
		if(isBinary) {
			operation1 = new ImageOperationTreeNode(operandString1, someValues, allVolManagers, manager, lutMode);
		}

		operation2 = new ImageOperationTreeNode(operandString2, someValues, allVolManagers, manager, lutMode);
	}

	public ImageOperationTreeNode getOperation1() {
		return operation1;
	}

	public ImageOperationTreeNode getOperation2() {
		return operation2;
	}

	public char getOperationCode() {
		return operatorCode;
	}

	/**
	 * Evaluates the whole tree at one voxel and timepoint; every node receives the same
	 * coordinates.
	 */
	public double getResultAtIndex(int ctrX, int ctrY, int ctrZ, int ctrL) {
		return calculateResult(ctrX, ctrY, ctrZ, ctrL);
	}

	/**
	 * Converts the logic encoding for colour-table use: true (Double.MAX_VALUE) gives 1, false
	 * (Double.MIN_VALUE) gives 0, and any infinity, including the result of a code with no branch,
	 * gives 0; other numbers pass through.
	 */
	@SuppressWarnings("FloatingPointEquality")
	public double getLookupTableResultAtIndex(int ctrX, int ctrY, int ctrZ, int ctrL) {
		double temp;

		temp = calculateResult(ctrX, ctrY, ctrZ, ctrL);

		if(MathUtilities.essentiallyEqual(temp, Double.MAX_VALUE)) {
			return 1;
		}
		else if(MathUtilities.essentiallyEqual(temp, Double.MIN_VALUE)) {
			return 0;
		}
		else if(Double.isInfinite(temp)) {
			return 0;
		}

		return temp;
	}

	/**
	 * Reads the base volume of the first manager, whichever volumes the formula uses.
	 */
	public Volume getVolume() {
		return (Volume) allVolManagers[0].getBaseVolume();
	}

	/**
	 * Computes a statistic of one voxel over an inclusive range of 1-based timepoints of the first
	 * manager's data: 0 mean, 1 max, 2 min, 3 sample standard deviation, 4 sum, and 0 for any
	 * other code. A range outside 1..series length, or one with start after end, returns 0.
	 */
	@SuppressWarnings({"FloatingPointEquality", "PMD.NPathComplexity", "PMD.AvoidDeeplyNestedIfStmts", "ParameterReassignedToDummy"})
	private double doTimeStats(int statCode, int ctrX, int ctrY, int ctrZ, int startVal, int endVal) {
		double currentVal;
		double max;
		double min;
		double sum;
		double sumSquared;
		int ctr;
		int count;
		int numTimepoints;
		int start;
		int end;

		// A fresh reader on the first manager replaces the node's volData on every call.
		volData = new VolumeData(allVolManagers[0]);
		numTimepoints = allVolManagers[0].getBaseVolume().getSeriesLength();

		start = startVal;
		end = endVal;

		if(start < 1 || start > numTimepoints || end < 1 || end > numTimepoints || start > end) {
			return 0;
		}

		// Converts to the 0-based frame indexes used by getValue.
		start--;
		end--;

		// The first frame seeds max, min, sum and sum of squares, so the loop starts at start + 1.
		currentVal = volData.getValue(ctrX, ctrY, ctrZ, start);

		max = currentVal;
		min = currentVal;
		sum = currentVal;
		sumSquared = (currentVal * currentVal);
		count = 1;

		//Calculate the total, minimum, maximum, total squared
		for(ctr = start + 1; ctr <= end; ctr++) {
			currentVal = volData.getValue(ctrX, ctrY, ctrZ, ctr);
			sum += currentVal;
			sumSquared += (currentVal * currentVal);

			if(currentVal < min) {
				min = currentVal;
			}
			else if(currentVal > max) {
				max = currentVal;
			}

			count++;
		}

		//Calculate the standard deviation using a running stat
		if(statCode == 0) {
			return sum / count;
		}
		else if(statCode == 1) {
			return max;
		}
		else if(statCode == 2) {
			return min;
		}
		else if(statCode == 3) {
			// Uses n*sum(x^2) - sum(x)^2 over n(n-1): frames 2, 4, 6 give (3*56 - 144)/6 = 4, so
			// the result is 2. A single frame divides 0.0 by 0 and gives NaN.
			return Math.sqrt(((count * sumSquared - sum * sum) / (count * (count - 1))));
		}
		else if(statCode == 4) {
			return sum;
		}

		return 0;
	}

	/**
	 * Evaluates this node by recursing into the children and applying operatorCode. Comparisons
	 * and logic return Double.MAX_VALUE for true and Double.MIN_VALUE for false, and the logic
	 * operators treat only an exact Double.MAX_VALUE as true, so any other number, including 1,
	 * counts as false. A code with no branch returns positive infinity.
	 */
	@SuppressWarnings({"FloatingPointEquality", "PMD.NPathComplexity", "PMD.AvoidDeeplyNestedIfStmts", "ParameterReassignedToDummy"})
	private double calculateResult(int ctrX, int ctrY, int ctrZ, int ctrLVal) {
		double color;
		double op1;
		double diff;
		double start;
		double end;
		int timepoint;
		Analysis analysis;
		List<ROI> allUsedROIs;
		int ctrL;

		ctrL = ctrLVal;

		if (operatorCode == 0) {
			// Constant leaf.
			if(valueIndex != -1) {
				return values[valueIndex];
			}

			// In colour-table mode x = 128 gives about 0.502.
			if(lutMode) {
				//Map from 0 to 255 to 0.0 to 1.0
				return ctrX / 255.0;
			}

			// A one-frame volume answers every timepoint with frame 0, while a series returns 0
			// past its last frame; with no managers numTimepoints stays 0, so any timepoint of 0
			// or more returns 0.
			if(numTimepoints == 1) {
				ctrL = 0;
			}
			else if(ctrL >= numTimepoints) {
				return 0;
			}

			return volData.getValue(ctrX, ctrY, ctrZ, ctrL);
		}

		// The else node only carries the two branches for if; evaluating it on its own gives 0.
		if (operatorCode == SPECIAL_CODES[0]) {
			return 0;
		}

		if (operatorCode == ARITHMETIC_CODES[0]) {
			return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) * operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
		}

		if (operatorCode == ARITHMETIC_CODES[1]) {
			return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) / operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
		}

		if (operatorCode == ARITHMETIC_CODES[2]) {
			return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) + operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
		}

		if (operatorCode == ARITHMETIC_CODES[3]) {
			return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) - operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
		}

		if (operatorCode == TRIG_FUNCTION_CODES[0]) {
			return Math.asin(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == TRIG_FUNCTION_CODES[1]) {
			return Math.acos(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == TRIG_FUNCTION_CODES[2]) {
			return Math.atan(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == TRIG_FUNCTION_CODES[3]) {
			return Math.sin(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == TRIG_FUNCTION_CODES[4]) {
			return Math.cos(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == TRIG_FUNCTION_CODES[5]) {
			return Math.tan(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[0]) {
			return Math.abs(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[1]) {
			return Math.sqrt(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[2]) {
			return Math.cbrt(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[3]) {
			return Math.exp(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[4]) {
			return Math.log(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[5]) {
			return Math.log10(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == ALGEBRAIC_FUNCTION_CODES[6]) {
			return MathUtilities.pow(operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL), operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		// and skips its right side when the left is not true, since && short-circuits; or likewise
		// skips it when the left is true.
		if (operatorCode == LOGIC_FUNCTION_CODES[0]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE
					&& operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		// xor is true when exactly one side is Double.MAX_VALUE.
		if (operatorCode == LOGIC_FUNCTION_CODES[1]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE
					^ operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[2]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE
					|| operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		// not returns true for anything that is not exactly Double.MAX_VALUE.
		if (operatorCode == LOGIC_FUNCTION_CODES[3]) {
			if (operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE) {
				return Double.MIN_VALUE;
			}

			return Double.MAX_VALUE;
		}

		// if expects its right child to be an else node: a true condition returns that node's left
		// branch, anything else its right branch, so the form is if(c, a else b).
		if (operatorCode == LOGIC_FUNCTION_CODES[4]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE) {
				return operation2.getResultAsFirstOperand(ctrX, ctrY, ctrZ, ctrL);
			}

			return operation2.getResultAsSecondOperand(ctrX, ctrY, ctrZ, ctrL);
		}

		// Ordering comparisons use plain double comparison, so any comparison involving NaN is
		// false.
		if (operatorCode == LOGIC_FUNCTION_CODES[5]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) >= operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[6]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) <= operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[7]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) > operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[8]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) < operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[9]) {
			// Doubles are compared exactly, so 0.1+0.2 == 0.3 is false.
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) == operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == LOGIC_FUNCTION_CODES[10]) {
			if (operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) != operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL)) {
				return Double.MAX_VALUE;
			}

			return Double.MIN_VALUE;
		}

		if (operatorCode == MISC_FUNCTION_CODES[0]) {
			// volume(n) reads frame n, counting from 1, of the first manager's data at this voxel;
			// n is truncated, so volume(2.7) reads the second frame, and out-of-range frames give
			// 0.
			timepoint = (int) operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) - 1;

			//Return 0 for invalid timepoints so as to not cause running errors
			if(timepoint < 0 || timepoint >= allVolManagers[0].getBaseVolume().getSeriesLength()) {
				return 0;
			}

			// This node is not a leaf, so it builds its own reader from the first manager on first
			// use.
			if(volData == null) {
				volData = new VolumeData(allVolManagers[0]);
			}

			return volData.getValue(ctrX, ctrY, ctrZ, timepoint);
		}

		// col, row, slice and time return the coordinates themselves; their dummy argument is
		// never evaluated.
		if (operatorCode == MISC_FUNCTION_CODES[1]) {
			return ctrX;
		}

		if (operatorCode == MISC_FUNCTION_CODES[2]) {
			return ctrY;
		}

		if (operatorCode == MISC_FUNCTION_CODES[3]) {
			return ctrZ;
		}

		if (operatorCode == MISC_FUNCTION_CODES[4]) {
			return ctrL;
		}

		// max and min arrive as infix codes after makeReplacements moved them between their two
		// arguments.
		if (operatorCode == MISC_FUNCTION_CODES[5]) {
			return Math.max(operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL), operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == MISC_FUNCTION_CODES[6]) {
			return Math.min(operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL), operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == MISC_FUNCTION_CODES[7]) {
			return Math.ceil(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		if (operatorCode == MISC_FUNCTION_CODES[8]) {
			return Math.floor(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		// Math.round returns a long, widened back to double.
		if (operatorCode == MISC_FUNCTION_CODES[9]) {
			return Math.round(operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL));
		}

		// Java's remainder keeps the dividend's sign, so remainder(-7, 3) is -1.
		if (operatorCode == MISC_FUNCTION_CODES[10]) {
			return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL) % operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
		}

		// bin turns a condition into 1 or 0.
		if (operatorCode == MISC_FUNCTION_CODES[11]) {
			return operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) == Double.MAX_VALUE ? 1 : 0;
		}

		// Draws a new Math.random value at each evaluation, so rand(2, 5) gives a number in [2,
		// 5).
		if (operatorCode == MISC_FUNCTION_CODES[12]) {
			op1 = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			diff = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL) - op1;

			return (Math.random() * diff) + op1;
		}

		// ROI statistics take a colour number as their argument; the map is keyed by it truncated
		// to int.
		if (operatorCode == STATS_FUNCTION_CODES[0]) {
			color = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			analysis = null;

			//Fill up the ROIStatsHolder if we need to when we encounter the first meanROI operation
			if(makeStatsHolder) {
				// Only the first evaluation with the flag set fills the map: each used mask of the
				// first manager whose colour equals the argument stores its statistics at that
				// evaluation's timepoint, and later voxels and timepoints reuse them.
				makeStatsHolder = false;
				allUsedROIs = allVolManagers[0].getRoiData().getUsedMasks();

				for(ROI allUsedROI : allUsedROIs) {
					if(((Mask) allUsedROI).getColor() == color) {
						roiStatsHolder.put((int) color, allUsedROI.getStats(ctrL));
					}
				}
			}

			// roiStatsHolder must already be set by makeROIStatsHolder or setROIStatsHolder, since
			// a null map throws here; a colour with no stored entry gives 0.
			analysis = roiStatsHolder.get((int) color);

			if(analysis != null) {
				return analysis.getMean();
			}

			return 0;
		}

		// Same scheme as meanROI, returning the maximum.
		if (operatorCode == STATS_FUNCTION_CODES[1]) {
			color = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			analysis = null;

			//Fill up the ROIStatsHolder if we need to when we encounter the first maxROI operation
			if(makeStatsHolder) {
				makeStatsHolder = false;
				allUsedROIs = allVolManagers[0].getRoiData().getUsedMasks();

				for(ROI allUsedROI : allUsedROIs) {
					if(((Mask) allUsedROI).getColor() == color) {
						roiStatsHolder.put((int) color, allUsedROI.getStats(ctrL));
					}
				}
			}

			analysis = roiStatsHolder.get((int) color);

			if(analysis != null) {
				return analysis.getMaxValue();
			}

			return 0;
		}

		// Same scheme, returning the minimum.
		if (operatorCode == STATS_FUNCTION_CODES[2]) {
			color = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			analysis = null;

			//Fill up the ROIStatsHolder if we need to when we encounter the first minROI operation
			if(makeStatsHolder) {
				makeStatsHolder = false;
				allUsedROIs = allVolManagers[0].getRoiData().getUsedMasks();

				for(ROI allUsedROI : allUsedROIs) {
					if(((Mask) allUsedROI).getColor() == color) {
						roiStatsHolder.put((int) color, allUsedROI.getStats(ctrL));
					}
				}
			}

			analysis = roiStatsHolder.get((int) color);

			if(analysis != null) {
				return analysis.getMinValue();
			}

			return 0;
		}

		// Same scheme, returning the standard deviation.
		if (operatorCode == STATS_FUNCTION_CODES[3]) {
			color = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			analysis = null;

			//Fill up the ROIStatsHolder if we need to when we encounter the first sdROI operation
			if(makeStatsHolder) {
				makeStatsHolder = false;
				allUsedROIs = allVolManagers[0].getRoiData().getUsedMasks();

				for(ROI allUsedROI : allUsedROIs) {
					if(((Mask) allUsedROI).getColor() == color) {
						roiStatsHolder.put((int) color, allUsedROI.getStats(ctrL));
					}
				}
			}

			analysis = roiStatsHolder.get((int) color);

			if(analysis != null) {
				return analysis.getStandardDev();
			}

			return 0;
		}

		// Same scheme, returning the sum.
		if (operatorCode == STATS_FUNCTION_CODES[4]) {
			color = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			analysis = null;

			//Fill up the ROIStatsHolder if we need to when we encounter the first sumROI operation
			if(makeStatsHolder) {
				makeStatsHolder = false;
				allUsedROIs = allVolManagers[0].getRoiData().getUsedMasks();

				for(ROI allUsedROI : allUsedROIs) {
					if(((Mask) allUsedROI).getColor() == color) {
						roiStatsHolder.put((int) color, allUsedROI.getStats(ctrL));
					}
				}
			}

			analysis = roiStatsHolder.get((int) color);

			if(analysis != null) {
				return analysis.getSum();
			}

			return 0;
		}

		// Time statistics take start and end timepoints from the children, truncated to int, and
		// pass the statistic number to doTimeStats.
		if (operatorCode == STATS_FUNCTION_CODES[5]) {
			start = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			end = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			return doTimeStats(0, ctrX, ctrY, ctrZ, (int) start, (int) end);
		}

		if (operatorCode == STATS_FUNCTION_CODES[6]) {
			start = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			end = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			return doTimeStats(1, ctrX, ctrY, ctrZ, (int) start, (int) end);
		}

		if (operatorCode == STATS_FUNCTION_CODES[7]) {
			start = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			end = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			return doTimeStats(2, ctrX, ctrY, ctrZ, (int) start, (int) end);
		}

		if (operatorCode == STATS_FUNCTION_CODES[8]) {
			start = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			end = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			return doTimeStats(3, ctrX, ctrY, ctrZ, (int) start, (int) end);
		}

		if (operatorCode == STATS_FUNCTION_CODES[9]) {
			start = operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			end = operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
			return doTimeStats(4, ctrX, ctrY, ctrZ, (int) start, (int) end);
		}

		// Any code without a branch above ends here.
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Left branch of an else node, used by if when its condition is true.
	 */
	private double getResultAsFirstOperand(int ctrX, int ctrY, int ctrZ, int ctrL) {
		return operation1.calculateResult(ctrX, ctrY, ctrZ, ctrL);
	}

	/**
	 * Right branch of an else node, used by if when its condition is not true.
	 */
	private double getResultAsSecondOperand(int ctrX, int ctrY, int ctrZ, int ctrL) {
		return operation2.calculateResult(ctrX, ctrY, ctrZ, ctrL);
	}

	/**
	 * Splits one level into leaf data or operator and operand strings. After stripping whitespace
	 * and enclosing brackets, a three-character nK or iK token makes a leaf. Otherwise it scans
	 * right to left for the last top-level operand, then the nearest operator code, then the
	 * operand before it. So (nn0)+((nn1)*(nn2)) gives left (nn0), '+' and right ((nn1)*(nn2)).
	 */
	@SuppressWarnings({"LocalVariableNamingConvention", "PMD.EmptyIfStmt"})
	private void parse(String originalVal) {
		String original = originalVal;
		int stackCtr;
		int length;
		char currentChar;
		boolean found;
		int ctrOp;
		int ctr;
		int firstOperandEndMark;

		original = original.trim();
		original = removeSpaces(original);
		original = trimParentheses(original);
		length = original.length();

		if(length == 3) {
			currentChar = original.charAt(0);

			if(currentChar == 'n') {
				// nn5 and n12 both yield the digits after the last 'n', so 5 and 12.
				valueIndex = Integer.parseInt(original.substring(original.lastIndexOf('n') + 1));
				return;
			}

			// iK loads volume K and a reader built from the first manager and that volume; with no
			// managers the leaf keeps no volume.
			if(currentChar == 'i') {
				if(CollectionUtilities.isNotEmpty(allVolManagers)) {
					volume = (Volume) allVolManagers[Integer.parseInt(original.substring(original.lastIndexOf('i') + 1))].getBaseVolume();
					numTimepoints = volume.getNumTimepoints();
					volData = new VolumeData(allVolManagers[0], volume);
				}
				return;
			}
		}

		stackCtr = 0;
		found = false;

		//Find the last operand two
		for(ctr = length - 1; ctr >= 0 && !found; ctr--) {
			// A ')' raises the count, and the '(' that brings it back to zero starts operand two,
			// which runs to the end; a bare n or i at top level gives the three characters
			// starting there instead.
			currentChar = original.charAt(ctr);

			if(currentChar == ')') {
				stackCtr++;
			}
			else if(currentChar == '(') {
				stackCtr--;

				if(stackCtr == 0) {
					operandString2 = original.substring(ctr, length);
					found = true;
				}
			}
			else if((currentChar == 'i' || currentChar == 'n') && stackCtr == 0) {
				operandString2 = original.substring(ctr, ctr + 3);
				found = true;
			}
		}

		found = false;

		//Find the last operator
		for(; ctr >= 0 && !found; ctr--) {
			// Each scan leaves ctr one left of what it found, so this one starts just before
			// operand two and stops at the first character that is any operator code.
			currentChar = original.charAt(ctr);

			for(ctrOp = 0; operatorCode == 0 && ctrOp < ARITHMETIC_CODES.length; ctrOp++) {
				if(currentChar == ARITHMETIC_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			for(ctrOp = 0; operatorCode == 0 && ctrOp < TRIG_FUNCTION_CODES.length; ctrOp++) {
				if(currentChar == TRIG_FUNCTION_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			for(ctrOp = 0; operatorCode == 0 && ctrOp < STATS_FUNCTION_CODES.length; ctrOp++) {
				if(currentChar == STATS_FUNCTION_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			for(ctrOp = 0; operatorCode == 0 && ctrOp < ALGEBRAIC_FUNCTION_CODES.length; ctrOp++) {
				if(currentChar == ALGEBRAIC_FUNCTION_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			for(ctrOp = 0; operatorCode == 0 && ctrOp < LOGIC_FUNCTION_CODES.length; ctrOp++) {
				if(currentChar == LOGIC_FUNCTION_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			for(ctrOp = 0; operatorCode == 0 && ctrOp < MISC_FUNCTION_CODES.length; ctrOp++) {
				if(currentChar == MISC_FUNCTION_CODES[ctrOp]) {
					operatorCode = currentChar;
				}
			}

			if(currentChar == SPECIAL_CODES[0]) {
				operatorCode = currentChar;
			}

			if(operatorCode != 0) {
				found = true;
			}
		}

		found = false;
		// ctr now sits just left of the operator, on the last character of operand one.
		firstOperandEndMark = ctr;

		//Find the last operand one
		for(; ctr >= 0 && !found; ctr--) {
			// stackCtr is back to 0 after the first scan, so the same bracket matching finds
			// operand one; for a prefix code nothing is left here and operandString1 stays unset.
			currentChar = original.charAt(ctr);

			if(currentChar == ')') {
				stackCtr++;
			}
			else if(currentChar == '(') {
				stackCtr--;

				if(stackCtr == 0) {
					operandString1 = original.substring(ctr, firstOperandEndMark + 1);
					found = true;
				}
			}
			else if((currentChar == 'i' || currentChar == 'n') && stackCtr == 0) {
				operandString1 = original.substring(ctr, ctr + 3);
				found = true;
			}
		}
	}

	/**
	 * Points this node and every descendant at the same map.
	 */
	public void setROIStatsHolder(Map<Integer, Analysis> map) {
		roiStatsHolder = map;

		if(operation1 != null) {
			operation1.setROIStatsHolder(roiStatsHolder);
		}

		if(operation2 != null) {
			operation2.setROIStatsHolder(roiStatsHolder);
		}
	}

	/**
	 * Sets the fill flag on every node, so each ROI statistic node fills the map on its next
	 * evaluation.
	 */
	public void setMakeROIStatsHolder() {
		makeStatsHolder = true;

		if(operation1 != null) {
			operation1.setMakeROIStatsHolder();
		}

		if(operation2 != null) {
			operation2.setMakeROIStatsHolder();
		}
	}

	/**
	 * Null until a map is set on this node.
	 */
	public Map<Integer, Analysis> getROIStatsHolder() {
		return roiStatsHolder;
	}

	/**
	 * Call before evaluating a formula with ROI statistics: it flags every node, shares one new
	 * empty map through the tree and returns it, so statistics are measured afresh on the next
	 * pass.
	 */
	public Map<Integer, Analysis> makeROIStatsHolder() {
		setMakeROIStatsHolder();
		setROIStatsHolder(new HashMap<>());

		if(operation1 != null) {
			operation1.setROIStatsHolder(roiStatsHolder);
		}

		if(operation2 != null) {
			operation2.setROIStatsHolder(roiStatsHolder);
		}

		return roiStatsHolder;
	}
}
