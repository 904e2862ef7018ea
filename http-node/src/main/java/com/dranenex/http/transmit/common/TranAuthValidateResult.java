package com.dranenex.http.transmit.common;

import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.call.url.entity.UserUrl;

/**
 * Holds a User that is fixed at construction, plus the UserUrl it was checked against, which stays
 * null unless the second constructor is used.
 */
public class TranAuthValidateResult {
	
	public final User user;
	public UserUrl userUrl;
	
	public TranAuthValidateResult(User user) {
		this.user = user;
	}
	
	public TranAuthValidateResult(User user,UserUrl userUrl) {
		this(user);
		this.userUrl = userUrl;
	}	
}
