/*
 * Parses a boolean expression over ROI colors into a binary tree and evaluates it against a
 * voxel's mask byte. The leaves are the letters r, g, b, m, c, y, o and s, holding indices 0 to 7;
 * &, ^ and | take two operands and ~ takes one. Each constructor call normalizes its string by
 * stripping spaces, adding parentheses by precedence and dropping redundant outer pairs. It then
 * splits the string at the operator just left of its rightmost operand and recurses on the operand
 * substrings. getResult walks the finished tree, looking each leaf up in ROIManager.storedMask.
 */
package edu.garsalio.ric.roi;

public class ROIOperationTreeNode {
    private String operandString1;
    private String operandString2;
    private String operatorType;
    private String operationOriginal;
    /**
     * Both subtrees stay null on a leaf, and a ~ node fills only operation2.
     */
    private ROIOperationTreeNode operation1;
    private ROIOperationTreeNode operation2;
    // if value = -1, then this is not a terminal
    // ROI node. Otherwise, this node is a terminal
    // ROI node, with value corresponding to ROI mask value
    private int value = -1;

    public ROIOperationTreeNode(String original) {
        parse(original);

        // Each child parses its substring again from scratch, so normalization repeats at every
        // level.
        if (operatorType != null) {
            if (!operatorType.equals("~"))
                operation1 = new ROIOperationTreeNode(operandString1);

            operation2 = new ROIOperationTreeNode(operandString2);
        }
    }

    // Validates the string before constructing the tree
    public static ROIOperationTreeNode makeOperationTree(String string) {
        String operation = string;
        ROIOperationTreeNode op = null;

        // Only the character check runs here; operator count and parentheses have their own static
        // checks. An exception while parsing, such as a null operand string reaching trim, yields
        // null instead of a tree.
        if (isValidString(operation) == false)
            return null;

        try {
            op = new ROIOperationTreeNode(operation);
        } catch (Exception ex) {
            System.err.println("Problem constructing ROI Operation Tree!");
            return null;
        }
        return op;
    }

    public static String makeReplacements(String string) {
        // Order matters: xor is replaced before or, otherwise its "or" would become "|" and leave
        // "x|". The patterns match anywhere in the string, not only whole words.
        string = string.replaceAll("and", "&");
        string = string.replaceAll("xor", "^");
        string = string.replaceAll("or", "|");
        string = string.replaceAll("not", "~");

        return string;
	}

	/**
	 * Performs a check on the formatting of the string passed in
	 * @param String string - the string to check
	 * @return boolean - True if the string format is correct, false otherwise
	 */
	public static boolean isValidString(String string) {
		char currentChar;

		// An empty string passes. Word forms such as "and" or "not" contain letters outside this
		// set, so they fail unless makeReplacements ran first.
		for (int ctr = 0; ctr < string.length(); ctr++) {
			currentChar = string.charAt(ctr);

			if (currentChar != 'r' && currentChar != 'g'
					&& currentChar != 'b' && currentChar != 'm'
					&& currentChar != 'y' && currentChar != 'c'
					&& currentChar != 'o' && currentChar != 's'
					&& currentChar != '&' && currentChar != '|'
					&& currentChar != '^' &&
					currentChar != '~' && currentChar != '('
					&& currentChar != ')' && currentChar != ' ')
				return false;
		}

		return true;
	}

	/**
	 * Performs a check on the number of operators in a string.
	 * @param String string - the string to check
	 * @return int - the number of operands minus (number of binary operators + 1); 0 if the count is valid
	 */
	public static int hasValidNumOperators(String string) {
		int operatorCount = 0;
		int operandCount = 0;
		char currentChar;

		// ~ is unary and is not counted. Example: "r&g|~b" has three operands and two binary
		// operators, giving 3 - (2 + 1) = 0, while "r&" gives -1.
		for (int ctr = 0; ctr < string.length(); ctr++) {
			currentChar = string.charAt(ctr);

			if (currentChar == '&' || currentChar == '|' || currentChar == '^')
				operatorCount++;
			else if (currentChar == 'r' || currentChar == 'g'
					|| currentChar == 'b' || currentChar == 'm'
					|| currentChar == 'y' || currentChar == 'c'
					|| currentChar == 'o' || currentChar == 's')
				operandCount++;
		}

		return (operandCount - (operatorCount + 1));
	}

