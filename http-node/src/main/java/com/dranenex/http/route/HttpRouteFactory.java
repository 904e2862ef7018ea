/*
 * Hands out one shared HttpRoute whose kind is chosen by the type string given to setRouteType,
 * either random or ip.
 */
package com.dranenex.http.route;

public final class HttpRouteFactory {

    private static String httpRouteType;

    private static String RandomHttpRouteType = "random";
    private static String IPHttpRouteType = "ip";
    private static HttpRoute route;

    private HttpRouteFactory() {
    }

    public static HttpRoute route() {
        // The first successful creation is cached, so a later setRouteType has no effect. An
        // unknown or unset type returns null and caches nothing.
        if (route != null) {
            return route;
        }
        if (RandomHttpRouteType.equals(httpRouteType)) {
            route = new RandomHttpRoute();
            return route;
        }
        if (IPHttpRouteType.equals(httpRouteType)) {
            route = new IPHttpRoute();
            return route;
        }

        return null;
    }

    public static void setRouteType(String routeType) {
        httpRouteType = routeType;
    }

}
