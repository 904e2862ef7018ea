// Stand-in for the framework's user registry: the users of t_user, keyed by the digest of their
// key.
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.db.DBManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

public class AuthManager {

	public static Map<String, User> userMap = new ConcurrentHashMap<String, User>();

	public static void load() {
		for (User user : query("from User", null)) {
			userMap.put(user.getUserKey(), user);
		}
	}

	public static User getUser(String userKey) {
		return userKey == null ? null : userMap.get(RpcEncryptionUtils.enc(userKey));
	}

	/**
	 * Send type 0 looks the user up by person id, any other by user key (digest); one not yet in
	 * memory is read from t_user. Null when there is none.
	 */
	public static User personId2userId(int sendType, String id) {
		for (User user : userMap.values()) {
			if (id.equals(sendType == 0 ? user.getPersonId() : user.getUserKey())) {
				return user;
			}
		}
		List<User> users = query("from User where " + (sendType == 0 ? "personId" : "userKey") + " = ?1", id);
		if (users.isEmpty()) {
			return null;
		}
		userMap.put(users.get(0).getUserKey(), users.get(0));
		return users.get(0);
	}

	public static User personId2userId(int sendType, String id, String action) throws CustomException {
		User user = personId2userId(sendType, id);
		if (user == null) {
			throw new CustomException(SystemCodeManager.AuthNoUser.getKey(), SystemCodeManager.AuthNoUser.getMessage() + action);
		}
		return user;
	}

	private static List<User> query(String jpql, String value) {
		EntityManager manager = DBManager.get();
		try {
			javax.persistence.TypedQuery<User> query = manager.createQuery(jpql, User.class);
			return value == null ? query.getResultList() : query.setParameter(1, value).getResultList();
		} finally {
			manager.close();
		}
	}
}
