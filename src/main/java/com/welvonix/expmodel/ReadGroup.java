/*
 * Holds one read group. Its identity fields are read once from its JSON entry. Counts,
 * percentages, a barcode well mask and named values are set after construction and read back for
 * reports. toShortString renders the counts and percentages as text lines.
 */
package com.welvonix.expmodel;

import com.welvonix.rawdataaccess.wells.BitMask;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONObject;

/** One read group (barcode) of a run, with the counts and values computed for it */
public class ReadGroup {

	private final String name, barcodeName, barcodeSequence, barcodeAdapter, description;
	private final int index;
	private int readCount, nrkeypass, nrbadkey, nrbadres, nrshort;
	/**
	 * All counts and percentages stay 0 until their setters are called.
	 */
	private double relLoading, loading, enrichment, poly, density, worst5merError;
	private String worst5mer;
	private BitMask barcodemask;
	/**
	 * Starts true, and only setGoodSet clears it.
	 */
	private boolean goodSet = true;
	/**
	 * Created on the first addValue, so getKeymap returns null until a value is added.
	 */
	private HashMap<String, Double> keymap;

	/** @param js the group's entry in datasets_basecaller.json */
	public ReadGroup(String name, JSONObject js) {
		this.name = name;
		// optInt gives 0 when the key is missing or not a number, so groups without an index all
		// sort together at 0.
		index = js.optInt("index");
		// A missing key yields null rather than an empty string, so a group such as RUN.nomatch
		// has a null barcode name.
		barcodeName = js.optString("barcode_name", null);
		barcodeSequence = js.optString("barcode_sequence", null);
		barcodeAdapter = js.optString("barcode_adapter", null);
		description = js.optString("description", null);
		// This is only a starting value; setReadCount overwrites it.
		readCount = js.optInt("read_count");
	}

	public String getName() {
		return name;
	}

	public int getIndex() {
		return index;
	}

	public String getBarcodeName() {
		return barcodeName;
	}

	public String getBarcodeSequence() {
		return barcodeSequence;
	}

	public String getBarcodeAdapter() {
		return barcodeAdapter;
	}

	public String getDescription() {
		return description;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public BitMask getBarcodemask() {
		return barcodemask;
	}

	public void setBarcodemask(BitMask barcodemask) {
		this.barcodemask = barcodemask;
	}

	public boolean isGoodSet() {
		return goodSet;
	}

	public void setGoodSet(boolean goodSet) {
		this.goodSet = goodSet;
	}

	public void setNrkeypass(int nrkeypass) {
		this.nrkeypass = nrkeypass;
	}

	public void setNrbadkey(int nrbadkey) {
		this.nrbadkey = nrbadkey;
	}

	public void setNrbadres(int nrbadres) {
		this.nrbadres = nrbadres;
	}

	public void setNrshort(int nrshort) {
		this.nrshort = nrshort;
	}

	public void setRelLoading(double relLoading) {
		this.relLoading = relLoading;
	}

	public void setLoading(double loading) {
		this.loading = loading;
	}

	public void setEnrichment(double enrichment) {
		this.enrichment = enrichment;
	}

	public void setPoly(double poly) {
		this.poly = poly;
	}

	public void setDensity(double density) {
		this.density = density;
	}

	public String getWorst5mer() {
		return worst5mer;
	}

	public void setWorst5mer(String worst5mer) {
		this.worst5mer = worst5mer;
	}

	public double getWorst5merError() {
		return worst5merError;
	}

	public void setWorst5merError(double worst5merError) {
		this.worst5merError = worst5merError;
	}

	public void addValue(String key, double d) {
		if (keymap == null) {
			keymap = new HashMap<String, Double>();
		}
		// A second put under the same key replaces the earlier value.
		keymap.put(key, d);
	}

	/** @return the value stored under key, or 0 */
	public double getValue(String key) {
		// A map that was never created and a missing key both read as 0, so an absent value looks
		// the same as a stored 0.
		if (keymap == null || !keymap.containsKey(key)) {
			return 0;
		}
		return keymap.get(key);
	}

	public HashMap<String, Double> getKeymap() {
		return keymap;
	}

	/** @return the name, reads, counts and percentages, with nl between them */
	public String toShortString(String nl) {
		// "0.##" keeps at most two decimals and drops trailing zeros: 3.14159 prints as "3.14" and
		// 7.0 prints as "7".
		DecimalFormat f = new DecimalFormat("0.##");
		// Nothing here multiplies by 100, so a stored 0.5 prints as "0.5%".
		return name + nl + "Reads: " + readCount + nl + "Key pass: " + nrkeypass + nl + "Bad key: " + nrbadkey
				+ nl + "Bad residual: " + nrbadres + nl + "Short: " + nrshort + nl + "Loading: " + f.format(loading) + "%"
				+ nl + "Relative loading: " + f.format(relLoading) + "%" + nl + "Enrichment: " + f.format(enrichment) + "%"
				+ nl + "Polyclonal: " + f.format(poly) + "%" + nl + "Density: " + f.format(density) + "%";
	}
}
