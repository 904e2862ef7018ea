// Stand-in for the framework's authorisation levels.
package com.dranenex.rpc.auth;

public enum AuthLevelModel {
	None, User, TableService, All
}
