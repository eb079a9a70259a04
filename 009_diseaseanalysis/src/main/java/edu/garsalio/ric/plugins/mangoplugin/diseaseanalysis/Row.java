package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

/**
 * One entry of the profile list: a category's value, its name and ICD code, and its index in the
 * category arrays, which stays with the entry after sorting. The natural ordering puts the largest
 * value first; entries with equal values keep their order, since Collections.sort is stable.
 */
class Row implements Comparable<Row> {

	double value;
	String sub;
	String icd;
	int index;

	Row(double value, String sub, String icd, int index) {
		this.value = value;
		this.sub = sub;
		this.icd = icd;
		this.index = index;
	}

	@Override
	public int compareTo(Row other) {
		return Double.compare(other.value, value);
	}
}
