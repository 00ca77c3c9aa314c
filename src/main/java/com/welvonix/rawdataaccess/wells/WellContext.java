package com.welvonix.rawdataaccess.wells;

/** The wells of one chip and their bead-find mask */
public class WellContext {

	/**
	 * The mask is kept as given and is not copied.
	 */
	private final BfMask mask;

	public WellContext(BfMask mask) {
		this.mask = mask;
	}

	public BfMask getMask() {
		return mask;
	}
}
