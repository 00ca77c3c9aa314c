package com.welvonix.stats;

import java.util.ArrayList;

/** Chooses the stat types of a run and which of them are shown */
public abstract class AbstractStatsManager {

	protected final ArrayList<StatType> types = new ArrayList<StatType>();

	public ArrayList<StatType> getStatTypes() {
		return types;
	}

	/** Shows a type only if its init was ok */
	public void config(StatType type) {
		// CSV and HTML output call this again, so visibility always follows the type's current
		// isInitOk.
		type.visible = type.isInitOk();
	}

	/** @return true if read groups without a barcode name are shown too */
	public boolean showNull() {
		return false;
	}
}
