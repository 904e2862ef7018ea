// Stand-in for the framework's unit of database work.
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;

public interface DBexecuteVoid {
	void execute(EntityManager manager) throws CustomException;
}
