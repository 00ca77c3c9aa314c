package com.welvonix.sequenceloading;

import com.welvonix.expmodel.ExperimentContext;
import com.welvonix.utils.io.FileUtils;

import java.io.File;

import org.welvonix.seq.sam.SamUtils;

/** Finds the reads of an experiment: its BAM (or SAM) file */
public class SequenceLoader {

	private final ExperimentContext exp;

	private SequenceLoader(ExperimentContext exp) {
		this.exp = exp;
	}

	/** The two flags are the callers'; this loader reads the BAM file alone. */
	public static SequenceLoader getSequenceLoader(ExperimentContext exp, boolean first, boolean second) {
		// The two flags do not change what is returned.
		return new SequenceLoader(exp);
	}

	public boolean foundBamFile() {
		// The path is rebuilt from the context on each call, so it follows the current results
		// directory.
		return FileUtils.exists(exp.getBamFileName());
	}

	/** @return why no reads can be loaded */
	public String getMsg() {
		return "BAM file is missing: " + exp.getBamFileName();
	}

	public File getBamFile() {
		return new File(exp.getBamFileName());
	}

	public SamUtils getSamUtils() {
		// A new instance is made on each call. processBamFile calls this once per pass.
		return new SamUtils();
	}
}
