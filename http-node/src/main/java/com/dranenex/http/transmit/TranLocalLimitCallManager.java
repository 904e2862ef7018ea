/*
 * Enforces per-user, per-service call quotas over configured time windows on this node, and can
 * pass a counter value on through SynRemoteAllCall. putTimeCallMaxCount registers windows as
 * seconds mapped to a maximum count, and initParam reads the on/off switch from RPCParam.
 * validateUserUrl is synchronized and checks every registered window on each call, keeping a
 * [count, windowStart] array in userUrlMap and throwing CustomException once a count passes its
 * limit. When a window longer than 60 seconds reaches its limit exactly, clearUserTable is
 * invoked, and its local step writes that count into the key's entry.
 */
package com.dranenex.http.transmit;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.call.url.entity.UserUrl;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.core.SystemCodeManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RpcClass("localLimitCallManager")
public class TranLocalLimitCallManager {

	//是否启用本地调用管理
	private static boolean localLimitCall = true;
	
	//key为数据的秒，value为时间段总调用次数
	private static Map<Integer,Integer> timeCallMaxCountMap = new LinkedHashMap<>();
	
	/**
	 * Negative values are dropped silently, and the LinkedHashMap keeps the windows in the order
	 * they were registered, which is the order validateUserUrl checks them.
	 */
	public static void putTimeCallMaxCount(int time,int count) {
		if(time < 0 || count < 0) {
			return;
		}
		timeCallMaxCountMap.put(time, count);
	}
	
	//key为usekey|urlid|time秒
	//value为当前的调用次数和开始时间
	private static Map<String,long[]> userUrlMap = new ConcurrentHashMap<>();
	
	/**
	 * String.valueOf turns a null userKey into "null"; for example, user "u1", code "S1" and 60
	 * seconds give "u1|S1|60".
	 */
	private static String getUserUrlMapKey(String userKey,String tableCode,Integer time) {
		return new StringBuilder(String.valueOf(userKey)).append("|").append(tableCode).append("|").append(time).toString();
	}
	
	/**
	 * The new entry counts the current call as call 1 and starts its window now.
	 */
	private static long[] createMapValue() {
		return new long[] {1,System.currentTimeMillis()};
	}
	
	public static void initParam() {
		localLimitCall = RPCParam.getLocalLimitCall();
	}
	
	@RpcMethod(load=false)
	public static synchronized void validateUserUrl(User user,UserUrl userUrl) throws CustomException {		
		if(!localLimitCall) {
			return;
		}
		
		if(timeCallMaxCountMap.isEmpty()) {
			return;
		}		
		
		// A limit of -99 on either the user or the user URL turns off every window check.
		if(user.getLimit_() == -99 || userUrl.limit_ == -99) {
			return;
		}
		
		//如果用户没有限制，工具表示就不限制
		
		String userKey = user.getUserKey();
		String tableCode = userUrl.id.serviceCode;
		long now = System.currentTimeMillis();
		
		for(Integer time:timeCallMaxCountMap.keySet()) {
			String key = getUserUrlMapKey(userKey,tableCode,time);
			
			long[] value = userUrlMap.get(key);
			
			// The first call for a key is recorded and skips the limit check for that window.
			if(value == null) {
				userUrlMap.put(key, createMapValue());
				continue;
			}
			
			//小于设置的时间
			if(now < value[1] + time * 1000) {
				// The count is incremented before the comparison, so rejected calls also raise it.
				// With a limit of 3, the third call equals the limit and passes, and the fourth
				// reaches 4 and throws.
				value[0] ++;
				//判断是否超过调用次数限额
				Integer callMaxCount = timeCallMaxCountMap.get(time);
				
				// The Integer limit is unboxed, so the test compares values and not references.
				if(value[0] == callMaxCount) {
					//超过60秒钟就集群环境其他服务器将此用户调用次数进行清理-->此处可能会在多台服务器正好超过最大调用次数时候，出现重复清理情况
					if(time > 60) {
						//给集群环境中其他服务器清理次调用情况						
						clearUserTable(0,null,RPCParam.MANAGER_KEY,key,value[0]);
					}
					
				}else if(value[0] > callMaxCount){
					
					Print.error(SystemCodeManager.LimitTimeCountOut.getMessage() + " 【" + userKey + "】调用【" + tableCode + "】超出" + time + "秒->" + callMaxCount + "限额！");
					throw new CustomException(SystemCodeManager.LimitTimeCountOut.getKey(),SystemCodeManager.LimitTimeCountOut.getMessage() + " 【" + userKey + "】调用【" + tableCode + "】超出" + time + "秒->" + callMaxCount + "限额！");
				}
				
			}else {
				//开始新的统计时间段了
				value[0] = 1;
				// Once the window has expired, the current call opens a new window and is counted
				// as 1.
				value[1] = now;
			}
		}
	}
	
	/**
	 * The key is not rebuilt: callCount is written into the entry stored under clearkey.
	 */
	@RpcMethod(desc = "集群同步用户调用次数", load = true)
	public static void clearUserTable(int sendType,String address,String activateKey,String clearkey,long callCount) throws CustomException {
		SynRemoteAllCall call = new SynRemoteAllCall() {
			
			@Override
			protected void localexecuteVoid(int sendType,String activateKey, String serviceName, String methodName,
					Object... params) throws CustomException {
				
				// A node with no entry for the key creates none, so only counters that already
				// exist change.
				long[] value = userUrlMap.get(clearkey);
				if(value == null) {				
					return;
				}
				value[0] = callCount;				
				Print.info("本地进行设置" + clearkey + "为" + value[0]);
			}
		};
		
		// Only clearkey and callCount travel as parameters, and they match what the anonymous
		// local step reads.
		call.execute(sendType,address,activateKey, "localLimitCallManager", "clearUserTable", new Object[] {clearkey,callCount});
	}
}
