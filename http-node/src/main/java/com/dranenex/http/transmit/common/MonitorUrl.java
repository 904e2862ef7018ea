/*
 * JPA entity for table t_monitor_url that gathers call statistics for one method and service code
 * at this cluster address. It records total, waiting, timed-out and failed call counts, minimum,
 * maximum and average durations, and the first and last call times. Counter changes go through
 * synchronized methods, while the duration and time setters apply their own rules. The values -1
 * and "-1" mark a figure that has not been recorded yet.
 */
package com.dranenex.http.transmit.common;

import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.utils.RpcUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_monitor_url")
public class MonitorUrl {

	@Id
	private String id;
	@Column(name = "service_id")
	private String serviceId;//集群地址:模块名称
	
	@Column(name = "method_name")
	private String methodName;//调用方法名称
	@Column(name = "table_service_code")
	private String tableServiceCode;
	
	@Column(name = "min_sync_call_count")
	private int minSyncCallCount = 100;
	
	@Column(name = "call_max_count")
	private long callMaxCount = -1;
	
	@Column(name = "call_count")
	private long callCount = 0;
	
	@Column(name = "call_wait_count")
	private long callWaitCount = 0;
	
	@Column(name = "call_time_out_count")
	private long callTimeOutCount = 0;
	
	@Column(name = "call_error_count")
	private long callErrorCount = 0; 
	
	@Column(name = "call_min_time")
	private int callMinTime = -1;
	@Column(name = "call_max_time")
	private int callMaxTime = -1;
	@Column(name = "call_ave_time")
	private int callAveTime = -1;
	@Column(name = "call_first_time")
	private String callFirstTime = "-1";
	@Column(name = "call_last_time")
	private String callLastTime = "-1";
	
	public MonitorUrl() {
		
	}
	
	/**
	 * The id is built from the cluster address, method name and service code without serviceName,
	 * while serviceId joins the address and serviceName with ":".
	 */
	public MonitorUrl(String serviceName,String methodName,String tableServiceCode) {
		this.setId(RpcUtils.getTableId(RPCParam.getClusterAddr(),methodName,tableServiceCode));
		this.methodName = methodName;
		this.serviceId = RPCParam.getClusterAddr() + ":" + serviceName;
		this.tableServiceCode = tableServiceCode;
	}
	
	
	public synchronized void addCallCount() {
		this.callCount++;
	}

	/**
	 * True adds one waiting call and false removes one; a null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public synchronized void setCallWaitCount(Boolean isAdd) {
		if(isAdd) {
			this.callWaitCount++;
		}else {
			this.callWaitCount--;
		}
		
	}
	
	/**
	 * This unsynchronized overload replaces the counter outright instead of stepping it.
	 */
	public void setCallWaitCount(int count) {
		this.callWaitCount = count;
	}
	
	public synchronized void setCallTimeOutCount() {
		this.callTimeOutCount++;
	}
	
	public synchronized void setCallErrorCount() {
		this.callErrorCount++;
	}
	
	/**
	 * Only the first time is kept: the field takes a value while it is "-1" or null, and later
	 * calls leave it unchanged.
	 */
	public void setCallFirstTime(String time) {
		if("-1".equals(this.callFirstTime)) {
			this.callFirstTime = time;
			return;
		}
		if(this.callFirstTime == null) {
			this.callFirstTime = time;
		}
	}
	
	public void setCallLastTime(String time) {
		this.callLastTime = time;
	}
	
	/**
	 * Zero or less counts as unset, so a recorded 0 ms is replaced by the next call; for example,
	 * a minimum of 5 followed by 3 becomes 3.
	 */
	public void setCallMinTime(long time) {
		if(this.callMinTime <= 0 || this.callMinTime > time) {
			this.callMinTime = (int)time;
		}
	}
	
	
	/**
	 * Here only -1 means unset; the value is narrowed to int.
	 */
	public void setCallMaxTime(long time) {
		if(this.callMaxTime == -1 || this.callMaxTime < time) {
			this.callMaxTime = (int)time;
		}			
	}
		
	/**
	 * The new time is averaged with the previous average rather than with all calls, so recent
	 * calls weigh more. For example, 100 then 50 gives 75, and another 50 gives 62 after integer
	 * division.
	 */
	public void setCallAveTime(long time) {
		if(callAveTime <= 0) {
			callAveTime = (int)time;
		}else {
			callAveTime = (int)((callAveTime + time)/2);
		}
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}


	public long getCallMaxCount() {
		return callMaxCount;
	}
	
	public long getCallCount() {
		return callCount;
	}

	public long getCallWaitCount() {
		return callWaitCount;
	}

	public long getCallTimeOutCount() {
		return callTimeOutCount;
	}


	public long getCallErrorCount() {
		return callErrorCount;
	}

	public int getCallMinTime() {
		return callMinTime;
	}

	public int getCallMaxTime() {
		return callMaxTime;
	}



	/**
	 * This int overload sets the maximum directly and skips the larger-only rule of the long
	 * version.
	 */
	public void setCallMaxTime(int callMaxTime) {
		this.callMaxTime = callMaxTime;
	}

	public String getCallFirstTime() {
		return callFirstTime;
	}

	public String getCallLastTime() {
		return callLastTime;
	}

	public int getCallAveTime() {
		return callAveTime;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getTableServiceCode() {
		return tableServiceCode;
	}

	public void setTableServiceCode(String tableServiceCode) {
		this.tableServiceCode = tableServiceCode;
	}

	public int getMinSyncCallCount() {
		return minSyncCallCount;
	}

	public void setMinSyncCallCount(int minSyncCallCount) {
		this.minSyncCallCount = minSyncCallCount;
	}
	
	
}
