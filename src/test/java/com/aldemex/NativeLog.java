package com.aldemex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads the calls that the native game's stand-in logged (GAME_STANDIN_LOG). */
public class NativeLog {

	private static File file() {
		return new File(System.getenv("GAME_STANDIN_LOG"));
	}

	public static void clear() {
		file().delete();
	}

	public static List<String> lines() {
		try {
			return file().exists() ? Files.readAllLines(file().toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first logged line that starts with "native " + call, or null. */
	public static String find(String call) {
		for (String line : lines())
			if (line.startsWith("native " + call))
				return line;
		return null;
	}
}
