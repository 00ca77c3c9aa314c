/*
 * Runs the stats pipeline against one results folder that Fixture.write builds in a temporary
 * directory, then checks single StatsComputer steps against that same folder. The folder and its
 * output path are static and set once; each test other than the main run gets its own
 * ExperimentContext from exp(). The main run checks the written CSV, JSON, HTML, charts and
 * heatmaps. The other tests check key pass and enrichment from the masks, routing of BAM reads to
 * groups, and heatmap block percentages.
 */
package com.welvonix.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvonix.expmodel.ExperimentContext;
import com.welvonix.expmodel.ReadGroup;
import com.welvonix.rawdataaccess.wells.BfMaskFlag;

import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welvonix.seq.alignment.Alignment;

/** One results folder for the class: the stat types read it once per JVM, so only the main run builds them */
public class StatsRunTest {

	/**
	 * JUnit creates this folder before the BeforeClass method runs and deletes it after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * out is the folder that main writes into, inside the results folder.
	 */
	static File results, out;

	@BeforeClass
	public static void writeFolder() throws Exception {
		results = Fixture.write(tmp.getRoot(), true, true);
		out = new File(results, "plugin_out/stats_out");
	}

	/**
	 * Each call builds a fresh context that only knows the results path, so tests don't share read
	 * groups or computed values.
	 */
	static ExperimentContext exp() {
		ExperimentContext exp = new ExperimentContext();
		exp.setResultsDirectory(results.getPath());
		return exp;
	}

	@Test
	public void mainWritesTableJsonHtmlChartsAndHeatmaps() throws Exception {
		StatsComputer.main(new String[] { results.getPath() });

		String csv = Fixture.read(out, "barcodestats.csv");
		// Columns follow the stat headers, each cell ends with ", ", and a blank line closes the
		// table; the worst 2-mer value carries its k-mer in parentheses.
		assertTrue(csv, csv.startsWith("Barcode, Worst 2-mer deletion%, Target base coverage at 20x%, Systematic error%, \n"
				+ "BC_001, 0.0049(AAAAC), 85.3, 1.25, \nBC_002, 0.01(GGGGG), 77.1, 0.5, \n\n"));

		JSONObject json = new JSONObject(Fixture.read(out, "results.json"));
		// statinfo is keyed by stat name, then by group index as a string: group 1 is BC_001,
		// whose CSV row shows 85.3.
		assertEquals(85.3, json.getJSONObject("statinfo").getJSONObject("Target base coverage at 20x").getDouble("1"), 1e-9);
		assertEquals(0.01, json.getJSONObject("statinfo").getJSONObject("Worst 2-mer deletion").getDouble("2"), 1e-9);
		// Three good sets, 0 to 2, matching the three heatmaps checked below.
		assertEquals("[0,1,2]", json.getJSONArray("goodsets").toString());

		String html = Fixture.read(out, "barcodestats.html");
		assertTrue(html, html.contains("title=\"RUN.BC_001 \nReads: 80 \nKey pass: 40 \n"));
		// Every default stat type must be linked from the HTML and have a chart whose template
		// placeholders were all filled.
		for (StatType type : new DefaultStatsManager(exp()).getStatTypes()) {
			assertTrue(html.contains("href=\"html/" + type.getChartFileName() + "\""));
			String chart = Fixture.read(out, "html/" + type.getChartFileName());
			assertTrue(chart, chart.contains("\"name\": \"RUN.BC_002\"") && !chart.contains("${"));
		}
		for (int index = 0; index < 3; index++) {
			assertTrue(new File(out, "html/Live_heatmap_" + index + ".bmp").isFile());
		}
		// block (0, 0) of barcode 1 is all live: 100 in the red byte
		assertEquals(100, ImageIO.read(new File(out, "html/Live_heatmap_1.bmp")).getRaster().getSample(0, 0, 0));
	}

	@Test
	public void keypassAndEnrichmentComeFromTheMasks() {
		ExperimentContext exp = exp();
		// An anonymous subclass with no overrides is enough, because only the masks are read here.
		new StatsComputer(exp, new AbstractStatsManager() {
		}).computeKeypassAndEnrichmentForReadGroups();
		// Enrichment and polyclonal equal 45 and 10 of 200: 22.5% and 5%.
		ReadGroup rg = exp.getDatasets().getReadGroup(1);
		// 80 wells of 200 beads and 100 key passes; 45 live, 10 polyclonal
		assertEquals("RUN.BC_001|Reads: 80|Key pass: 40|Bad key: 0|Bad residual: 0|Short: 0|Loading: 80%"
				+ "|Relative loading: 40%|Enrichment: 22.5%|Polyclonal: 5%|Density: 40%", rg.toShortString("|"));
	}

	@Test
	public void processBamFileHandsEachReadToTheGroupOfItsWell() throws Exception {
		ExperimentContext exp = exp();
		// Counts the alignments handed to each group by adding one to that group's result per
		// call.
		StatType counter = new StatType("reads", "Reads", "Reads of the group", "reads", "TEST") {
			public boolean init() {
				return true;
			}

			public boolean isInitOk() {
				return true;
			}

			public double compute(Alignment al, StatResult res) {
				res.setResultvalue(res.getResultvalue() + 1);
				return 0;
			}

			public void computeFinalResult(StatResult res) {
			}

			public String getResults(StatResult res) {
				return "" + res.getResultvalue();
			}

			public String getHeader() {
				return getName();
			}
		};
		AbstractStatsManager manager = new AbstractStatsManager() {
		};
		manager.getStatTypes().add(counter);
		StatsComputer sc = new StatsComputer(exp, manager);
		// Called before processBamFile so that each group has a result for the counter to fill.
		sc.initDataStructures();
		assertNull(sc.processBamFile());

		HashMap<Integer, Double> reads = new HashMap<Integer, Double>();
		for (StatResult res : sc.getStatResult(counter)) {
			reads.put(res.getGroup().getIndex(), res.getResultvalue());
		}
		// Four reads in all: one in group 0, two in group 1, one in group 2.
		assertEquals("{0=1.0, 1=2.0, 2=1.0}", reads.toString());
	}

	@Test
	public void heatMapHoldsThePercentageOfFlaggedWellsPerBlock() {
		ExperimentContext exp = exp();
		StatsComputer sc = new StatsComputer(exp, new AbstractStatsManager() {
		});
		ReadGroup rg = exp.getDatasets().getReadGroup(1);
		double[][] data = sc.computeHeatMap(rg, new SimpleStats("Live", BfMaskFlag.LIVE, exp.computeBfGrid(), ""));
		// blocks of 2 x 2 wells; columns 4-5 of rows 0-1: 3 of the group's wells live of 4
		assertEquals(11, data.length);
		assertEquals(6, data[0].length);
		assertEquals(100, data[0][0], 1e-9);
		assertEquals(75, data[2][0], 1e-9);
		assertEquals(50, data[2][1], 1e-9);
		assertEquals(0, data[3][1], 1e-9);
		// A block with no live wells of the group gives 0.
		assertEquals(0, data[0][4], 1e-9);
	}
}
