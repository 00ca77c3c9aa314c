/*
 * Parses the read_groups object of a JSON text into one ReadGroup per key and keeps them in a
 * single list ordered by each group's index.
 */
package com.welvonix.expmodel;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

/** The read groups of datasets_basecaller.json, by index */
public class Datasets {

	private final ArrayList<ReadGroup> readGroups = new ArrayList<ReadGroup>();

	public Datasets(String json) {
		JSONObject groups = new JSONObject(json).getJSONObject("read_groups");
		for (String name : groups.keySet()) {
			readGroups.add(new ReadGroup(name, groups.getJSONObject(name)));
		}
		// org.json returns keys in no set order, so sorting makes list position follow index; with
		// indices 0, 1 and 2, position i holds index i.
		readGroups.sort(Comparator.comparingInt(ReadGroup::getIndex));
	}

	public int getNrReadGroups() {
		return readGroups.size();
	}

	public ArrayList<ReadGroup> getReadGroups() {
		return readGroups;
	}

	public ReadGroup getReadGroup(int i) {
		return readGroups.get(i);
	}
}
