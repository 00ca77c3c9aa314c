package com.welvonix.utils.stats;

import java.util.ArrayList;

/** The values whose distribution a histogram shows */
public class XYStats {

	private final ArrayList<Double> values = new ArrayList<Double>();

	/**
	 * Each call builds a new histogram from the values held at that moment.
	 */
	public HistoStatistics createStatistics() {
		return new HistoStatistics(values);
	}
}
