package edu.garsalio.ric.roi;

/**
 * Node of a parsed color expression. A leaf holds a color index from 0 to 7; an inner node holds
 * an operator and its operand subtrees.
 */
public class ROIOperationTreeNode
{
private String operandString1;
private String operandString2;
private String operatorType;
private String operationOriginal;
private ROIOperationTreeNode operation1;
private ROIOperationTreeNode operation2;
/**
 * Stays -1 unless this node parses as a single color letter.
 */
private int value = -1;

public ROIOperationTreeNode(String operationString)
{
	parse(operationString);
	if (operatorType != null)
	{
		// "~" is unary and uses only the right operand, so operation1 stays null.
		if (!operatorType.equals("~")) operation1 = new ROIOperationTreeNode(operandString1);
		operation2 = new ROIOperationTreeNode(operandString2);
	}
}

public static ROIOperationTreeNode makeOperationTree(String s)
{
	String r = s;
	String tempString = null;
	
	//PERFORM SYNTAX CHECK	
	if (!isValidString(r)) return null;
	
	try
	{
		//PASS IN THE STRING TO BUILD
		return new ROIOperationTreeNode(r);
	}
	catch (Exception e)
	{
		System.err.println("Problem constructing ROI Operation Tree!");
	}
	return null;
}

public static String makeReplacements(String s)
{
	String r = s;
	// "xor" must be replaced before "or", since "xor" contains "or". For example, "r xor g"
	// becomes "r ^ g", not "r x| g".
	r = r.replaceAll("and","&");
	r = r.replaceAll("xor","^");
	r = r.replaceAll("or","|");
	r = r.replaceAll("not","~");
	return r;
}

public static boolean isValidString(String s)
{	//CHECK FOR VALID CHARACTERS
	// Only the eight color initials, spaces, parentheses and the four operator symbols pass. Words
	// must go through makeReplacements first. An empty string passes.
	for (int x = 0; x < s.length(); x++)
	{
		char y = s.charAt(x);
		switch (y)
		{
		case ' ':
		case 'r':
		case 'g':
		case 'b':
		case 'm':
		case 'c':
		case 'y':
		case 'o':
		case 's':
		case '(':
		case ')':
		case '&':
		case '|':
		case '^':
		case '~': break;
		default: return false;
		}
	}
	return true;
}

public static int hasValidNumOperators(String s)
{	//CHECK FOR VALID NUMBER OF BINARY OPERATORS
	int andCount = 0;
	int validChar = 0;
	for (int x = 0; x < s.length(); x++)
	{
		char z = s.charAt(x);
		switch (z)
		{
		case 'r':
		case 'g':
		case 'b':
		case 'm':
		case 'c':
		case 'y':
		case 'o':
		case 's':
		validChar++;
		break;
		
		case '&':
		case '|':
		case '^':	andCount++;
					break;
		}
	}
	// Returns 0 when there is exactly one fewer binary operator than operands. For example,
	// "r&g|b" has 3 operands and 2 operators, giving 0. A positive value means too few operators,
	// a negative value too many. "~" is not counted.
	return (validChar - (andCount + 1));
}

public static boolean hasValidParentheses(String s)
{	//CHECK FOR VALID NUMBER OF PARENTHESES
	int parentheses = 0;
	for (int x = 0; x < s.length(); x++)
	{
		if (s.charAt(x) == '(') parentheses++;
		else if (s.charAt(x) == ')') parentheses--;
		if (parentheses < 0) return false;
	}
	return (parentheses == 0);
}

public boolean getResult(byte storedMask)
{
	// A leaf is true when the stored mask entry for its color shares at least one bit with the
	// given mask.
	if (operatorType == null) {return (ROIManager.storedMask[value]&storedMask) != 0;}
	else if (operatorType.equals("&")) {return operation1.getResult(storedMask) && operation2.getResult(storedMask);}
	else if (operatorType.equals("|")) {return operation1.getResult(storedMask) || operation2.getResult(storedMask);}
	else if (operatorType.equals("^")) {return (operation1.getResult(storedMask) ^ operation2.getResult(storedMask));}
	else /*NOT*/ {return !operation2.getResult(storedMask);}
}

public static boolean isValidStartNode(ROIOperationTreeNode startNode)
{
	boolean success = false;
	// Evaluates once with all bits set. Any exception, such as a missing child or a leaf left at
	// -1, marks the tree invalid.
	try { startNode.getResult((byte) 0xFF); success = true; }
	catch (Exception e) {System.err.println("Operation tree is not valid!");}
	return success;
}

private static String addParentheses(String s)
{
	// Groups by precedence: "~" first, then "&", then "^", then "|". Each operator is wrapped with
	// its operands in parentheses.
	StringBuffer sb = new StringBuffer(s);
	int rightParentheses = 0;
	char c;

	//SURROUND EACH EXPRESSION OF THE FORM
	//NOT(SOME_EXPRESSION) WITH PARENTHESES
	//TO MAKE SUCH EXPRESSIONS INDEPENDENT FOR ARRANGING
	//IMPORTANT: *MUST* WORK FROM END OF
	//'sb' TO BEGINNING FOR THIS STEP, TO AVOID ERRORS DUE TO THE 
	//FACT THAT sb CHANGES
	for (int x = sb.length()-1; x >= 0; x--)
	{
		c = sb.charAt(x);
		//IF NOT FOUND, CONTINUE FROM LAST INDEX
		if (c != '~') continue;

		//INSERT A LEFT PARENTHESIS RIGHT HERE
		sb.insert(x, '(');
		//SKIP OVER REST OF THIS, FIND RIGHT PARENTHESIS
		rightParentheses = 0;
		boolean rightParenthesesFound = false;
		for (int y = x+2; y < sb.length() && !rightParenthesesFound; y++)
		{
		c = sb.charAt(y);
		//...BUT IF ANOTHER SEQUENCE OF NOT(SOMETHING)...
		//...FOUND, CONTINUE TO FIND IT...
		if (c == '(') rightParentheses++;
		else if (c == ')') rightParentheses--;
		//WHEN FOUND, INSERT RIGHT PARENTHESIS AT RIGHT INDEX
		if (rightParentheses == 0)
		{
		// A single-letter operand closes at once, because the counter is still 0 after it.
		sb.insert(y+1, ')');
		rightParenthesesFound = true;
		}
		}
	}

	//ADD THEM WHERE NECESSARY FOR AND OPERATOR:
	//BUT *MUST* WORK FROM (CURRENTLY) BEGINNING OF 'sb'
	for (int x = 0; x < sb.length(); x++)
	{
		c = sb.charAt(x);
		//IF NOT FOUND, CONTINUE
		if (c != '&') continue;
		
		//TRY TO FIND NEAREST LEFT PARENTHESIS:
		boolean leftParenthesesFound = false;
		for (int y = x-1; y >= 0 && !leftParenthesesFound; y--)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == ')') rightParentheses++;
			else if (c == '(') rightParentheses--;
			//IF THERE ARE NO MORE LEFT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			// The insert shifts the operator one place right, so x is advanced to stay on it.
			sb.insert(y,'(');x++;
			leftParenthesesFound = true;
			}
		}

		//TRY TO FIND NEAREST RIGHT PARENTHESIS:
		boolean rightParenthesesFound = false;
		for (int y = x+1; y < sb.length() && !rightParenthesesFound; y++)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == '(') rightParentheses++;
			else if (c == ')') rightParentheses--;
			//IF THERE ARE NO MORE RIGHT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			sb.insert(y+1,')');
			rightParenthesesFound = true;
			}
		}
	}
	
	//ADD THEM WHERE NECESSARY FOR XOR OPERATOR:
	//BUT *MUST* WORK FROM (CURRENTLY) BEGINNING OF 'sb'
	for (int x = 0; x < sb.length(); x++)
	{
		c = sb.charAt(x);
		//IF NOT FOUND, CONTINUE
		if (c != '^') continue;
		
		//TRY TO FIND NEAREST LEFT PARENTHESIS:
		boolean leftParenthesesFound = false;
		for (int y = x-1; y >= 0 && !leftParenthesesFound; y--)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == ')') rightParentheses++;
			else if (c == '(') rightParentheses--;
			//IF THERE ARE NO MORE LEFT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			sb.insert(y,'(');x++;
			leftParenthesesFound = true;
			}
		}

		//TRY TO FIND NEAREST RIGHT PARENTHESIS:
		boolean rightParenthesesFound = false;
		for (int y = x+1; y < sb.length() && !rightParenthesesFound; y++)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == '(') rightParentheses++;
			else if (c == ')') rightParentheses--;
			//IF THERE ARE NO MORE RIGHT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			sb.insert(y+1,')');
			rightParenthesesFound = true;
			}
		}
	}

	//ADD THEM WHERE NECESSARY FOR OR OPERATOR:
	//BUT *MUST* WORK FROM (CURRENTLY) BEGINNING OF 'sb'
	for (int x = 0; x < sb.length(); x++)
	{
		c = sb.charAt(x);
		//IF NOT FOUND, CONTINUE
		if (c != '|') continue;
		
		//TRY TO FIND NEAREST LEFT PARENTHESIS:
		boolean leftParenthesesFound = false;
		for (int y = x-1; y >= 0 && !leftParenthesesFound; y--)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == ')') rightParentheses++;
			else if (c == '(') rightParentheses--;
			//IF THERE ARE NO MORE LEFT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			sb.insert(y,'(');x++;
			leftParenthesesFound = true;
			}
		}

		//TRY TO FIND NEAREST RIGHT PARENTHESIS:
		boolean rightParenthesesFound = false;
		for (int y = x+1; y < sb.length() && !rightParenthesesFound; y++)
		{
			c = sb.charAt(y);
			//INCASE PARENTHESES NESTED
			if (c == '(') rightParentheses++;
			else if (c == ')') rightParentheses--;
			//IF THERE ARE NO MORE RIGHT PARENTHESES AND...
			//...NONE HAVE BEEN FOUND, THEN ADD
			if (rightParentheses == 0)
			{
			sb.insert(y+1,')');
			rightParenthesesFound = true;
			}
		}
	}
	
	return sb.toString();
}

