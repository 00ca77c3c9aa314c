package com.welvonix.expmodel;

import com.welvonix.rawdataaccess.wells.BfMask;
import com.welvonix.rawdataaccess.wells.WellContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One run's results folder: the bead-find and barcode masks, the read groups and the BAM file. Each
 * file is read once, when it is first asked for.
 */
public class ExperimentContext {

	private String resultsDirectory, rawDir, cacheDir;
	private WellContext wellContext;
	private BfMask barcodeMask;
	private Datasets datasets;

	public void setResultsDirectory(String dir) {
		this.resultsDirectory = dir;
	}

	public String getResultsDirectory() {
		return resultsDirectory;
	}

	public void setRawDir(String dir) {
		this.rawDir = dir;
	}

	/** @return the folder of this plugin's output; its parent holds the other analyses' results */
	public String getPluginDir() {
		return inResults("plugin_out/stats_out");
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getBfMaskFile() {
		return inResults("bfmask.bin");
	}

	public String getBarcodeBfMaskFile() {
		return inResults("barcodeMask.bin");
	}

	public String getBamFileName() {
		return inResults("rawlib.bam");
	}

	/**
	 * The mask is cached only after a successful read. A failed read throws and leaves the field
	 * null, so the next call tries the file again.
	 */
	public BfMask getBarcodeMask() {
		if (barcodeMask == null) {
			barcodeMask = readMask(getBarcodeBfMaskFile());
		}
		return barcodeMask;
	}

	public WellContext getWellContext() {
		if (wellContext == null) {
			wellContext = new WellContext(readMask(getBfMaskFile()));
		}
		return wellContext;
	}

	public int getNrcols() {
		return getWellContext().getMask().getNrCols();
	}

	public int getNrrows() {
		return getWellContext().getMask().getNrRows();
	}

	/** @return the width of one heatmap block, about ten blocks across the chip */
	public int computeBfGrid() {
		// For example, 1200 columns and 800 rows give 1200 / 10 = 120. The max(1, ...) keeps a
		// chip under 10 wells on a side from getting 0, which computeHeatMap uses both as a loop
		// step and as a divisor.
		return Math.max(1, Math.max(getNrcols(), getNrrows()) / 10);
	}

	public Datasets getDatasets() {
		if (datasets == null) {
			String file = inResults("basecaller_results/datasets_basecaller.json");
			try {
				datasets = new Datasets(Files.readString(Path.of(file)));
			} catch (IOException e) {
				throw new UncheckedIOException("Could not read read groups " + file, e);
			}
		}
		return datasets;
	}

	/**
	 * With a null resultsDirectory, java.io.File treats the name as relative to the working
	 * directory.
	 */
	private String inResults(String name) {
		return new File(resultsDirectory, name).getPath();
	}

	/**
	 * Wraps the checked IOException so that the lazy getters need no throws clause.
	 */
	private static BfMask readMask(String file) {
		try {
			return new BfMask(file);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read mask " + file, e);
		}
	}
}
