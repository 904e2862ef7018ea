// Stand-in for the framework's node start: reads rpc-config.properties, opens the database,
// registers the listed service classes by their @RpcClass value, and loads the users.
package com.dranenex.rpc.encrypt;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.reflect.annotation.RpcClass;
import com.dranenex.reflect.meta.ClassMeta;
import com.dranenex.rpc.auth.AuthManager;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.node.Node;

import javax.servlet.Servlet;

public class NodeEncrypt {

	public static void start() throws Exception {
		DBManager.init(RPCParam.get("jdbcUrl"), RPCParam.get("jdbcUser"), RPCParam.get("jdbcPassword"));
		register(Node.class);
		for (String className : RPCParam.getServiceClasses()) {
			register(Class.forName(className));
		}
		AuthManager.load();
		Print.info("【RPC】节点[" + Node.getAddress() + "]启动，服务：" + Node.getServerInfo().getServiceInfoMap().keySet());
	}

	private static void register(Class<?> cls) throws Exception {
		RpcClass rpcClass = cls.getAnnotation(RpcClass.class);
		if (rpcClass == null) {
			throw new IllegalArgumentException(cls.getName() + " 没有@RpcClass注解");
		}
		Object instance = cls.newInstance();
		Node.getServerInfo().getServiceInfoMap().put(rpcClass.value(),
				new ClassMeta(rpcClass.value(), cls.getName(), instance instanceof Servlet, instance));
	}
}
