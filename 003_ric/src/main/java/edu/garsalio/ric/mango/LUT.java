/*
 * Holds a named lookup table as a knot array plus an expression string. The setters and getters
 * store and return the same references without copying or checking them.
 */
package edu.garsalio.ric.mango;

public class LUT {

	private LookupTableKnot knots[];
	private String expression;
	private String name;

	public LUT(LookupTableKnot aKnots[], String aName, String aExpression) {
		setKnots(aKnots);
		setName(aName);
		setExpression(aExpression);
	}

	public void setExpression(String aExpression) {
		expression = aExpression;
	}

	public String getExpression() {
		return expression;
	}

	public void setKnots(LookupTableKnot aKnots[]) {
		knots = aKnots;
	}

	public LookupTableKnot[] getKnots() {
		return knots;
	}

	public void setName(String aName) {
		name = aName;
	}

	public String getName() {
		return name;
	}
}
