/*
 * Keeps two in-memory caches for access to third-party interface services: per-user service grants
 * loaded from user_url, and per-call statistics that are flushed to t_monitor_url. init fills
 * userUrlServiceMap, and validateUserUrl then reads it to accept or reject a caller for a service
 * code. The add, delete, disable and enable methods change the database through SynRemoteAllCall,
 * then change the cached grants. setMonitorUrlCallBefore and setMonitorTableCallAfter bracket each
 * call to update a MonitorUrl, and the after hook queues it in callMonitorTableMap. initMonitorUrl
 * seeds the entries and starts a 30-second timer that runs monitorTable2DB to write the queued
 * entries.
 */
package com.dranenex.http.transmit;

import com.dranenex.http.common.HttpData;
import com.dranenex.http.transmit.common.MonitorUrl;
import com.dranenex.http.transmit.common.TranAuthValidateResult;
import com.dranenex.http.transmit.common.TransConstants;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.rpc.utils.RpcEncryptionUtils;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.annotation.RpcMethod;
import com.dranenex.rpc.auth.AuthLevelModel;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.auth.RPCDBManager;
import com.dranenex.rpc.auth.User;
import com.dranenex.rpc.call.url.entity.UserUrl;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.core.SynRemoteAllCall;
import com.dranenex.rpc.core.SystemCodeManager;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecuteVoid;
import com.dranenex.rpc.utils.RpcUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.Query;

@RpcClass("tranAuthManager_")
public class TranAuthManager {
	/**
	 * Read by init and validateUserUrl; the add, delete, disable and enable handlers check
	 * RPCParam.authLevelModel instead, so the two settings must agree for the cache and the checks
	 * to match.
	 */
	public static AuthLevelModel autnLevelModel = AuthLevelModel.All;
	// all user
	public static volatile Map<String, Map<String, UserUrl>> userUrlServiceMap = new ConcurrentHashMap<String, Map<String, UserUrl>>();
	// 所有监控的服务列表
	private static ConcurrentHashMap<String, MonitorUrl> monitorTableMap = new ConcurrentHashMap<String, MonitorUrl>();
	// 已监控的服务列表
	private static ConcurrentHashMap<String, MonitorUrl> callMonitorTableMap = new ConcurrentHashMap<String, MonitorUrl>();

	@RpcMethod(load = false)
	public static void init() {
		if (autnLevelModel == AuthLevelModel.None) {
			return;
		}
		// A new map replaces the old one once loaded, which drops rows removed from user_url since
		// the last load. With level None the map is left as it was.
		Map<String, Map<String, UserUrl>> loaded = new ConcurrentHashMap<String, Map<String, UserUrl>>();
		// Only All and TableService read rows. Under User level the loop is skipped, so the empty
		// map still replaces the cache and grants are no longer consulted anyway.
		if (autnLevelModel == AuthLevelModel.All || autnLevelModel == AuthLevelModel.TableService) {
			List<UserUrl> tableList = DBManager.get().createNativeQuery("select * from user_url ", UserUrl.class)
					.getResultList();
			for (UserUrl tableService : tableList) {
				// Rows are grouped by user; if two rows share a userId and serviceCode, the later
				// row overwrites the earlier one.
				Map<String, UserUrl> map = loaded.get(tableService.id.userId);
				if (map == null) {
					map = new ConcurrentHashMap<String, UserUrl>();
					loaded.put(tableService.id.userId, map);
				}
				map.put(tableService.id.serviceCode, tableService);
			}
		}
		userUrlServiceMap = loaded;
	}

