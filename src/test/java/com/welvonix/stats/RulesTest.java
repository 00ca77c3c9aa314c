/*
 * Checks two formats. The first is the mask reader's row-by-row, little-endian layout and its
 * split by code. The second is the row-then-column order at the end of a read name.
 */
package com.welvonix.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvonix.rawdataaccess.wells.BfMask;
import com.welvonix.rawdataaccess.wells.BitMask;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvonix.seq.Coord;
import org.welvonix.seq.sam.WellToSamIndex;

public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void maskFileIsReadRowByRowAndSplitByCode() throws Exception {
		File file = new File(tmp.getRoot(), "mask.bin");
		// Each well holds r*100+c, so (2,5) holds 502. The value 65535 at (3,7) checks that values
		// beyond the signed short range read back unsigned.
		Fixture.mask(file, (c, r) -> c == 3 && r == 7 ? 65535 : r * 100 + c);
		BfMask mask = new BfMask(file.getPath());
		assertEquals(Fixture.COLS, mask.getNrCols());
		assertEquals(Fixture.ROWS, mask.getNrRows());
		assertEquals(502, mask.getMaskAt(2, 5));
		assertEquals(65535, mask.getMaskAt(3, 7));

		BitMask code = mask.createMaskForCode("code", 502);
		assertEquals(1, code.getTotal());
		// get takes the column first, so the swapped call (5,2) must be false.
		assertTrue(code.get(2, 5));
		assertFalse(code.get(5, 2));
		// well (22, 4) would wrap around onto (2, 5)
		assertFalse(code.get(Fixture.COLS + 2, 4));
		assertFalse(code.get(2, -1));
	}

	@Test
	public void readNameEndsInRowThenColumn() {
		// Only the last two colon-separated fields are parsed, as row then column, and the prefix
		// is ignored.
		Coord coord = WellToSamIndex.extractWellCoord("A1B2C:12:345");
		assertEquals(345, coord.x);
		assertEquals(12, coord.y);
	}
}
