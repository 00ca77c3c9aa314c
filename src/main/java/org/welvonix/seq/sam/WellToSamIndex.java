package org.welvonix.seq.sam;

import org.welvonix.seq.Coord;

public class WellToSamIndex {

	/** @param readName <run>:<row>:<col> of the read's well */
	public static Coord extractWellCoord(String readName) {
		String[] parts = readName.split(":");
		int n = parts.length;
		// Fewer than two fields, or a non-numeric field, throws. E.g. "A:12:345" gives x 345 and y
		// 12.
		return new Coord(Integer.parseInt(parts[n - 1]), Integer.parseInt(parts[n - 2]));
	}
}
