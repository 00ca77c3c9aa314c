package com.welvonix.utils;

public class StringTools {

	/** @return s with every literal occurrence of what replaced by with */
	public static String replace(String s, String what, String with) {
		// Plain text, not a regex; a null argument throws NullPointerException.
		return s.replace(what, with);
	}
}
