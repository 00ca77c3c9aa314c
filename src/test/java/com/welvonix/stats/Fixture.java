package com.welvonix.stats;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

/**
 * A small results folder: 20 x 10 wells, barcode 1 on columns 0-9 and barcode 2 on columns 10-19 of rows
 * 0-7, read group 0 (no barcode name) on rows 8-9. Every well is a bead, even columns pass the key, wells
 * of columns 0-4 and of row 0 are live, row 1 is polyclonal.
 */
class Fixture {

	static final int COLS = 20, ROWS = 10;

	static File write(File dir, boolean withBam, boolean withSystematic) throws IOException {
		mask(new File(dir, "barcodeMask.bin"), (c, r) -> r >= 8 ? 0 : c < 10 ? 1 : 2);
		// Barcode 1 thus has 10 x 8 = 80 wells: 40 pass the key, 45 are live (columns 0-4, plus
		// row 0 of columns 5-9) and 10 are polyclonal.
		mask(new File(dir, "bfmask.bin"), (c, r) -> 1 | (c % 2 == 0 ? 4 : 0) | (c < 5 || r == 0 ? 2 : 0) | (r == 1 ? 8 : 0));
		text(dir, "basecaller_results/datasets_basecaller.json", """
				{"read_groups": {
				"RUN.BC_001": {"index": 1, "barcode_name": "BC_001", "barcode_sequence": "ACGT", "description": "one", "read_count": 0},
				"RUN.BC_002": {"index": 2, "barcode_name": "BC_002", "barcode_sequence": "TGCA", "description": "two", "read_count": 0},
				"RUN.nomatch": {"index": 0, "read_count": 0}}}""");
		new File(dir, "plugin_out/stats_out").mkdirs();
		String rates = "/kmer_indel_rates/results.json";
		// barcode_1 and barcode_2 match read group indexes 1 and 2, and group 0 gets no rates
		// file. The worst rates are AAAAC at 0.0049 and GGGGG at 0.01.
		text(dir, "plugin_out/" + WorstDeletionStats.ACCURACY_DIR + "/barcode_1" + rates,
				"{\"del_2_in_5_mean_all\": {\"AAAAA\": 0.0013, \"AAAAC\": 0.0049, \"CCCCC\": 0.002}}");
		text(dir, "plugin_out/" + WorstDeletionStats.ACCURACY_DIR + "/barcode_2" + rates,
				"{\"del_2_in_5_mean_all\": {\"GGGGG\": 0.01, \"TTTTT\": 0.003}}");
		text(dir, "plugin_out/coverageAnalysis_out/results.json",
				"{\"barcodes\": {\"BC_001\": {\"Target base coverage at 20x\": \"85.3%\"}, \"BC_002\": {\"Base coverage at 20x\": 77.1}}}");
		if (withSystematic) {
			text(dir, "plugin_out/SystematicErrorAnalysis_out/results.json",
					"{\"barcodes\": {\"BC_001\": {\"Systematic error\": \"1.25\"}, \"BC_002\": {\"Systematic error\": \"0.5\"}}}");
		}
		if (withBam) {
			// reads of wells (col 4, row 3) and (col 0, row 0) of barcode 1, (col 15, row 2) of barcode 2,
			// (col 1, row 9) of group 0, and one off the chip
			text(dir, "rawlib.bam", "@HD\tVN:1.4\n@SQ\tSN:chr1\tLN:1000\n"
					+ "RUN:3:4\t0\tchr1\t10\t60\t4M1I3M1D2M\t*\t0\t0\tACGTTACGAA\t*\tMD:Z:3A3^C2\n"
					+ "RUN:0:0\t0\tchr1\t10\t60\t4M\t*\t0\t0\tACGT\t*\tMD:Z:4\n"
					+ "RUN:2:15\t16\tchr1\t20\t60\t2S6M\t*\t0\t0\tGGACGTAC\t*\tMD:Z:6\n"
					+ "RUN:9:1\t0\tchr1\t10\t60\t4M\t*\t0\t0\tACGT\t*\tMD:Z:4\n"
					+ "RUN:50:50\t0\tchr1\t10\t60\t4M\t*\t0\t0\tACGT\t*\tMD:Z:4\n");
		}
		return dir;
	}

	static void mask(File file, IntBinaryOperator value) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// Little-endian header of rows and then columns, then one 16-bit value per well, row
			// by row; reverseBytes turns DataOutputStream's big-endian order around.
			out.writeInt(Integer.reverseBytes(ROWS));
			out.writeInt(Integer.reverseBytes(COLS));
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					out.writeShort(Short.reverseBytes((short) value.applyAsInt(c, r)));
				}
			}
		}
	}

	static void text(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	static String read(File dir, String name) throws IOException {
		return Files.readString(new File(dir, name).toPath());
	}
}
