// Stand-in for the framework's database of the RPC node: the same database as DBManager.
package com.dranenex.rpc.auth;

import com.dranenex.rpc.db.DBManager;

public class RPCDBManager extends DBManager {
}
