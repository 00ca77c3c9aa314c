/*
 * Reports, per read group, the 5-mer with the highest mean 2-base deletion rate, read from the
 * accuracy plugin's JSON results that sit beside this plugin's directory. init runs once and loads
 * each read group's results file, and parseJson stores the worst 5-mer and its rate on the
 * ReadGroup. computeFinalResult later copies those values into the StatResult, while per-alignment
 * compute adds nothing. init must therefore run before final results are taken.
 */
package com.welvonix.stats;

import com.welvonix.expmodel.ReadGroup;
import org.json.JSONArray;
import org.json.JSONObject;
import com.welvonix.utils.ErrorHandler;
import com.welvonix.utils.io.FileTools;
import com.welvonix.utils.io.FileUtils;

import java.io.File;

import org.welvonix.seq.alignment.Alignment;

public class WorstDeletionStats extends StatType {

	boolean testing = false;
	private static final String FILE = "kmer_indel_rates/results.json";
	/** The accuracy results' folder, beside the plugin directory */
	static final String ACCURACY_DIR = "1_Torrent_Accuracy_out";
        /**
         * Static, so the file scan happens at most once across all instances of this stat.
         */
        private static boolean initDone = false;
        static boolean initBad = false; // init failed
        static int errors = 0;

	public WorstDeletionStats() {
		super("Worst 2-mer deletion", "Worst 2-mer deletion", "Worst 2-mer deletion from " + FILE ,"2-mer del", "WORST2MER");
		p("Created WorstDeletionStats");
	}

	public boolean isInitOk() {
		return !initBad;
	}

        /**
         * A second call returns true even if the first one failed; callers check isInitOk for the
         * failure.
         */
        public boolean init() {
		p("======= init WorstDeletionStats called ==========");
                if (initDone) {
                    return true;
                }
                // Set before the checks, so a failed init is not retried.
                initDone = true;
		p("======= init WorstDeletionStats ==========");
                // For plugin dir /a/plugins/X and read group index 3 this resolves to
                // /a/plugins/1_Torrent_Accuracy_out/barcode_3/kmer_indel_rates/results.json.
                File dir = new File(exp.getPluginDir());
                dir = dir.getParentFile();
		String tadir = dir.toString() + "/" + ACCURACY_DIR;
		if (!FileUtils.exists(tadir)) {
			err("Cannot find 1_Torrent_Accuracy_out output folder, plugin may not have run yet: " + tadir);
                        initBad = true;
			return false;
		}
	
		if (exp.getDatasets() == null || exp.getDatasets().getReadGroups() == null) {
			err("No read groups, won't read position error stats");
                        initBad = true;
			return false;
		}

		for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
			String resfile = tadir + "/barcode_" + rg.getIndex() + "/" + FILE;
			// Read groups without a results file are skipped and keep no worst 5-mer, so their
			// result stays unset.
			if (!FileUtils.exists(resfile)) continue;
			p("Found results  " + resfile + ":" + rg.getName());
			String content = FileTools.getFileAsString(resfile);
			parseJson(rg,content);
		}
		initDone = true;
		return true;
	}


	/**
	 * Any JSON error is logged rather than thrown, and the read group then keeps whatever worst
	 * 5-mer it already had.
	 */
	private void parseJson(ReadGroup rg, String content) {
		// content looks like this:
		/*
    "del_2_in_5_mean_all":
        {
        "AAAAA": 0.00139157221545312,
        "AAAAT": 0.00427770300861346,
        "AAAAC": 0.00489244446941804,
		...
		*/
		String key = "del_2_in_5_mean_all";
		String one5mer;
		// Starting at 0 means only positive rates can be chosen; if every rate is 0, no worst
		// 5-mer is recorded.
		double max = 0;
		double err;
		String worst5mer = null;
		try {
			JSONObject js = new JSONObject(content);
			if (js.has(key)) {
				JSONObject fivemers = js.getJSONObject(key);
				if (fivemers != null) {
					JSONArray names = fivemers.names();
					if (names != null) {
						for (int i=0;i<names.length();i++) {
							one5mer = names.getString(i);
							if (one5mer != null) {
								try {
									err = fivemers.getDouble(one5mer);
									p("Got 5mer " + one5mer + " with err  " + err + "  for rg " + rg.getName());
									// Strict comparison keeps the first 5-mer seen when rates tie.
									if (err> max) {
										max = err;
										worst5mer = one5mer;
									}
								} catch (Exception e) {
									err("Could not get 5mer error out of fivemers " + fivemers);
								}
							}
						}
					} else {
						p("Got no fivemer names for " + js + ", rg " + rg.getName());
					}
				} else {
					p("Got no fivemer  for " + js + ", rg " + rg.getName());
				}

			} else {
				p("Did not find key " + key + " for " + rg.getName() + " in json file " + FILE);
			}
		} catch (Exception e) {
			err("Problem with json: " + content + ", " + ErrorHandler.getString(e));
		}
		if (worst5mer != null) {
			p("Worst 5mer=" + worst5mer);
			rg.setWorst5mer(worst5mer);
			rg.setWorst5merError(max);
		} else {
			p("Could not find worst5mer in " + FILE);
		}
	}


	public boolean isPercentage() {
		return true;
	}

	public String getResults(StatResult res) {
		if (!res.hasResult()) {
			return "NA";
		}
		// A zero result prints as plain "0" without the 5-mer; other values print formatted,
		// followed by the 5-mer in brackets.
		if (res.getResultvalue()== 0) return "0";
		return getFormat().format(res.getResultvalue()) + "(" + res.getGroup().getWorst5mer() + ")";
	}

	public String getHeader() {
		return getName() + "%";
	}

	/**
	 * Contributes nothing per alignment, because the value comes entirely from the file read
	 * during init.
	 */
	public double compute(Alignment al, StatResult res) {
		return 0;
	}

	public void computeFinalResult(StatResult res) {
		// take the worst 5-mer found during init as the result
		ReadGroup rg = res.getGroup();
		// Without a worst 5-mer the result is left untouched, so getResults shows "NA" if it has
		// no result.
		if (rg.getWorst5mer() != null) {
			res.setResultvalue(rg.getWorst5merError());
			res.setResultdetail(rg.getWorst5mer());
		}
	}
}
