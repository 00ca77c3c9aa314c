/*
 * Reads a systematic error analysis results.json once into static state shared by all instances,
 * then stores each instance's metric for every read group so computeFinalResult can copy it into a
 * StatResult. These static fields are separate from those of the coverage statistics, so the two
 * files are parsed independently. init must come first. Lookups use the barcodes object when the
 * file has one and the top-level object otherwise.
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

public class SystematicErrorStats extends StatType {

	boolean testing = false;
	/**
	 * Set only after the folder and read-group checks pass, so a failed init is retried on the
	 * next call.
	 */
	static boolean initDone = false;
	static boolean initBad = false;
	static String content;
	static JSONObject js;
	static boolean hasBarCodes = false;

	public SystematicErrorStats(String shortname, String name, String desc) {
		super(shortname, name, desc, "SE" + shortname,"SE");
        
	}

	@Override
	public boolean isInitOk() {
		return !initBad;
	}

	@Override
	public boolean init() {
		if (!initDone) {
			p("======= init SystematicErrorStats called ==========");
			File dir = new File(exp.getPluginDir());
			dir = dir.getParentFile();
			// Looks in SystematicErrorAnalysis_out beside the plugin directory, not inside it.
			String sedir = dir.toString() + "/SystematicErrorAnalysis_out";
			if (!FileUtils.exists(sedir)) {
				err("Cannot find SystematicErrorAnalysis_out output folder, plugin may not have run yet: " + sedir);
				initBad = true;
				return false;
			}
			if (exp.getDatasets() == null || exp.getDatasets().getReadGroups() == null) {
				err("No read groups, won't read SystematicErrorAnalysis_out accuracy");
				initBad = true;
				return false;
			}
			String sefile = sedir + "/results.json";
			// A missing results file is not a failure: init still returns true, but js stays null
			// and no values are stored.
			if (!FileUtils.exists(sefile)) {
				p("No SystematicErrorAnalysis_out results  " + sefile);
			} else {
				p("Found SystematicErrorAnalysis_out results");
				content = FileTools.getFileAsString(sefile);
				if (content != null) {
					try {

						js = new JSONObject(content);
						if (js.has("barcodes")) {
							js = js.getJSONObject("barcodes");
							hasBarCodes = true;
						} else {
							js = new JSONObject(content);
							p("Found no barcodes section in json: \n" + content);
						}
					} catch (JSONException ex) {
						p("Was unable to parse content in SystematicErrorAnalysis_out " + content);
					}

				}
			}
			initDone = true;
		}
		if (js != null) {
			for (ReadGroup rg : exp.getDatasets().getReadGroups()) {
				this.parseSeJson(rg);
			}

		}

		return true;
	}

	private void parseSeJson(ReadGroup rg) {

		try {
			String key = super.getShortname();
			JSONObject perbar = js;
			if (hasBarCodes) {
				// When the barcode is absent, the lookup continues on the whole barcodes object,
				// which normally lacks the key, so it only logs.
				if (js.has(rg.getBarcodeName())) {

					perbar = js.getJSONObject(rg.getBarcodeName());

				} else {
					p("Found no js object for barcode " + rg.getBarcodeName());

				}
			}
			if (perbar.has(key)) {
				String sval = perbar.getString(key);
				// A value equal to the key name itself is skipped; there is no percent stripping,
				// and an unparsable value stores nothing, unlike the coverage statistics, which
				// store 0.
				if (sval == null || sval.equals(key))
					return;
				try {
					double res = Double.parseDouble(sval);
					rg.addValue(key, res);
				} catch (Exception e) {
					p("Could not get double from " + sval);
				}
			} else {
				p("Found no " + key + " for barcode " + rg.getBarcodeName());

			}
		} catch (Exception e) {
			err("Problem with json: " + content + ", " + ErrorHandler.getString(e));
		}

	}

	@Override
	public String getResults(StatResult res) {
		if (!res.hasResult())
			return "NA";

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

		return 0;
	}

	@Override
	public void computeFinalResult(StatResult res) {
		ReadGroup rg = res.getGroup();
		// Unlike the coverage variant it does not check the key map; a stored 0 is not copied.
		if (rg != null) {
			double val = rg.getValue(super.getShortname());
			if (val != 0)
				res.setResultvalue(val);
		}
	}

}
