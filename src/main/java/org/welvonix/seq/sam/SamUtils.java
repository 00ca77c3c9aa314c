package org.welvonix.seq.sam;

import net.sf.samtools.CigarElement;
import net.sf.samtools.SAMRecord;

import org.welvonix.seq.Read;
import org.welvonix.seq.alignment.Alignment;

public class SamUtils {

	/**
	 * Builds the alignment of a record from its bases, its CIGAR and its MD tag (the reference bases
	 * that differ from the read). Soft-clipped bases are left out.
	 */
	public Alignment extractAlignment(SAMRecord rec, Read read) {
		String bases = rec.getReadString();
		// Without an MD tag every reference base is taken to match the read, and a deleted base
		// becomes 'N'.
		String md = expandMd(rec.getStringAttribute("MD"));
		StringBuilder al = new StringBuilder(), ref = new StringBuilder();
		int r = 0, m = 0;
		for (CigarElement e : rec.getCigar().getCigarElements()) {
			for (int i = 0; i < e.getLength(); i++) {
				switch (e.getOperator()) {
				case M:
				case EQ:
				case X:
					// r walks the read's bases and m the MD positions; MD covers only M, EQ, X and
					// D, so insertions and soft clips advance r alone.
					char b = bases.charAt(r++);
					al.append(b);
					ref.append(refBase(md, m++, b));
					break;
				case I:
					al.append(bases.charAt(r++));
					ref.append('-');
					break;
				case D:
					al.append('-');
					ref.append(refBase(md, m++, 'N'));
					break;
				case S:
					r++;
					break;
				default:
					// H, N and P hold no base of the read and none of the MD tag
				}
			}
		}
		// Both strings stay in the record's own orientation; only the strand flag is passed on.
		return new Alignment(al.toString(), ref.toString(), rec.getReadNegativeStrandFlag());
	}

	/** @return the MD tag with one character a reference base: '=' where it matches the read */
	private static String expandMd(String md) {
		if (md == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		int n = 0;
		for (char c : md.toCharArray()) {
			if (Character.isDigit(c)) {
				n = n * 10 + c - '0';
				continue;
			}
			s.append("=".repeat(n));
			n = 0;
			if (c != '^') {
				s.append(c);
			}
		}
		// E.g. "3A3^C2" expands to "===A===C==": the '^' is dropped and the deleted base keeps its
		// place.
		return s.append("=".repeat(n)).toString();
	}

	private static char refBase(String md, int i, char readBase) {
		// Positions past the end of the MD tag count as matches.
		char c = i < md.length() ? md.charAt(i) : '=';
		return c == '=' ? readBase : c;
	}
}