	/**
	 * 加载所有数据库 已监听的服务列表
	 * 
	 * @throws CustomException
	 */
	public static void initMonitorUrl() throws CustomException {
		// Must run once before the call hooks matter; entries created later by
		// setMonitorUrlCallBefore are not in the database until the first flush persists them.
		Print.warn("【监控】初始化执行服务统计信息");
		String clusterAddr = RPCParam.getClusterAddr();
		// Only rows whose id begins with this node's cluster address plus a colon are loaded, so
		// each node restores just its own counters.
		List<MonitorUrl> monitorTableList = RPCDBManager.get().createQuery("from MonitorUrl where id like ?1 ")
				.setParameter(1, clusterAddr + ":%").getResultList();
		Set<String> codeList = new HashSet<String>();
		for (MonitorUrl mt : monitorTableList) {
			codeList.add(mt.getTableServiceCode());
			// No call can be in progress at startup, so any waiting count left in the database is
			// reset to 0.
			mt.setCallWaitCount(0);
			monitorTableMap.put(mt.getId(), mt);
		}
		// Codes that already have a monitor row are excluded from the meta query; with none loaded
		// there is no filter, so every table code is returned.
		String where = codeList.isEmpty() ? "" : StringUtils.set2StringNotIn(codeList, "code");
		// 获取数据库所有元信息标识
		List<String> tableMetaList = RPCDBManager.get().createNativeQuery("select code from t_table_meta " + where)
				.getResultList();
		// 持久化所有元信息调用服务标识
		DBManager.execute(new DBexecuteVoid() {

			@Override
			public void execute(EntityManager manager) throws CustomException {
				// Each remaining meta code gets a new row under the transmit method name and is
				// registered in memory with the same id, so later hooks find it instead of
				// creating a duplicate.
				for (String code : tableMetaList) {
					String id = RpcUtils.getTableId(clusterAddr, TransConstants.TRAN_METHOD_NAME, code);
					manager.createNativeQuery(
							"insert into t_monitor_url (id,service_id,method_name,table_service_code) values(?,?,?,?)")
							.setParameter(1, id).setParameter(2, clusterAddr + ":" + TransConstants.TRAN_SERVICE_NAME)
							.setParameter(3, TransConstants.TRAN_METHOD_NAME).setParameter(4, code).executeUpdate();
					monitorTableMap.put(id, new MonitorUrl(TransConstants.TRAN_SERVICE_NAME, TransConstants.TRAN_METHOD_NAME, code));
				}
			}
		});
		// Three threads for a single periodic task; the first flush runs 1 second after startup
		// and then every 30 seconds.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(3);
		service.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// The catch keeps one failed flush from ending the schedule, because an exception
				// escaping run would stop every later execution.
				try {
					monitorTable2DB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1, 30, TimeUnit.SECONDS);
		Print.warn("【监控】初始化执行服务统计信息完毕");
	}

	@RpcMethod(load = false)
	public static void setMonitorUrlCallBefore(String serviceName, String methodName, String tableServiceCode) {
		String clusterAddr = RPCParam.getClusterAddr();
		// The key uses methodName and tableServiceCode but not serviceName, so two services with
		// the same method and code share one entry.
		MonitorUrl m = monitorTableMap.get(RpcUtils.getTableId(clusterAddr, methodName, tableServiceCode));
		if (StringUtils.isNull(m)) {
			// On a miss the entry is created here and given this node's service id, which is how
			// calls without a seeded row still get counted.
			m = new MonitorUrl(serviceName, methodName, tableServiceCode);
			m.setServiceId(clusterAddr + ":" + serviceName);
			monitorTableMap.put(RpcUtils.getTableId(RPCParam.getClusterAddr(), methodName, tableServiceCode), m);
		}
		// The true here and the false in setMonitorTableCallAfter bracket one call in the wait
		// count.
		m.setCallWaitCount(true);
		m.addCallCount();
	}

	@RpcMethod(load = false)
	public static void setMonitorTableCallAfter(String serviceName, String methodName, String tableServiceCode,
			long callTotal, boolean exception, boolean timeOut) {
		// Looked up with the same key formula as the before hook, so the two calls must pass the
		// same methodName and tableServiceCode.
		MonitorUrl m = monitorTableMap.get(RpcUtils.getTableId(RPCParam.getClusterAddr(), methodName, tableServiceCode));
		// 当取消某个服务拦截时，之前已拦截的服务不再进行记录
		if (m == null) {
			return;
		}
		// 开始进行相关统计
		String callTime = StringUtils.getCurrentTime();
		// 记录调用时间
		m.setCallFirstTime(callTime);
		// Both setters receive the same timestamp; whether the first time is kept or overwritten
		// is decided inside MonitorUrl.
		m.setCallLastTime(callTime);
		// 标记为执行结束
		m.setCallWaitCount(false);
		// An exception takes precedence over a timeout, and only calls that had neither feed the
		// min, max and average timings.
		if (exception) {
			m.setCallErrorCount();
		} else if (timeOut) {
			m.setCallTimeOutCount();
		} else {
			// 记录调用最短用时
			m.setCallMinTime(callTotal);
			// 记录调用最长用时
			m.setCallMaxTime(callTotal);
			// 记录调用平均用时
			m.setCallAveTime(callTotal);
		}
		// Because it is keyed by id, many calls to one service within a 30-second window collapse
		// into a single pending write.
		callMonitorTableMap.put(m.getId(), m);
	}

