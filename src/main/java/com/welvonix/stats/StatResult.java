package com.welvonix.stats;

import com.welvonix.expmodel.ReadGroup;
import com.welvonix.utils.stats.StatPoint;
import com.welvonix.utils.stats.XYStats;

/** The result of one stat type for one read group */
public class StatResult {

	private final StatType type;
	private final ReadGroup group;
	/**
	 * Created with the result and never replaced. computeFinalResults finalises it before the
	 * type's final result is computed.
	 */
	private final StatPoint stats = new StatPoint();
	private XYStats xystats;
	private double resultvalue;
	private String resultdetail;
	private boolean hasResult;

	public StatResult(StatType type, ReadGroup group) {
		this.type = type;
		this.group = group;
	}

	public StatType getType() {
		return type;
	}

	public ReadGroup getGroup() {
		return group;
	}

	public boolean hasResult() {
		return hasResult;
	}

	public double getResultvalue() {
		return resultvalue;
	}

	public void setResultvalue(double resultvalue) {
		// Any set, including one to 0, marks the result as present. Nothing clears the mark.
		this.resultvalue = resultvalue;
		hasResult = true;
	}

	public void setResultdetail(String resultdetail) {
		this.resultdetail = resultdetail;
	}

	public StatPoint getStats() {
		return stats;
	}

	/** @return the values for a histogram, or null if the type collects none */
	public XYStats getXystats() {
		return xystats;
	}
}
