/*
 * Coverage statistic for the 20x target base metric, with the plain base-coverage key as fallback.
 */
package com.welvonix.stats;

public class CoverageAt20xStats  extends CoverageAnalysisStats {
		static final String NAME="Target base coverage at 20x";
		static final String ALTERNATE="Base coverage at 20x";
		public CoverageAt20xStats() {
			super(NAME,NAME,NAME,ALTERNATE);}
		
		
	}
