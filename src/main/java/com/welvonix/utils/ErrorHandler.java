package com.welvonix.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHandler {

	/** @return the exception's stack trace as text */
	public static String getString(Exception e) {
		StringWriter w = new StringWriter();
		// Collects the whole trace, causes included, into the returned text instead of stderr.
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
