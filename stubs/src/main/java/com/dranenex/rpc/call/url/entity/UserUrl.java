// Stand-in for the framework's URL permission entity (table user_url): which service code a user
// may call, the URL it forwards to, its status and validity window.
package com.dranenex.rpc.call.url.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "user_url")
public class UserUrl implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	public UserUrlPK id = new UserUrlPK();
	public String url;
	public String status = "启用";
	@Column(name = "start_date")
	public String startDate;
	@Column(name = "end_date")
	public String endDate;
	public int limit_;

	public UserUrl() {
	}

	public UserUrl(String serviceCode) {
		id.serviceCode = serviceCode;
	}
}
