package org.welvonix.seq;

/** A well on the chip: x is its column, y its row */
public class Coord {

	/**
	 * Set as given; nothing checks that they lie on the chip.
	 */
	public int x, y;

	public Coord(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
