/*
 * Loads a coverage analysis results.json once into static state shared by every instance, then for
 * each read group stores one named metric in that group's value map, which computeFinalResult
 * later copies into a StatResult. init must run before computeFinalResult. It finds the results
 * folder beside the plugin directory, parses the JSON, and uses its barcodes object when there is
 * one. Each instance then looks up its own short name, or its alternate key, for each barcode.
 * compute does no per-alignment work.
 */
package com.welvonix.stats;

import com.welvonix.expmodel.ReadGroup;
import org.json.JSONException;
import org.json.JSONObject;
import com.welvonix.utils.ErrorHandler;
import com.welvonix.utils.io.FileTools;
import com.welvonix.utils.io.FileUtils;

import java.io.File;

import org.welvonix.seq.alignment.Alignment;

public class CoverageAnalysisStats extends StatType {

	boolean testing = false;
	/**
	 * Static, so the file is parsed at most once for all instances; it is set only after the
	 * early-failure checks pass, so a failed init is retried on the next call.
	 */
	static boolean initDone = false;
	/**
	 * Once set it is never cleared, so isInitOk reports failure for every instance.
	 */
	static boolean initBad = false;
	static String content;
	/**
	 * Holds the barcodes object when the file has one, otherwise the whole document; stays null
	 * when the file is missing or unparsable, and then init skips all lookups.
	 */
	static JSONObject js;
	static boolean hasBarCodes = false;
	/**
	 * Fallback key, read as a JSON number when the short-name key is absent; may be null.
	 */
	private String alternate;

	public CoverageAnalysisStats(String shortname, String name, String desc, String alternate) {
		super(shortname, name, desc, "CA" + shortname, "CA");
		this.alternate = alternate;
	}

	@Override
	public boolean isInitOk() {
		return !initBad;
	}

	@Override
	public boolean init() {
		if (!initDone) {
			p("======= init CoverageAnalysisStats called ==========");
			File dir = new File(exp.getPluginDir());
			// The results folder is a sibling of the plugin directory: for plugin dir a/b it looks
			// in a/coverageAnalysis_out.
			dir = dir.getParentFile();
			String cadir = dir.toString() + "/coverageAnalysis_out";
			if (!FileUtils.exists(cadir)) {
				err("Cannot find coverageAnalysis_out output folder, plugin may not have run yet: " + cadir);
				initBad = true;
				return false;
			}
			if (exp.getDatasets() == null || exp.getDatasets().getReadGroups() == null) {
				err("No read groups, won't read coverageAnalysis_out accuracy");
				initBad = true;
				return false;
			}
			String cafile = cadir + "/results.json";
			if (!FileUtils.exists(cafile)) {
				p("No coverageanalysis results  " + cafile);
			} else {
				p("Found coverageanalysis results");
				content = FileTools.getFileAsString(cafile);
				if (content != null) {
					p("Got CoverageAnalysis json:\n" + content);
					try {

						js = new JSONObject(content);
						if (js.has("barcodes")) {
							js = js.getJSONObject("barcodes");
							hasBarCodes = true;
							p("Found barcodes section");
						} else {
							js = new JSONObject(content);
							p("Found no barcodes section in json: \n" + content);
						}
					} catch (JSONException ex) {
						p("Was unable to parse content " + content);
					}

				}
			}
			initDone = true;
		}
		// Runs on every init call, even after the file was parsed earlier, so each instance stores
		// its own key for all read groups.
		if (js != null) {
			for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
				this.parseCaJson(rg);
			}
		}

		return true;
	}

	// also tries the alternate name if the key is not found
	private void parseCaJson(ReadGroup rg) {

		try {
			String key = super.getShortname();
			JSONObject perbar = js;
			if (hasBarCodes) {
				if (js.has(rg.getBarcodeName())) {
					perbar = perbar.getJSONObject(rg.getBarcodeName());
				} else {
					p("Found no object for barcode=" + rg.getBarcodeName());
				}
			} else {
				p("Got NO barcodes in json");
			}
			// Also descends by barcode name when there is no barcodes section, or when the barcode
			// object nests itself again under the same name.
			if (perbar.has(rg.getBarcodeName())) {
				perbar = perbar.getJSONObject(rg.getBarcodeName());
			}
			if (perbar.has(key)) {
				// The primary value is read as a string and a trailing percent sign is stripped,
				// so "95.3%" becomes 95.3; if parsing fails d stays 0 and that 0 is still stored.
				String res = (String) perbar.get(key);
				double d = 0;
				if (res != null && res.endsWith("%")) {
					res = res.substring(0, res.length() - 1);
				}
				try {
					d = Double.parseDouble(res);
				} catch (Exception e) {
					p("Could not parse " + res + " to double for key " + key);
				}

				rg.addValue(key, d);
			} else if (alternate != null && perbar.has(alternate)) {

				double res = perbar.getDouble(alternate);
				rg.addValue(key, res);
				p("Got result " + res + "  for alternate " + alternate + "  and rg " + rg.getName());
			} else {
				if (alternate != null)
					p("Found no " + key + "or " + alternate + "  for barcode " + rg.getBarcodeName() + ", in perbar json");
				else
					p("Found no " + key + " for barcode " + rg.getBarcodeName() + ", in perbar json");

			}
		} catch (Exception e) {
			err("Problem with json: " + content + ", " + ErrorHandler.getString(e));
			// Clearing content makes later error messages from any instance print an empty
			// document.
			content = "";
		}

	}

	@Override
	public String getResults(StatResult res) {
		if (!res.hasResult())
			return "NA";

		// Zero is printed as a bare "0" rather than through the formatter.
		if (res.getResultvalue() == 0) {
			return "0";

		} else {
			return this.getFormat().format(res.getResultvalue());
		}

	}

	@Override
	public String getHeader() {
		return this.getName() + "%";
	}

	@Override
	public double compute(Alignment al, StatResult res) {

		// Values come from the JSON read in init, not from alignments.
		return 0;
	}

	@Override
	public void computeFinalResult(StatResult res) {
		ReadGroup rg = res.getGroup();
		if (rg != null && rg.getKeymap() != null) {
			double val = rg.getValue(super.getShortname());
			// A stored 0, including one from a failed parse, is not copied, so res is left as it
			// was.
			if (val != 0)
				res.setResultvalue(val);
		}
	}

}