	/**
	 * Checks if string has valid Parentheses
	 * 
	 * @param string
	 */
	public static boolean hasValidParentheses(String string) {
		int stackCtr = 0;
		char currentChar;

		for (int ctr = 0; ctr < string.length(); ctr++) {
			currentChar = string.charAt(ctr);

			if (currentChar == '(')
				stackCtr++;
			else if (currentChar == ')')
				stackCtr--;

			// Returning as soon as the depth goes negative rejects ")r(", whose totals balance.
			if (stackCtr < 0)
				return false;
		}

		if (stackCtr == 0)
			return true;
		else
			return false;
	}

	public boolean getResult(byte data) {
		// && and || short-circuit, so the right subtree is skipped when the left already decides
		// the result.
		if (operatorType == null)
			return (ROIManager.storedMask[value] & data) != 0;
		else if (operatorType.equals("&"))
			return operation1.getResult(data) && operation2.getResult(data);
		else if (operatorType.equals("|"))
			return operation1.getResult(data) || operation2.getResult(data);
		else if (operatorType.equals("^"))
			return operation1.getResult(data) ^ operation2.getResult(data);
		else
			return !operation2.getResult(data);
	}

	public static boolean isValidStartNode(ROIOperationTreeNode startNode) {
		boolean valid = false;
		try {
			// The cast gives all eight bits set. Validity means only that evaluation did not
			// throw; a node whose string named no letter and no operator keeps value -1, and
			// storedMask[-1] throws.
			startNode.getResult((byte) 0xffffffff);
			valid = true;
		} catch (Exception ex) {
			System.err.println("Operation tree is not valid!");
		}

		return valid;
	}

