package com.welvonix.stats;

import com.welvonix.expmodel.ExperimentContext;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.welvonix.seq.alignment.Alignment;

/**
 * One statistic computed for every read group: a column of the table and one chart.
 */
public abstract class StatType {

	protected ExperimentContext exp;
	private final String shortname, name, description, fileprefix;
	/**
	 * Package-private so AbstractStatsManager.config can set it. It stays true until config runs.
	 */
	boolean visible = true;

	public StatType(String shortname, String name, String description, String fileprefix, String group) {
		this.shortname = shortname;
		this.name = name;
		this.description = description;
		this.fileprefix = fileprefix;
	}

	/** Reads what the type needs; callers check isInitOk */
	public abstract boolean init();

	public abstract boolean isInitOk();

	/** Adds what one alignment of the result's read group contributes */
	public abstract double compute(Alignment al, StatResult res);

	/** Sets the result's value once all alignments are read */
	public abstract void computeFinalResult(StatResult res);

	/** @return the result as the table shows it */
	public abstract String getResults(StatResult res);

	public abstract String getHeader();

	public String getShortname() {
		return shortname;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getFilePrefix() {
		return fileprefix;
	}

	/** @return the CSV column header */
	public String getHeaders() {
		return getHeader();
	}

	public double getResult(StatResult res) {
		return res.getResultvalue();
	}

	public DecimalFormat getFormat() {
		// A new format on each call. "0.####" keeps up to four decimals and drops trailing zeros,
		// so 85.30 prints as "85.3".
		return new DecimalFormat("0.####");
	}

	public boolean isResultVisible() {
		return visible;
	}

	/** @return true if the chart is also written as a block of the plugin's output page */
	public boolean isBlock() {
		return false;
	}

	public String getChartFileName() {
		return fileName() + "_chart.html";
	}

	public String getHistoFileName() {
		return fileName() + "_histo.html";
	}

	public String getChartBlockFileName() {
		return fileName() + "_block.html";
	}

	private String fileName() {
		// For example, "CATarget base coverage at 20x" becomes "CATarget_base_coverage_at_20x".
		return fileprefix.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/**
	 * @return this type's member of the JSON statinfo: its name and the value of each read group
	 *         with a result, by read group index
	 */
	public String getJsonResult(ArrayList<StatResult> list, int tab, boolean justGoodSet) {
		JSONObject values = new JSONObject();
		for (StatResult res : list) {
			// A result without a value is left out instead of being written as 0.
			if (res.hasResult() && (res.getGroup().isGoodSet() || !justGoodSet)) {
				// Keys are read group indexes as strings. If two groups share an index, only the
				// later value is kept.
				values.put("" + res.getGroup().getIndex(), getResult(res));
			}
		}
		// tab counts eight-space indents. JSONObject.quote escapes the name, so quotes in it stay
		// valid JSON.
		return "        ".repeat(tab) + JSONObject.quote(name) + ": " + values;
	}

	protected void p(String msg) {
		// Every message goes both to standard out and to the logger at INFO.
		System.out.println(getClass().getSimpleName() + ": " + msg);
		Logger.getLogger(getClass().getName()).log(Level.INFO, msg);
	}

	protected void err(String msg) {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, msg);
	}
}
