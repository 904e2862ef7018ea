// Stand-in for the framework's error codes: the CustomException constants the code names.
package com.dranenex.rpc.core;

import com.dranenex.myqdp.server.utils.exception.CustomException;

public class SystemCodeManager {

	public static final CustomException CailSendFail = new CustomException("20001", "消息发送失败");

	public static final CustomException AuthNoUser = new CustomException("30001", "用户不存在");
	public static final CustomException AuthUserDisable = new CustomException("30002", "用户已禁用");
	public static final CustomException AuthTableNull = new CustomException("30003", "服务编码为空");
	public static final CustomException AuthNoHasTable = new CustomException("30004", "用户没有该服务的权限");
	public static final CustomException AuthTableDisable = new CustomException("30005", "用户的该服务已禁用");
	public static final CustomException AuthTableNoStart = new CustomException("30006", "用户的该服务未到开始时间");
	public static final CustomException AuthTableOverDue = new CustomException("30007", "用户的该服务已过期");
	public static final CustomException AuthAddPersonIdNull = new CustomException("30011", "添加服务：人员id为空");
	public static final CustomException AuthAddTableNull = new CustomException("30012", "添加服务：服务列表为空");
	public static final CustomException AuthDeletePersonIdNull = new CustomException("30013", "删除服务：人员id为空");
	public static final CustomException AuthDeleteTableNull = new CustomException("30014", "删除服务：服务编码为空");
	public static final CustomException AuthDisablePersonIdNull = new CustomException("30015", "禁用服务：人员id为空");
	public static final CustomException AuthDisableTableNull = new CustomException("30016", "禁用服务：服务编码为空");
	public static final CustomException AuthEnablePersonIdNull = new CustomException("30017", "启用服务：人员id为空");
	public static final CustomException AuthEnableTableNull = new CustomException("30018", "启用服务：服务编码为空");

	public static final CustomException LimitTimeCountOut = new CustomException("40001", "调用次数超出限额");

	public static void CailTimeOutException(String address, String uri, long timeOut) throws CustomException {
		throw new CustomException("20002", "调用[" + address + "][" + uri + "]超时(" + timeOut + "ms)");
	}

	public static void CailAddrError(String type, String service, String message) throws CustomException {
		throw new CustomException("20003", type + " " + service + message);
	}
}
