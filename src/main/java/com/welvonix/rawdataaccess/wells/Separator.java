package com.welvonix.rawdataaccess.wells;

import com.welvonix.expmodel.ExperimentContext;

/** Separates the wells of an experiment; StatsComputer only creates it */
public class Separator {

	/**
	 * Holds no state. The context passed in is not kept.
	 */
	public Separator(ExperimentContext exp) {
	}
}
