package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis;

/**
 * One entry of the profile list: a category's value, its domain (major category) and name, and
 * its index in the category arrays, which stays with the entry after sorting. The natural
 * ordering puts the largest value first; entries with equal values keep their order, since
 * Collections.sort is stable.
 */
class Row implements Comparable<Row> {

	double value;
	String major;
	String sub;
	int index;

	Row(double value, String major, String sub, int index) {
		this.value = value;
		this.major = major;
		this.sub = sub;
		this.index = index;
	}

	@Override
	public int compareTo(Row other) {
		return Double.compare(other.value, value);
	}
}
