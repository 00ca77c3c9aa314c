package com.welvonix.rawdataaccess.wells;

/** The bit each flag sets in a bead-find mask value */
public enum BfMaskFlag {

	BEAD(1), LIVE(2), KEYPASS(4), POLYCLONAL(8), FSHORT(16), FBADRESIDUAL(32), FBADKEY(64);

	private final int bit;

	BfMaskFlag(int bit) {
		this.bit = bit;
	}

	public boolean isBitSet(int value) {
		// True if the flag's single bit is set, whatever other bits value carries.
		return (value & bit) != 0;
	}
}
