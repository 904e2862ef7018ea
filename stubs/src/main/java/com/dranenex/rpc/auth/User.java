// Stand-in for the framework's user entity (table t_user). A user made from a person id gets that
// id, and as key the digest of it: the person id is the key the user presents.
package com.dranenex.rpc.auth;

import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_user")
public class User {

	@Id
	private String id;
	@Column(name = "person_id")
	private String personId;
	@Column(name = "user_key")
	private String userKey;
	private String password;
	private String status;
	private int auth;
	private int limit_;
	@Column(name = "create_time")
	private String createTime;
	@Column(name = "update_time")
	private String updateTime;
	@Column(name = "active_time")
	private String activeTime;

	public User() {
	}

	public User(String personId, String createTime, String updateTime, String activeTime, String status) {
		this.id = personId;
		this.personId = personId;
		this.userKey = RpcEncryptionUtils.enc(personId);
		this.createTime = createTime;
		this.updateTime = updateTime;
		this.activeTime = activeTime;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getPersonId() {
		return personId;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getPassword() {
		return password;
	}

	public String getStatus() {
		return status;
	}

	public int getAuth() {
		return auth;
	}

	public int getLimit_() {
		return limit_;
	}
}
