// Stand-in for the framework's class loader helper.
package com.dranenex.myqdp.classes.utils;

public class ClassInstanceUtls {

	/**
	 * Null for no name; else a new instance made with the public no-argument constructor.
	 */
	public static Object newInstance(String className) throws Exception {
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		return Class.forName(className.trim()).newInstance();
	}
}
