/*
 * Parses a bitwise expression over numbered operands into a binary tree and evaluates it against a
 * 64-bit word. Text such as "[A] and not [B]" becomes "(1)&~(2)" through makeReplacements and is
 * screened by the static checks. makeOperationTree then builds nodes recursively: each constructor
 * strips spaces, adds grouping parentheses by precedence (~, then &, then ^, then |), removes one
 * enclosing pair, and splits at the top-level operator into child strings. getResult walks the
 * tree, and each leaf tests its MASKS entry against the data.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;

import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ROIOperationTreeNode {
  /**
   * Left child, null for leaves and for "~" nodes, which use only operation2.
   */
  private ROIOperationTreeNode operation1;
  private ROIOperationTreeNode operation2;
  private String operandString1;
  private String operandString2;
  private String operationOriginal;
  /**
   * Null marks a leaf; otherwise the character at the split point, which getResult reads as &, |,
   * ^, or otherwise as ~.
   */
  private String operatorType;

  /**
   * Leaf operand number, used as an index into MASKS.
   */
  private int value = -1;

  private static final long[] MASKS = AbstractROIBuffer.getMasks();

  /**
   * Counts & | ^ and digit runs, returning operands minus (operators + 1), so 0 means the counts
   * fit; "~" is unary and is not counted. Examples: "1&2|3" gives 0, "1&" gives -1.
   */
  public static int hasValidNumOperators(final String string) {
    int operatorCount = 0;
    int operandCount = 0;

    for (int ctr = 0; ctr < string.length(); ctr++) {
      final char currentChar = string.charAt(ctr);

      if (currentChar == '&' || currentChar == '|' || currentChar == '^') {
        operatorCount++;
      }
    }

    final Pattern p = Pattern.compile("[0-9]+");
    final Matcher m = p.matcher(string);

    while (m.find()) {
      operandCount++;
    }

    return (operandCount - (operatorCount + 1));
  }

  /**
   * Fails as soon as a ")" has no open partner, so "())(" fails at the third character; at the
   * end, depth must be zero.
   */
  public static boolean hasValidParentheses(final String string) {
    int stackCtr = 0;

    for (int ctr = 0; ctr < string.length(); ctr++) {
      final char currentChar = string.charAt(ctr);

      if (currentChar == '(') {
        stackCtr++;
      } else if (currentChar == ')') {
        stackCtr--;
      }

      if (stackCtr < 0) {
        return false;
      }
    }

    return (stackCtr == 0);
  }

  /**
   * -1L sets every bit; the result is ignored, and only whether evaluation throws decides
   * validity.
   */
  public static boolean isValidStartNode(final ROIOperationTreeNode startNode) {
    boolean valid = false;

    try {
      final boolean result = startNode.getResult(-1L);

      if (AppLogger.isDebugEnabled()) {
        AppLogger.debug("Start node result = " + result);
      }

      valid = true;
    } catch (final Exception ex) {
      AppLogger.error(ex);
    }

    return valid;
  }

  /**
   * An empty string passes; tabs and letters fail because only the plain space is allowed.
   */
  public static boolean isValidString(final String string) {
    for (int ctr = 0; ctr < string.length(); ctr++) {
      final char currentChar = string.charAt(ctr);

      if (!StringUtils.isNumeric(String.valueOf(currentChar))
          && currentChar != '&'
          && currentChar != '|'
          && currentChar != '^'
          && currentChar != '~'
          && currentChar != '('
          && currentChar != ')'
          && currentChar != ' ') {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns null on disallowed characters or when any node construction throws; it does not itself
   * call hasValidParentheses or hasValidNumOperators.
   */
  public static ROIOperationTreeNode makeOperationTree(final String string) {
    final String operation = string;
    ROIOperationTreeNode op = null;

    if (!isValidString(operation)) {
      return null;
    }

    try {
      op = new ROIOperationTreeNode(operation);
    } catch (final Exception ex) {
      AppLogger.error(ex);
      return null;
    }

    return op;
  }

  /**
   * Labels are replaced before the operator words so that label text is not rewritten, and "xor"
   * is replaced before "or" so it does not become "x|".
   */
  public static String makeReplacements(final String input, final ROIManager roiManager) {
    String string = input;
    int squareBracketOpenIndex = string.indexOf('[');
    int squareBracketCloseIndex = string.indexOf(']', squareBracketOpenIndex);

    while (squareBracketOpenIndex != -1 && squareBracketCloseIndex != -1) {
      final String label = string.substring(squareBracketOpenIndex, squareBracketCloseIndex + 1);
      final String strippedLabel = label.substring(1, label.length() - 1);
      final int index = roiManager.getIndexForLabel(strippedLabel);

      // Replaces every copy of this label; each pass removes at least one "[", so the loop ends.
      string = string.replace(label, "(" + index + ")");

      squareBracketOpenIndex = string.indexOf('[');
      squareBracketCloseIndex = string.indexOf(']', squareBracketOpenIndex);
    }

    string = string.replaceAll("and", "&");
    string = string.replaceAll("xor", "^");
    string = string.replaceAll("or", "|");
    string = string.replaceAll("not", "~");

    return string;
  }

  /**
   * Example "(1)|(2)&(3)": the & pass gives "(1)|((2)&(3))", then the | pass gives
   * "((1)|((2)&(3)))".
   */
  private static String addParentheses(final String string) {
    final StringBuffer stringBuffer = new StringBuffer(string);
    int stackCtr = 0;

    for (int ctr = stringBuffer.length() - 1; ctr >= 0; ctr--) {
      char currentChar = stringBuffer.charAt(ctr);

      // Going right to left wraps inner negations first: "~~(1)" becomes "~(~(1))", then
      // "(~(~(1)))".
      if (currentChar == '~') {
        stringBuffer.insert(ctr, '(');

        stackCtr = 0;
        boolean added = false;

        // Starts at ctr + 2 because "(" now sits at ctr and "~" at ctr + 1.
        for (int ctrIn = ctr + 2; ctrIn < stringBuffer.length() && !added; ctrIn++) {
          currentChar = stringBuffer.charAt(ctrIn);

          if (currentChar == '(') {
            stackCtr++;
          } else if (currentChar == ')') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn + 1, ')');
            added = true;
          }
        }
      }
    }

    for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
      final char currentChar = stringBuffer.charAt(ctr);

      if (currentChar == '&') {
        boolean added = false;

        // Walking backward, ")" counts as opening; "(" is inserted where depth returns to zero.
        for (int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == ')') {
            stackCtr++;
          } else if (currentCharIn == '(') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn, '(');
            // The insertion moved "&" one place right.
            ctr++;
            added = true;
          }
        }

        added = false;

        for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == '(') {
            stackCtr++;
          } else if (currentCharIn == ')') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn + 1, ')');
            added = true;
          }
        }
      }
    }

    // Runs after all "&" are grouped, so & binds tighter than ^.
    for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
      final char currentChar = stringBuffer.charAt(ctr);

      if (currentChar == '^') {
        boolean added = false;

        for (int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == ')') {
            stackCtr++;
          } else if (currentCharIn == '(') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn, '(');
            ctr++;
            added = true;
          }
        }

        added = false;

        for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == '(') {
            stackCtr++;
          } else if (currentCharIn == ')') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn + 1, ')');
            added = true;
          }
        }
      }
    }

    for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
      final char currentChar = stringBuffer.charAt(ctr);

      if (currentChar == '|') {
        boolean added = false;

        for (int ctrIn = ctr - 1; ctrIn >= 0 && !added; ctrIn--) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == ')') {
            stackCtr++;
          } else if (currentCharIn == '(') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn, '(');
            ctr++;
            added = true;
          }
        }

        added = false;

        for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length() && !added; ctrIn++) {
          final char currentCharIn = stringBuffer.charAt(ctrIn);

          if (currentCharIn == '(') {
            stackCtr++;
          } else if (currentCharIn == ')') {
            stackCtr--;
          }

          if (stackCtr == 0) {
            stringBuffer.insert(ctrIn + 1, ')');
            added = true;
          }
        }
      }
    }

    return stringBuffer.toString();
  }

  /**
   * deleteCharAt shifts the next character into ctr, which the loop then skips, so adjacent spaces
   * need another pass.
   */
  private static String removeSpaces(final String string) {
    final StringBuffer stringBuffer = new StringBuffer(string);
    boolean found;

    do {
      found = false;

      for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
        final char currentChar = stringBuffer.charAt(ctr);

        if (Character.isWhitespace(currentChar)) {
          stringBuffer.deleteCharAt(ctr);
          found = true;
        }
      }
    } while (found);

    return stringBuffer.toString();
  }

  /**
   * Strips a pair only when the "(" at 0 closes at the last character: "((1&2))" becomes "1&2",
   * but "(1)&(2)" stays because its last top-level group opens at 4.
   */
  private static String trimParentheses(final String input) {
    String string = input;
    boolean trimmed;

    do {
      trimmed = false;
      int stackCtr = 0;
      int lastFreshOpen = 0;

      for (int ctr = 0; ctr < string.length(); ctr++) {
        final char currentChar = string.charAt(ctr);

        if (currentChar == '(') {
          if (stackCtr == 0) {
            lastFreshOpen = ctr;
          }
          stackCtr++;
        } else if (currentChar == ')') {
          stackCtr--;

          if (ctr == string.length() - 1 && stackCtr == 0 && lastFreshOpen == 0) {
            // ctr is now past the shortened string, so the do-while rescans it.
            string = string.substring(1, string.length() - 1);
            trimmed = true;
          }
        }
      }
    } while (trimmed);

    return string;
  }

  private ROIOperationTreeNode(final String original) {
    parse(original);

    if (operatorType != null) {
      // For "~", operandString1 is empty, so no left child is built.
      if (!operatorType.equals("~")) {
        operation1 = new ROIOperationTreeNode(operandString1);
      }

      operation2 = new ROIOperationTreeNode(operandString2);
    }
  }

  public String getOriginalOperation() {
    return operationOriginal;
  }

  /**
   * & and | on booleans evaluate both children, so every leaf is reached. A leaf value of -1 or
   * past the end of MASKS throws ArrayIndexOutOfBoundsException.
   */
  public boolean getResult(final long data) {
    // A leaf is true when data shares any bit with MASKS[value].
    if (operatorType == null) {
      return (MASKS[value] & data) != 0L;
    }

    if (operatorType.equals("&")) {
      return operation1.getResult(data) & operation2.getResult(data);
    }

    if (operatorType.equals("|")) {
      return operation1.getResult(data) | operation2.getResult(data);
    }

    if (operatorType.equals("^")) {
      /*
       * This returns "true" if both inputs are different.
       */
      return operation1.getResult(data) ^ operation2.getResult(data);
    }

    /*
     * At this point, our operator can only be "~" (not).
     */
    return !operation2.getResult(data);
  }

  public void setOriginalOperation(final String string) {
    operationOriginal = string;
  }

  /**
   * Returns -1 when the next token is not an int, such as a digit run too large for int.
   */
  private int getNextValue(final String string, final int index) {
    final Scanner scanner = new Scanner(string.substring(index));

    try {
      if (!scanner.hasNextInt()) {
        return -1;
      }

      return scanner.nextInt();
    } finally {
      scanner.close();
    }
  }

  private void parse(final String originalString) {
    String original = originalString;
    original = original.trim();
    original = removeSpaces(original);
    original = addParentheses(original);
    original = trimParentheses(original);

    /*
     * Is this just a number? If so, return...
     */
    if (StringUtils.isNumeric(original)) {
      value = getNextValue(original, 0);
      return;
    }

    // For "(1)&(2)" the first top-level group closes at 2, giving operatorIndex 3; a leading "~"
    // sets 0.
    final int length = original.length();
    int stackCtr = 0;
    int operatorIndex = -1;

    for (int ctr = 0; ctr < length; ctr++) {
      final char currentChar = original.charAt(ctr);

      if (currentChar == '(') {
        stackCtr++;
      } else if (currentChar == ')') {
        if (--stackCtr == 0) {
          operatorIndex = ctr + 1;
          break;
        }
      } else if (stackCtr == 0) {
        operatorIndex = 0;
        break;
      }
    }

    // If no split is found, operatorIndex stays -1 and substring throws
    // StringIndexOutOfBoundsException, which propagates out of the constructor.
    operandString1 = original.substring(0, operatorIndex);
    operatorType = original.substring(operatorIndex, operatorIndex + 1);
    operandString2 = original.substring(operatorIndex + 1);
  }

}
