package com.dranenex.http.transmit.proxy;

import com.dranenex.http.transmit.TranAuthManager;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.rpc.base.manager.ITranAuthManager;
import com.dranenex.rpc.call.url.entity.UserUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RPC entry point over TranAuthManager. Every call passes send type 0 and a null address.
 */
@RpcClass(value="tranAuthManager",http = true)
public class TranAuthProxy implements ITranAuthManager {

	/**
	 * Map keys are service codes and values are URLs, and each pair becomes one UserUrl. Any
	 * Throwable is printed and passed on to the caller.
	 */
	public boolean addUserUrlServiceCodes(String activateKey, String personId, Map<String, String> urlServiceCodes) throws CustomException {
		System.err.println("---------------> ");
		
		try {
			List<UserUrl> userUrls = new ArrayList<UserUrl>();
			for(String code: urlServiceCodes.keySet()) {
				String url = urlServiceCodes.get(code);
				UserUrl userUrl = new UserUrl(code);
				userUrl.url = url;				
				userUrls.add(userUrl);
			}
			boolean result = TranAuthManager.addUserUrlServices(0,null,activateKey, personId, userUrls);
			System.err.println("aaa" + result);
			return result;
		}catch(Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	/**
	 * Like the add call, these pass exceptions from TranAuthManager through to the caller.
	 */
	public boolean deleteUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes) throws CustomException {
		return TranAuthManager.deleteUserUrlServices(0,null,activateKey,personId, urlServiceCodes);
	}

	public boolean disableUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes) throws CustomException {
		return TranAuthManager.disableUserUrlServices(0,null, activateKey,personId, urlServiceCodes);
	}

	public boolean enableUserUrlServices(String activateKey, String personId, List<String> urlServiceCodes) throws CustomException {
		return TranAuthManager.enableUserUrlServices(0,null,activateKey,personId, urlServiceCodes);
	}
	

}
