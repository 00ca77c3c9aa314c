package com.welvonix.rawdataaccess.wells;

import java.util.BitSet;

/** One bit a well, row by row */
public class BitMask {

	private final int cols, rows;
	/**
	 * Package-private so BfMask can set bits by their flat index r * cols + c.
	 */
	final BitSet bits = new BitSet();

	BitMask(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
	}

	/** @return false for a well outside the mask */
	public boolean get(int c, int r) {
		return c >= 0 && r >= 0 && c < cols && r < rows && bits.get(r * cols + c);
	}

	/** @return the number of wells set */
	public int getTotal() {
		return bits.cardinality();
	}
}
