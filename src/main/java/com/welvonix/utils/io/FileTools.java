/*
 * Static helpers for UTF-8 text in files and streams. Read and write failures are logged at SEVERE
 * with the stack trace and are not thrown; failed reads return null.
 */
package com.welvonix.utils.io;

import com.welvonix.utils.ErrorHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTools {

	public static String addSlashOrBackslash(String dir) {
		// Either separator counts, so "out\" is returned unchanged while "out" becomes "out/".
		if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir;
		}
		return dir + "/";
	}

	/** Writes text to file, replacing what it held */
	public static void writeStringToFile(String file, String text) {
		writeStringToFile(file, text, false);
	}

	public static void writeStringToFile(String file, String text, boolean append) {
		// With append false the file is truncated first. Try-with-resources closes the stream even
		// when the write fails.
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			err("Could not write " + file + ": " + ErrorHandler.getString(e));
		}
	}

	public static String getIsAsString(InputStream is) {
		// The given stream is closed here, so callers cannot reuse it afterwards.
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			err("Could not read stream: " + ErrorHandler.getString(e));
			return null;
		}
	}

	/** @return the file's content, or null when it can't be read */
	public static String getFileAsString(String file) {
		try {
			// Bytes that are not valid UTF-8 raise an IOException, so that case also returns null.
			return Files.readString(Path.of(file));
		} catch (IOException e) {
			err("Could not read " + file + ": " + ErrorHandler.getString(e));
			return null;
		}
	}

	private static void err(String msg) {
		Logger.getLogger(FileTools.class.getName()).log(Level.SEVERE, msg);
	}
}
