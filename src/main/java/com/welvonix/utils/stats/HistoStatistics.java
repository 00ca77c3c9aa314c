package com.welvonix.utils.stats;

import java.util.List;

/** Counts values in equal buckets from 0 to their maximum */
public class HistoStatistics {

	private static final int NR_BUCKETS = 20;
	/**
	 * One slot more than NR_BUCKETS, because the maximum lands in bucket maxx / width = 20.
	 */
	private final int[] counts = new int[NR_BUCKETS + 1];
	private double average, maxx, width = 1;

	HistoStatistics(List<Double> values) {
		for (double v : values) {
			average += v / values.size();
			maxx = Math.max(maxx, v);
		}
		// With no positive value, width stays 1. E.g. a maximum of 10 gives width 0.5, so 3.2 goes
		// to bucket 6.
		if (maxx > 0) {
			width = maxx / NR_BUCKETS;
		}
		for (double v : values) {
			// Negative values are counted in bucket 0.
			counts[computeBucket(Math.max(0, v))]++;
		}
	}

	public double getAverage() {
		return average;
	}

	public double getMaxx() {
		return maxx;
	}

	public int computeBucket(double x) {
		return (int) (x / width);
	}

	/** @return the lowest value of bucket b */
	public double getX(int b) {
		return b * width;
	}

	/** @return how many values fell into bucket b */
	public double getY(int b) {
		return counts[b];
	}

	public int getNrBuckets() {
		return counts.length;
	}
}