	// Objective: add parentheses to the string so that the string
	// can be parsed more easily.
	private static String addParentheses(String string) {
		StringBuffer stringBuffer = new StringBuffer(string);
		char currentChar;
		int stackCtr = 0;
		boolean added = false;

		// Check NOT operator first
		for (int ctr = stringBuffer.length() - 1; ctr >= 0; ctr--) {
			currentChar = stringBuffer.charAt(ctr);

			if (currentChar == '~') {
				stringBuffer.insert(ctr, '(');
				stackCtr = 0;
				added = false;

				for (int ctrIn = ctr + 2; ctrIn < stringBuffer.length()
						&& added == false; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == '(')
						stackCtr++;
					else if (currentChar == ')')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		// Check AND operator
		for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			if (currentChar == '&') {
				added = false;

				for (int ctrIn = ctr - 1; ctrIn >= 0 && added == false; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == ')')
						stackCtr++;
					else if (currentChar == '(')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						// the inserted char shifts the operator one position right
						ctr++;
						added = true;
					}
				}

				added = false;

				for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length()
						&& added == false; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == '(')
						stackCtr++;
					else if (currentChar == ')')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		// Check XOR operator
		for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			if (currentChar == '^') {
				added = false;

				for (int ctrIn = ctr - 1; ctrIn >= 0 && added == false; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == ')')
						stackCtr++;
					else if (currentChar == '(')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length()
						&& added == false; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == '(')
						stackCtr++;
					else if (currentChar == ')')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		// Check OR operator
		for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
			currentChar = stringBuffer.charAt(ctr);

			if (currentChar == '|') {
				added = false;

				for (int ctrIn = ctr - 1; ctrIn >= 0 && added == false; ctrIn--) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == ')')
						stackCtr++;
					else if (currentChar == '(')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn, '(');
						ctr++;
						added = true;
					}
				}

				added = false;

				for (int ctrIn = ctr + 1; ctrIn < stringBuffer.length()
						&& added == false; ctrIn++) {
					currentChar = stringBuffer.charAt(ctrIn);

					if (currentChar == '(')
						stackCtr++;
					else if (currentChar == ')')
						stackCtr--;

					if (stackCtr == 0) {
						stringBuffer.insert(ctrIn + 1, ')');
						added = true;
					}
				}
			}
		}

		return stringBuffer.toString();
	}

	private static String removeSpaces(String string) {
		StringBuffer stringBuffer = new StringBuffer(string);
		char currentChar;
		boolean found;

		// deleteCharAt shifts the next character into the current index, which ctr++ then skips,
		// so a run of spaces can need another pass.
		do {
			found = false;

			for (int ctr = 0; ctr < stringBuffer.length(); ctr++) {
				currentChar = stringBuffer.charAt(ctr);

				if (Character.isWhitespace(currentChar)) {
					stringBuffer.deleteCharAt(ctr);
					found = true;
				}
			}
		} while (found == true);

		return stringBuffer.toString();
	}

	// Objective: trim the parentheses of the string, if there are unnecessary
	// ones
	private static String trimParentheses(String string) {
		int stackCtr;
		char currentChar;
		int lastFreshOpen;
		boolean trimmed;

		// Strips one outer pair per pass, and only when the group opened at index 0 closes on the
		// last character. Example: "((r&g))" becomes "r&g", but "(r)&(g)" stays because its last
		// top-level group opens at 4.
		do {
			trimmed = false;
			stackCtr = 0;
			lastFreshOpen = 0;

			for (int ctr = 0; ctr < string.length(); ctr++) {
				currentChar = string.charAt(ctr);

				if (currentChar == '(') {
					if (stackCtr == 0)
						lastFreshOpen = ctr;

					stackCtr++;
				}

				else if (currentChar == ')') {
					stackCtr--;

					if (ctr == string.length() - 1 && stackCtr == 0
							&& lastFreshOpen == 0) {
						string = string.substring(1, string.length() - 1);
						trimmed = true;
					}
				}
			}
		} while (trimmed == true);

		return string;
	}

	private void parse(String original) {
		original = original.trim();
		original = removeSpaces(original);
		original = addParentheses(original);
		original = trimParentheses(original);

		char currentChar;
		int length = original.length();
		int stackCtr = 0;
		boolean found = false;
		int ctr;
		int firstOperandEndMark;

		// Base case
		if (length == 1) {
			// Any other single character leaves value at -1 and no operator. Here c is 4 and y is
			// 5.
			currentChar = original.charAt(0);

			if (currentChar == 'r')
				value = 0;
			else if (currentChar == 'g')
				value = 1;
			else if (currentChar == 'b')
				value = 2;
			else if (currentChar == 'm')
				value = 3;
			else if (currentChar == 'c')
				value = 4;
			else if (currentChar == 'y')
				value = 5;
			else if (currentChar == 'o')
				value = 6;
			else if (currentChar == 's')
				value = 7;

			return;
		}

		// Identify operand2
		for (ctr = length - 1; ctr >= 0 && found == false; ctr--) {
			// operand2 is a letter at depth 0 or the whole group from its '(' to the end. The loop
			// still decrements ctr after found is set, so ctr ends just left of operand2.
			currentChar = original.charAt(ctr);

			if (currentChar == ')')
				stackCtr++;
			else if (currentChar == '(') {
				stackCtr--;
				if (stackCtr == 0) {
					operandString2 = original.substring(ctr, length);
					found = true;
				}
			} else if ((currentChar == 'r' || currentChar == 'g'
					|| currentChar == 'b' || currentChar == 'm'
					|| currentChar == 'c' || currentChar == 'y'
					|| currentChar == 'o' || currentChar == 's')
					&& stackCtr == 0) {
				operandString2 = currentChar + "";
				found = true;
			}
		}

		// Identify operator
		found = false;
		// The first &, |, ^ or ~ left of operand2 is taken; other characters in between are
		// skipped.
		for (; ctr >= 0 && found == false; ctr--) {
			currentChar = original.charAt(ctr);

			if (currentChar == '&') {
				operatorType = "&";
				found = true;
			} else if (currentChar == '|') {
				operatorType = "|";
				found = true;
			} else if (currentChar == '^') {
				operatorType = "^";
				found = true;
			} else if (currentChar == '~') {
				operatorType = "~";
				found = true;
			}
		}

		// Identify operand1
		found = false;
		// stackCtr is reused and is 0 here. Example: "r&g|b" normalizes to "(r&g)|b", giving
		// operand2 "b", operator "|" and operand1 "(r&g)". For "~r" the scan runs off the left end
		// and operand1 stays null.
		firstOperandEndMark = ctr;
		for (; ctr >= 0 && found == false; ctr--) {
			currentChar = original.charAt(ctr);

			if (currentChar == ')')
				stackCtr++;
			else if (currentChar == '(') {
				stackCtr--;
				if (stackCtr == 0) {
					operandString1 = original
							.substring(ctr, firstOperandEndMark + 1);
					found = true;
				}
			} else if ((currentChar == 'r' || currentChar == 'g'
					|| currentChar == 'b' || currentChar == 'm'
					|| currentChar == 'c' || currentChar == 'y'
					|| currentChar == 'o' || currentChar == 's')
					&& stackCtr == 0) {
				operandString1 = currentChar + "";
				found = true;
			}
		}
	}

	public void setOriginalOperation(String string) {
		operationOriginal = string;
	}

	public String getOriginalOperation() {
		return operationOriginal;
	}
}
