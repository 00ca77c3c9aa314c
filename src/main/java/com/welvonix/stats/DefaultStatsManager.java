package com.welvonix.stats;

import com.welvonix.expmodel.ExperimentContext;

/** The stat types that read the results of the other analyses of a run */
public class DefaultStatsManager extends AbstractStatsManager {

	public DefaultStatsManager(ExperimentContext exp) {
		types.add(new WorstDeletionStats());
		types.add(new CoverageAt20xStats());
		types.add(new SystematicErrorStats("Systematic error", "Systematic error", "Percent of bases with a systematic error, from SystematicErrorAnalysis"));
		// Each type gets the context before init, because init reads exp. config then hides the
		// types whose init failed.
		for (StatType type : types) {
			type.exp = exp;
			type.init();
			config(type);
		}
	}
}