private static String removeSpaces(String s)
{
	//REMOVE SPACES
	StringBuffer sb = new StringBuffer(s);
	boolean done;
	int x;
	//REPEATEDLY CHECK AND/OR REPLACE SPACES UNTIL NONE FOUND
	do {
		done = true;
		for (x = 0; x < sb.length(); x++)
		{
			if (Character.isWhitespace(sb.charAt(x)))
			{
				// Deleting shifts the next character into index x, which this pass then skips; the
				// outer loop repeats until a pass deletes nothing.
				sb.deleteCharAt(x);
				done = false;
			}
		}
	} while (!done);
	return sb.toString();
}

private static String trimParentheses(String s)
{
	int parentheses;
	char c;
	
	//TRIM PARENTHESES, IF APPLICABLE:
	boolean done;
	do {
		done = true;
		parentheses = 0;
		int first = 0;
		for (int x = 0; x < s.length(); x++)
		{
			c = s.charAt(x);
			if (c == '(')
			{
				//IF ON THE FIRST PARENTHESES...
				if (parentheses == 0) {first = x;}
				parentheses++;
			}
			else if (c == ')')
			{
				parentheses--;
				//IF ON LAST PARENTHESES ...
				//...AND PARENTHESES BALANCED...
				//...AND PARENTHESES NEVER BROKE...
				//...THEN REMOVE THEM
				if (x == s.length()-1 && parentheses == 0 && first == 0) {s = s.substring(1, s.length()-1);done = false;}
			}
		}
	} while (!done);
	return s;
}

