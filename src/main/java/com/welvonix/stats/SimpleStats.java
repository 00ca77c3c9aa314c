package com.welvonix.stats;

import com.welvonix.expmodel.ReadGroup;
import com.welvonix.rawdataaccess.wells.BfMask;
import com.welvonix.rawdataaccess.wells.BfMaskFlag;
import com.welvonix.rawdataaccess.wells.BitMask;

/** What a heatmap shows in each block: the percentage of a read group's wells that carry a flag */
public class SimpleStats {

	private final String name, folder;
	private final BfMaskFlag flag;
	private final int gridsize;

	/** @param folder where the heatmap images are written */
	public SimpleStats(String name, BfMaskFlag flag, int gridsize, String folder) {
		this.name = name;
		this.flag = flag;
		this.gridsize = gridsize;
		this.folder = folder;
	}

	/** @return 1 for a well of the read group that carries the flag, else 0 */
	public int countFlag(BitMask barcodemask, BfMask bfmask, int c, int r) {
		// A flagged well outside the read group's mask counts 0. BitMask.get also returns false
		// for wells off the chip.
		return barcodemask.get(c, r) && flag.isBitSet(bfmask.getMaskAt(c, r)) ? 1 : 0;
	}

	/** @return the fraction of the block's wells that are flagged */
	public double computePercentage(int flagged, int total, int beads, int key, int live) {
		// For example, 30 flagged of 120 gives 0.25. An empty block gives 0 rather than NaN.
		return total == 0 ? 0 : (double) flagged / total;
	}

	public double getScalingFactor() {
		// createImageFile multiplies by this and truncates to int, so a factor of 1 keeps whole
		// percents: 37.8 becomes 37.
		return 1;
	}

	public int getGridSize() {
		return gridsize;
	}

	public String getHeatmapFileName(ReadGroup rg) {
		// folder is joined without a separator, so it must end in one, as output_dir from
		// getOutputDir does.
		return folder + name + "_heatmap_" + rg.getIndex() + ".bmp";
	}

	public String getName() {
		return name;
	}
}
