package com.welvonix.utils.io;

import java.io.File;

public class FileUtils {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean canWrite(String path) {
		return new File(path).canWrite();
	}

	/** @return true if s starts with a scheme such as http:// */
	public static boolean isUrl(String s) {
		// The whole string must match, so the scheme must come first: "C:\\dir" is not a URL.
		return s.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
	}
}