	/**
	 * 将调用服务统计信息持久化到数据库
	 * 
	 * @throws CustomException
	 */
	@RpcMethod(load = false)
	public static void monitorTable2DB() throws CustomException {
		// 没有待持久化的调用统计时直接返回
		if (callMonitorTableMap.isEmpty()) {
			return;
		}
		// Returns at once when nothing is queued, so idle periods open no transaction.
		RPCDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager manager) {
				// Iterating a ConcurrentHashMap view while removing from it does not throw; the
				// iterator is weakly consistent.
				for (MonitorUrl monitorTable : callMonitorTableMap.values()) {
					// 写入前移出待持久化集合，写入期间的新调用会重新加入，下次再写
					callMonitorTableMap.remove(monitorTable.getId());
					// 先尝试更新已有记录
					int i = manager.createQuery(
							"update MonitorUrl set callCount=" + monitorTable.getCallCount() + ",callWaitCount="
									+ monitorTable.getCallWaitCount() + ",callFirstTime='"
									+ monitorTable.getCallFirstTime() + "',callLastTime='"
									+ monitorTable.getCallLastTime() + "',callAveTime=" + monitorTable.getCallAveTime()
									+ ",callMinTime=" + monitorTable.getCallMinTime() + ",callMaxTime="
									+ monitorTable.getCallMaxTime() + ",callTimeOutCount="
									+ monitorTable.getCallTimeOutCount() + ",callErrorCount="
									+ monitorTable.getCallErrorCount() + " where id = ?1")
							.setParameter(1, monitorTable.getId()).executeUpdate();
					// Zero updated rows means no record has this id yet, as for entries first
					// created by setMonitorUrlCallBefore.
					if (i == 0) {
						// 如果表数据不存在，直接持久化到数据库中
						manager.persist(monitorTable);
					}
				}
			}
		});
	}

	@RpcMethod(desc = "验证该用户是否有授权该第三方接口服务", load = false)
	public static TranAuthValidateResult validateUserUrl(String userKey, String serviceCode) throws CustomException {
		// A blank service code is rejected before the level check, so it fails even under level
		// None.
		if (StringUtils.isNull(serviceCode)) {
			throw SystemCodeManager.AuthTableNull;
		}
		// A null result means allowed with no user detail; the super-user branch below also
		// returns null.
		if (autnLevelModel == AuthLevelModel.None) {
			return null;
		}
		// The cache is keyed by the encrypted form of the key, so the raw userKey is encrypted
		// before the lookup.
		User user = AuthManager.userMap.get(RpcEncryptionUtils.enc(userKey));
		if (user == null) {
			throw new CustomException(SystemCodeManager.AuthNoUser.getKey(), SystemCodeManager.AuthNoUser.getMessage());
		}
		// 判断用户状态
		if (user.getStatus().equals("禁用")) {
			throw SystemCodeManager.AuthUserDisable;
		}
		// 如果是超级用户直接通过
		if (user.getAuth() == -99) {
			return null;
		}
		// User level checks only that the user exists and is not disabled; per-service grants are
		// checked only under All and TableService.
		if (autnLevelModel == AuthLevelModel.User) {
			return new TranAuthValidateResult(user);
		}
		// 服务级别授权校验
		String userId = user.getId();
		// A user with no grant map and a user lacking this code both get the same AuthNoHasTable
		// error.
		Map<String, UserUrl> urlServiceMap = userUrlServiceMap.get(userId);
		if (urlServiceMap == null) {
			throw SystemCodeManager.AuthNoHasTable;
		}
		UserUrl urlService = urlServiceMap.get(serviceCode);
		if (urlService == null) {
			throw SystemCodeManager.AuthNoHasTable;
		}
		if ("禁用".equals(urlService.status)) {
			throw SystemCodeManager.AuthTableDisable;
		}
		// Bounds are compared as strings, so startDate and endDate must use the format of
		// getCurrentTime for the order to be chronological; a null or blank bound means no limit
		// on that side.
		String time = StringUtils.getCurrentTime();
		if (!StringUtils.isNull(urlService.startDate) && time.compareTo(urlService.startDate) < 0) {
			throw SystemCodeManager.AuthTableNoStart;
		}
		if (!StringUtils.isNull(urlService.endDate) && time.compareTo(urlService.endDate) > 0) {
			throw SystemCodeManager.AuthTableOverDue;
		}
		return new TranAuthValidateResult(user, urlService);
	}

	@RpcMethod(desc = "添加第三方接口服务", load = true)
	public static boolean addUserUrlServices(int sendType, String address, String activateKey, final String personId,
			final List<UserUrl> userUrlServices) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthAddPersonIdNull;
		}
		if (userUrlServices == null || userUrlServices.size() == 0) {
			throw SystemCodeManager.AuthAddTableNull;
		}
		// The current time in milliseconds fills the three time fields of a newly created user.
		String time = System.currentTimeMillis() + "";
		User existingUser = AuthManager.personId2userId(sendType, personId);
		// An existing user is reused so that grants are added to that user; only a new user is
		// persisted in firstExecute.
		final User user = existingUser != null ? existingUser
				: new User(personId, time, time, time, "启用");
		new SynRemoteAllCall() {
			boolean error = false;

			protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) {
				if (RPCParam.authLevelModel == AuthLevelModel.None) {
					return;
				}
				// The error flag is set by firstExecute on this same instance, so when every row
				// failed to persist, the in-memory cache is left alone.
				if (error) {
					return;
				}
				Print.warn("【验证】内存设置用户：" + user.getId());
				AuthManager.userMap.put(user.getUserKey(), user);
				if (RPCParam.authLevelModel == AuthLevelModel.All
						|| RPCParam.authLevelModel == AuthLevelModel.TableService) {
					for (UserUrl userUrlService : userUrlServices) {
						// Fetched in each iteration so the map created for the first grant is
						// reused by the rest.
						Map<String, UserUrl> methodMap = userUrlServiceMap.get(user.getId());
						if (methodMap == null) {
							methodMap = new ConcurrentHashMap<String, UserUrl>();
							userUrlServiceMap.put(user.getId(), methodMap);
						}
						methodMap.put(userUrlService.id.serviceCode, userUrlService);
						Print.warn(
								"【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 添加并授权"
										+ userUrlService.id);
					}
				}
			};

			protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) throws CustomException {
				if (existingUser == null) {
					// 向当前主机持久到数据库中
					DBManager.execute(new DBexecuteVoid() {
						public void execute(EntityManager manager) throws CustomException {
							manager.persist(user);
						}
					});
				}
				Iterator<UserUrl> it = userUrlServices.iterator();
				for (; it.hasNext();) {
					final UserUrl userUrlService = it.next();
					// Grant rows arrive without a user; the userId must be set before persist
					// because it is part of the row's key.
					userUrlService.id.userId = user.getId();// 关联到当前用户
					try {
						DBManager.execute(new DBexecuteVoid() {
							public void execute(EntityManager manager) throws CustomException {
								manager.persist(userUrlService);
							}
						});
					} catch (Exception e) {
						// A failed row is removed from the caller's list, so the list later used
						// for the cache update and the return value holds only rows that were
						// stored.
						it.remove();
						if (isPrimaryException("UserUrlPK", e)) {
							Print.error(
									"【验证】用户id和服务编码重复：" + userUrlService.id.userId + "|" + userUrlService.id.serviceCode);
						}
						e.printStackTrace();
					}
				}
				if (userUrlServices.isEmpty()) {
					error = true;
				}
				return !error;
			}

		}.execute(sendType, address, activateKey, HttpData.TRAN_AUTH_MANAGER, HttpData.ADD_USER_URL_SERVICES, user.getUserKey(),
				userUrlServices);
		// False only when every row failed; partial success returns true with the list trimmed to
		// the stored rows.
		if (userUrlServices.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the top-level message for a NonUniqueObjectException naming the key class, then walks
	 * the cause chain, starting with e itself, for a database duplicate-primary-key message.
	 */
	static boolean isPrimaryException(String pkClassName, Throwable e) {
		// Hibernate
		String message = e.getMessage();
		if (message != null && message.contains("NonUniqueObjectException") && message.contains(pkClassName)) {
			return true;
		}
		// 关系型数据库
		while (e != null) {
			message = e.getMessage();
			if (message != null && message.contains("Duplicate ") && message.contains("'PRIMARY'")) {
				return true;
			}
			e = e.getCause();
		}
		return false;
	}

	@RpcMethod(desc = "删除第三方接口服务", load = true)
	public static boolean deleteUserUrlServices(int sendType, String address, String activateKey, String personId,
			final List<String> urlServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDeletePersonIdNull;
		}
		if (urlServiceCodes == null || urlServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDeleteTableNull;
		}
		final User user = AuthManager.personId2userId(sendType, personId, " 删除用户表服务");
		new SynRemoteAllCall() {
			boolean error = false;

			protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) {
				if (error) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.None) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.All
						|| RPCParam.authLevelModel == AuthLevelModel.TableService) {
					// A user with no cached grants has nothing to remove on this node.
					Map<String, UserUrl> serviceMap = userUrlServiceMap.get(user.getId());
					if (serviceMap == null) {
						return;
					}
					// Removing through keySet removes the map entries; codes that are not present
					// are ignored.
					serviceMap.keySet().removeAll(urlServiceCodes);
					Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 删除" + urlServiceCodes);
				}
			};

			protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
					Object... params)
							throws CustomException {
				try {
					DBManager.execute(new DBexecuteVoid() {
						public void execute(EntityManager manager) {
							// One placeholder per code, and the user id is bound after them; for 3
							// codes the codes take parameters 1 to 3 and the user id takes 4.
							Query query = manager.createNativeQuery(
									"delete from user_url where service_code in ("
											+ placeholders(urlServiceCodes.size())
											+ ") and user_id=?");
							int index = 1;
							for (String code : urlServiceCodes) {
								query.setParameter(index++, code);
							}
							query.setParameter(index, user.getId()).executeUpdate();
						}
					});
				} catch (Exception e) {
					error = true;
					Print.error("【验证】" + e.getMessage());
					e.printStackTrace();
				}
				return !error;
			};

		}.execute(sendType, address, activateKey, HttpData.TRAN_AUTH_MANAGER, HttpData.DELETE_USER_URL_SERVICES, user.getUserKey(),
				urlServiceCodes);
		return true;
	}

	@RpcMethod(desc = "禁用第三方接口服务", load = true)
	public static boolean disableUserUrlServices(int sendType, String address, String activateKey, String personId,
			final List<String> urlServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthDisablePersonIdNull;
		}
		if (urlServiceCodes == null || urlServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthDisableTableNull;
		}
		final User user = AuthManager.personId2userId(sendType, personId, " 禁用用户某个表服务");
		new SynRemoteAllCall() {
			boolean error = false;

			protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) {
				if (error) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.None) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.All
						|| RPCParam.authLevelModel == AuthLevelModel.TableService) {
					Map<String, UserUrl> serviceMap = userUrlServiceMap.get(user.getId());
					if (serviceMap == null) {
						return;
					}
					for (String tableServiceCode : urlServiceCodes) {
						UserUrl temp = serviceMap.get(tableServiceCode);
						if (temp != null) {
							// The cached UserUrl object is changed in place, so validateUserUrl
							// sees the new status on its next lookup without a reload.
							temp.status = "禁用";
						}
					}
					Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 禁用" + urlServiceCodes);
				}
			};

			protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
					Object... params)
							throws CustomException {
				try {
					DBManager.execute(new DBexecuteVoid() {
						public void execute(EntityManager manager) {
							Query query = manager.createNativeQuery(
									"update user_url set status=? where service_code in ("
											+ placeholders(urlServiceCodes.size()) + ") and user_id=?");
							// The status takes parameter 1, so the codes start at 2; for 2 codes
							// they take 2 and 3 and the user id takes 4.
							query.setParameter(1, "禁用");
							int index = 2;
							for (String code : urlServiceCodes) {
								query.setParameter(index++, code);
							}
							query.setParameter(index, user.getId()).executeUpdate();
						}
					});
				} catch (Exception e) {
					error = true;
					Print.error("【验证】" + e.getMessage());
					e.printStackTrace();
				}
				return !error;
			};
		}.execute(sendType, address, activateKey, HttpData.TRAN_AUTH_MANAGER, HttpData.DISABLE_USER_URL_SERVICES, user.getUserKey(),
				urlServiceCodes);
		return true;
	}

	@RpcMethod(desc = "启用第三方接口服务", load = true)
	public static boolean enableUserUrlServices(int sendType, String address, String activateKey, String personId,
			final List<String> urlServiceCodes) throws CustomException {
		if (StringUtils.isNull(personId)) {
			throw SystemCodeManager.AuthEnablePersonIdNull;
		}
		if (urlServiceCodes == null || urlServiceCodes.size() == 0) {
			throw SystemCodeManager.AuthEnableTableNull;
		}
		final User user = AuthManager.personId2userId(sendType, personId, " 启用用户某个表服务");
		new SynRemoteAllCall() {
			boolean error = false;

			protected void localexecuteVoid(int sendType, String activateKey, String serviceName, String methodName,
					Object... params) {
				if (error) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.None) {
					return;
				}
				if (RPCParam.authLevelModel == AuthLevelModel.All
						|| RPCParam.authLevelModel == AuthLevelModel.TableService) {
					Map<String, UserUrl> serviceMap = userUrlServiceMap.get(user.getId());
					if (serviceMap == null) {
						return;
					}
					for (String tableServiceCode : urlServiceCodes) {
						UserUrl temp = serviceMap.get(tableServiceCode);
						if (temp != null) {
							// Setting the enabled status lets the disabled check in
							// validateUserUrl pass again; the date bounds still apply.
							temp.status = "启用";
						}
					}
					Print.warn("【验证】节点:" + RPCParam.getClusterAddr() + "成功为该用户" + user.getId() + " 启用" + urlServiceCodes);
				}
			};

			protected boolean firstExecute(int sendType, String activateKey, String serviceName, String methodName,
					Object... params)
							throws CustomException {
				try {
					DBManager.execute(new DBexecuteVoid() {
						public void execute(EntityManager manager) {
							Query query = manager.createNativeQuery(
									"update user_url set status=? where service_code in ("
											+ placeholders(urlServiceCodes.size()) + ") and user_id=?");
							// Same binding layout as the disable query, with the enabled status in
							// parameter 1.
							query.setParameter(1, "启用");
							int index = 2;
							for (String code : urlServiceCodes) {
								query.setParameter(index++, code);
							}
							query.setParameter(index, user.getId()).executeUpdate();
						}
					});
				} catch (Exception e) {
					error = true;
					Print.error("【验证】" + e.getMessage());
					e.printStackTrace();
				}
				return !error;
			};
		}.execute(sendType, address, activateKey, HttpData.TRAN_AUTH_MANAGER, HttpData.ENABLE_USER_URL_SERVICES, user.getUserKey(),
				urlServiceCodes);
		return true;
	}

	/**
	 * Returns "?" for 1 and "?,?,?" for 3; a count of 0 would give an empty IN list, which the
	 * callers prevent by rejecting empty code lists first.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * 获取用户授权数据表记录
	 * 
	 * @param userId
	 * @param serviceCode
	 * @return
	 */
	@RpcMethod(load = false)
	public static UserUrl getUserUrl(String userId, String serviceCode) {
		// Returns null when the user has no grants or lacks this code, and reads only the cache,
		// never the database.
		Map<String, UserUrl> urlMap = userUrlServiceMap.get(userId);
		if (urlMap == null) {
			return null;
		}
		return urlMap.get(serviceCode);
	}

}
