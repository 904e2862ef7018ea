// Stand-in for the framework's key of a user's URL permission: user id and service code.
package com.dranenex.rpc.call.url.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class UserUrlPK implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "user_id")
	public String userId;
	@Column(name = "service_code")
	public String serviceCode;

	@Override
	public boolean equals(Object other) {
		return other instanceof UserUrlPK && Objects.equals(userId, ((UserUrlPK) other).userId)
				&& Objects.equals(serviceCode, ((UserUrlPK) other).serviceCode);
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, serviceCode);
	}

	@Override
	public String toString() {
		return userId + "|" + serviceCode;
	}
}
