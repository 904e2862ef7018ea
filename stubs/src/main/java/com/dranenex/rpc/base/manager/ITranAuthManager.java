// Stand-in for the framework's interface of the user URL permission service ("tranAuthManager").
package com.dranenex.rpc.base.manager;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;
import java.util.Map;

public interface ITranAuthManager {

	boolean addUserUrlServiceCodes(String activateKey, String personId, Map<String, String> urlServiceCodes)
			throws CustomException;

	boolean deleteUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes)
			throws CustomException;

	boolean disableUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes)
			throws CustomException;

	boolean enableUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes)
			throws CustomException;
}
