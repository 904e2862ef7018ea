/*
 * Declares a one-method interface that takes and returns a String.
 */
package com.dranenex.http.utils;

public interface Testaa {
	public String te(String t);
}
