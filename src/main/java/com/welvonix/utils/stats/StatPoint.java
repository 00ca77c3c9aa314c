/*
 * Computes the population mean, standard deviation and maximum of its values. The getters return
 * the results of the last computeStats call, or 0 before the first one.
 */
package com.welvonix.utils.stats;

import java.util.ArrayList;

/** Mean, standard deviation and maximum of a list of values */
public class StatPoint {

	private final ArrayList<Double> values = new ArrayList<Double>();
	private double mean, stddev, max;

	public void computeStats() {
		double sum = 0, sumsq = 0;
		// Because max starts at 0, a list of only negative values reports a maximum of 0.
		max = 0;
		for (double v : values) {
			sum += v;
			sumsq += v * v;
			max = Math.max(max, v);
		}
		// An empty list divides by 1, giving mean 0 and standard deviation 0 instead of NaN.
		int n = Math.max(1, values.size());
		mean = sum / n;
		// The clamp keeps a tiny negative variance caused by rounding away from sqrt, which would
		// return NaN.
		stddev = Math.sqrt(Math.max(0, sumsq / n - mean * mean));
	}

	public double getMean() {
		return mean;
	}

	public double getStdDev() {
		return stddev;
	}

	public double getMax() {
		return max;
	}

	public int getNrValues() {
		return values.size();
	}

	public int size() {
		return values.size();
	}
}
