// Stand-in for the framework's node settings, read from rpc-config.properties.
package com.dranenex.rpc.core;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.properties.PropertiesFile;
import com.dranenex.rpc.auth.AuthLevelModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RPCParam {

	public static final String PATH = "rpc-config.properties";

	public static String MANAGER_KEY;

	public static AuthLevelModel authLevelModel = AuthLevelModel.All;

	private static Map<String, String> values;

	private static synchronized Map<String, String> getValues() {
		if (values == null) {
			try {
				values = PropertiesFile.properties2Map(PATH);
			} catch (CustomException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			MANAGER_KEY = values.get("managerKey");
			if (!StringUtils.isStrNull(values.get("authLevel"))) {
				authLevelModel = AuthLevelModel.valueOf(values.get("authLevel"));
			}
		}
		return values;
	}

	public static String get(String key) {
		return getValues().get(key);
	}

	public static String getNodeAddress() {
		return get("nodeAddress");
	}

	public static String getClusterAddr() {
		return get("clusterAddr");
	}

	public static boolean getLocalLimitCall() {
		return StringUtils.isTrue(get("localLimitCall"));
	}

	public static List<String> getServiceClasses() {
		return list("services");
	}

	public static List<String> getClusterServers() {
		return list("clusterServers");
	}

	private static List<String> list(String key) {
		List<String> list = new ArrayList<String>();
		String value = get(key);
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}
}
