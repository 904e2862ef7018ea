// Stand-in for the framework's database access: JPA (Hibernate) on the MariaDB database that
// rpc-config.properties names, persistence unit "rpc".
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

public class DBManager {

	private static EntityManagerFactory factory;

	public static synchronized void init(String url, String user, String password) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("javax.persistence.jdbc.url", url);
		properties.put("javax.persistence.jdbc.user", user);
		properties.put("javax.persistence.jdbc.password", password);
		factory = Persistence.createEntityManagerFactory("rpc", properties);
	}

	/**
	 * A new EntityManager; the caller closes it.
	 */
	public static EntityManager get() {
		return factory.createEntityManager();
	}

	/**
	 * Runs the work in one transaction, rolled back when it throws.
	 */
	public static void execute(DBexecuteVoid work) throws CustomException {
		EntityManager manager = get();
		EntityTransaction transaction = manager.getTransaction();
		try {
			transaction.begin();
			work.execute(manager);
			transaction.commit();
		} finally {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			manager.close();
		}
	}
}
