// Stand-in for the framework's text encryption with a password.
package com.dranenex.encryption;

public interface Encryption {

	String encryptStr(String text, String password) throws Exception;

	String decryptStr(String text, String password) throws Exception;
}
