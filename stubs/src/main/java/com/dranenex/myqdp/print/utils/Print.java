// Stand-in for the framework's console logger: prints one line per message with its level.
package com.dranenex.myqdp.print.utils;

public class Print {

	public static void info(Object message) {
		print("INFO", message);
	}

	public static void warn(Object message) {
		print("WARN", message);
	}

	public static void error(Object message) {
		print("ERROR", message);
	}

	public static void debug(Object message) {
		print("DEBUG", message);
	}

	private static void print(String level, Object message) {
		System.out.println("[" + level + "] " + message);
	}
}
