package org.welvonix.seq.alignment;

/**
 * A read aligned to the reference: two strings of the same length, with '-' where one of them has a
 * gap.
 */
public class Alignment {

	private static final int[] QVALUES = { 7, 10, 17, 20, 47 };
	/**
	 * computeQlengths indexes ref by the read's positions, so ref must be at least as long.
	 */
	final String read, ref;
	private final boolean reverse;
	private int row, col;
	private int[] qlengths;

	public Alignment(String read, String ref, boolean reverse) {
		this.read = read;
		this.ref = ref;
		this.reverse = reverse;
	}

	/** @return true if the read lies on the reference's reverse strand */
	public boolean isReverse() {
		return reverse;
	}

	/** @return this alignment reverse-complemented, on the other strand */
	public Alignment getReverseAlignment() {
		return new Alignment(reverseComplement(read), reverseComplement(ref), !reverse);
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/**
	 * For each q value (null: Q7, Q10, Q17, Q20, Q47), the longest start of the read whose error rate
	 * is at most 10^(-q/10).
	 */
	public void computeQlengths(int[] qvalues) {
		if (qvalues == null) {
			qvalues = QVALUES;
		}
		qlengths = new int[qvalues.length];
		int errors = 0, len = 0;
		for (int i = 0; i < read.length(); i++) {
			// A gap on either side counts as an error, but only read bases add to len, so a
			// deletion adds an error without adding length.
			if (read.charAt(i) != ref.charAt(i)) {
				errors++;
			}
			if (read.charAt(i) != '-') {
				len++;
			}
			for (int q = 0; q < qvalues.length; q++) {
				// E.g. Q10 allows one error per 10 bases: 1 error passes at len 10 but not at len
				// 9. A later length that passes overwrites an earlier one; the entry stays 0 if
				// none passes.
				if (errors <= len * Math.pow(10, -qvalues[q] / 10.0)) {
					qlengths[q] = len;
				}
			}
		}
	}

	private static String reverseComplement(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) {
			int k = "ACGTacgt".indexOf(s.charAt(i));
			// Characters outside ACGT, such as N and '-', are kept, and so is case.
			b.append(k < 0 ? s.charAt(i) : "TGCAtgca".charAt(k));
		}
		return b.toString();
	}
}
