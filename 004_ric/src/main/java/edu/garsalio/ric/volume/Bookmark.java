package edu.garsalio.ric.volume;

/**
 * A labelled point of a volume. Bookmarks are told apart by identity: the viewer menus refer to a
 * bookmark by its hash code.
 */
public class Bookmark {

	private final Coordinate coordinate;
	private final String label;

	/**
	 * The coordinate is copied, so later changes to the given object do not move the bookmark.
	 */
	public Bookmark(Coordinate coordinate, String label) {
		this.coordinate = new Coordinate(coordinate);
		this.label = label;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public String getLabel() {
		return label;
	}
}
