/*
 * Checks that SamUtils.extractAlignment builds gapped read and reference strings from the CIGAR
 * and MD tags, and that the reverse alignment is the reverse complement of both with the strand
 * flag cleared.
 */
package org.welvonix.seq.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

import org.junit.Test;
import org.welvonix.seq.sam.SamUtils;

public class AlignmentTest {

	@Test
	public void alignmentIsBuiltFromCigarAndMdAndReversed() {
		SAMRecord rec = new SAMRecord(new SAMFileHeader());
		rec.setReadString("GGACGTTACGAA");
		// The 2S clip drops GG; the 1I adds a T with a gap in the reference, and the 1D adds a gap
		// in the read.
		rec.setCigarString("2S4M1I3M1D2M");
		// ref ACGA ACG C AA: a mismatch after 3 matches, the deleted base C, 14 bases in all
		rec.setAttribute("MD", "3A3^C2");
		rec.setReadNegativeStrandFlag(true);

		Alignment al = new SamUtils().extractAlignment(rec, null);
		// The strings stay in stored order even though the read is on the negative strand.
		assertEquals("ACGTTACG-AA", al.read);
		assertEquals("ACGA-ACGCAA", al.ref);
		assertTrue(al.isReverse());

		Alignment rev = al.getReverseAlignment();
		// Reversing ACGTTACG-AA gives AA-GCATTGCA, and complementing it gives this; the gap keeps
		// its mirrored place.
		assertEquals("TT-CGTAACGT", rev.read);
		assertEquals("TTGCGT-TCGT", rev.ref);
		assertFalse(rev.isReverse());
	}
}
