/*
 * Builds the fixture without the BAM file and without systematic-error results. It then checks
 * three things: processing reports the BAM path as missing, the CSV and help page still list the
 * worst-deletion and coverage statistics, and the systematic-error statistic is left out.
 */
package com.welvonix.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvonix.expmodel.ExperimentContext;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A folder without the BAM file and without the systematic error results: a JVM of its own */
public class MissingInputsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void missingBamIsSaidAndAStatisticWithoutItsFolderIsHidden() throws Exception {
		// Passing false, false omits both rawlib.bam and the SystematicErrorAnalysis results.
		File results = Fixture.write(tmp.getRoot(), false, false);
		ExperimentContext exp = new ExperimentContext();
		exp.setResultsDirectory(results.getPath());
		StatsComputer sc = new StatsComputer(exp);
		sc.initDataStructures();

		// The expected path is built with File, like getBamFileName, so the separator matches the
		// platform.
		assertEquals("BAM file is missing: " + new File(results, "rawlib.bam").getPath(), sc.processBamFile());

		String csv = Fixture.read(new File(sc.computeCsvOutput("barcodestats.csv", true)).getParentFile(), "barcodestats.csv");
		assertTrue(csv, csv.startsWith("Barcode, Worst 2-mer deletion%, Target base coverage at 20x%, \nBC_001, NA, NA, \n"));

		String help = Fixture.read(results, "plugin_out/stats_out/" + new File(sc.computeHelpOutput("help.html", "")).getName());
		assertTrue(help, help.contains("Worst 2-mer deletion: Worst 2-mer deletion from kmer_indel_rates/results.json<br>\n"
				+ "Target base coverage at 20x: Target base coverage at 20x<br>\n"));
		// No SystematicErrorAnalysis results were written, so that statistic must not appear on
		// the help page.
		assertFalse(help, help.contains("Systematic error"));
	}
}
