package edu.garsalio.ric.mango.viewerslice.screen.lut;

/**
 * One named color table as LookupTableManager lists it: its knots, name and expression, held
 * exactly as given. The knot array is stored and returned without copying, so caller edits show
 * through. Two tables are equal when their names are equal, which is how LookupTableManager finds
 * and replaces a listed table of the same name.
 */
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

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LUT other = (LUT) obj;
		if (name == null)
			return other.name == null;
		return name.equals(other.name);
	}
}