private void parse(String operationString)
{
	String tempString;
	int parentheses;
	char c;
	
	tempString = operationString.trim();
	tempString = removeSpaces(tempString);
	tempString = addParentheses(tempString);
	tempString = trimParentheses(tempString);

//IMPORTANT: FOR EACH OF THE STEPS BELOW, THE CODE CHECKS TO MAKE SURE THAT
//***************THE LETTERS(r/g/b/etc) OCCUR WITHIN PARENTHESES (WITHIN LEVEL 0)
	
//DETERMINE IF THIS IS BASIC OPERATION OF FORM: (COLOR)
	int length = tempString.length();
	parentheses = 0;
	boolean found = false;
	// A single character is a leaf. An unrecognised letter leaves value at -1.
	if (length == 1)
	{
		found = true;
		c = tempString.charAt(0);
		if (c == 'r') value = 0;
		else if (c == 'g') value = 1;
		else if (c == 'b') value = 2;
		else if (c == 'm') value = 3;
		else if (c == 'c') value = 4;
		else if (c == 'y') value = 5;
		else if (c == 'o') value = 6;
		else if (c == 's') value = 7;
		return;
	}

//FIRST, FIND SECOND OPERAND (GO BACKWARDS - RIGHT TO LEFT)
	int x;
	// Scans right to left for the rightmost top-level operand: a letter or a balanced
	// parenthesised group.
	for (x = length-1; x >= 0 && !found; x--)
	{
		c = tempString.charAt(x);
		if (c == ')') parentheses++;
		else if (c == '(')
		{
		parentheses--;
		//IF PARENTHESES BALANCE
		if (parentheses == 0)
		{
		operandString2 = tempString.substring(x,length);
		found = true;
		}
		}
		else if (c == 'r' || c == 'g' || c == 'b' || c == 'm' || c == 'c' || c == 'y' || c == 'o' || c == 's')
		{if (parentheses == 0)	{operandString2 = tempString.charAt(x)+"";found = true;}
		}
	}

//NEXT, FIND OPERATOR
	found = false;
	// Continues left from where the operand search stopped and takes the first operator met.
	for (; x >= 0 && !found; x--)
	{
		c = tempString.charAt(x);
		if (c == '&') {operatorType = "&";found = true;
		}
		else if (c == '|') {operatorType = "|";found = true;
		}
		else if (c == '^') {operatorType = "^";found = true;
		}
		else if (c == '~') {operatorType = "~";found = true;
		}
	}
	//SAVE X FOR LATER
	found = false;
	// y is the index just left of the operator, so substring(x, y+1) ends before the operator.
	int y = x;

//FINALLY, FIND OPERAND
	for (; x >=0 && !found; x--)
	{
		c = tempString.charAt(x);
		if (c == ')') parentheses++;
		else if (c == '(')
		{
		parentheses--;
		//IF PARENTHESES BALANCE
		if (parentheses == 0)
		{
		//NOTE THE *y*
		operandString1 = tempString.substring(x,y+1);
		found = true;
		}
		}
		else if (c == 'r' || c == 'g' || c == 'b' || c == 'm' || c == 'c' || c == 'y' || c == 'o' || c == 's')
		{if (parentheses == 0)	{operandString1 = tempString.charAt(x)+"";found = true;}
		}
	}
}

public void setOriginalOperation(String operationOriginal)
{
	this.operationOriginal = operationOriginal;
}

public String getOriginalOperation()
{
	return operationOriginal;
}
}
