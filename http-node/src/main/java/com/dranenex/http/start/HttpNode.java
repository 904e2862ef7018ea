/*
 * Starts the HTTP node by loading HTTP settings and ending the process if neither HTTP nor HTTPS
 * is enabled. Unless the node serves only static resources, it then brings up encryption,
 * authorization and call-limit managers. The HTTP server starts last in every case. start(int)
 * runs the same startup after a delay on a separate thread.
 */
package com.dranenex.http.start;

import com.dranenex.http.common.HTTPParam;
import com.dranenex.http.core.HttpServerManager;
import com.dranenex.http.transmit.TranAuthManager;
import com.dranenex.http.transmit.TranLocalLimitCallManager;
import com.dranenex.myqdp.date.utils.GMTDateUtils;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.rpc.core.RPCParam;
import com.dranenex.rpc.encrypt.NodeEncrypt;

public class HttpNode {

    static {
        // 类加载时先调用一次GMT过期时间计算
        GMTDateUtils.getGMTExpiresTime();
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /**
     * 启动http节点接口
     *
     * @return 是否启动rpc节点
     * @throws Exception
     * @title start
     */
    public static boolean start() throws Exception {
        // Has to run first, because every later check reads the parameters it loads.
        HTTPParam.initParam(null);
        boolean isHttpStart = HTTPParam.isHttpStart();
        boolean isHttpsStart = HTTPParam.isHttpSSLStart();
        if (!isHttpStart
                && !isHttpsStart) {
            Print.error("启动http服务器，请在http配置文件中先配置isHttpStart=true或isHttpsStart=true");
            // The process exits with status -1 after a one-second pause, so start never returns in
            // this case.
            Thread.sleep(1000);
            System.exit(-1);
        }
        boolean isStartRPCNode = isStartRPCNode();
        if (isStartRPCNode) {
            NodeEncrypt.start();
            // The auth level is copied from RPCParam before TranAuthManager.init runs, and
            // NodeEncrypt.start runs before both.
            TranAuthManager.autnLevelModel = RPCParam.authLevelModel;
            TranAuthManager.init();
            TranLocalLimitCallManager.initParam();
            TranAuthManager.initMonitorUrl();
        }
        // The HTTP server starts whether or not the RPC side was set up.
        HttpServerManager.start();
        return isStartRPCNode;
    }

    /**
     * 是否启动rpc节点
     *
     * @return
     * @title isStartRPCNode
     */
    public static boolean isStartRPCNode() {
        // Returns false only for a static-resource-only node, meaning a static resource type is
        // configured and no servlets are.
        if ((HTTPParam.getStaticResourceType() != null)
                && HTTPParam.getHttpServlets() == null) {
            return false;
        }
        return true;
    }

    /**
     * 延迟启动
     *
     * @param time
     * @throws Exception
     * @title start
     */
    public static void start(final int time) throws Exception {
        // The delay is in milliseconds. Zero or less starts on the caller's thread, where
        // exceptions propagate; a positive delay starts on a new thread, which only prints any
        // failure.
        if (time <= 0) {
            start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(time);
                        start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }
    }
}
