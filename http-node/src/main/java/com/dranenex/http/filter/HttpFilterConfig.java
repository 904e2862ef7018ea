/*
 * Carries a servlet filter's name and its init parameters so a filter can be configured outside a
 * servlet container. The FilterConfig lookups read the same map that the constructors and the
 * setter fill, and getServletContext returns null.
 */
package com.dranenex.http.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class HttpFilterConfig implements FilterConfig {

    private String filterName;

    /**
     * Starts as an empty map, so a config built with the no-arg or name-only constructor answers
     * every parameter lookup with null instead of failing.
     */
    private Map<String, String> inItParameters = new HashMap<>();

    public HttpFilterConfig() {
    }

    public HttpFilterConfig(String filterName) {
        this.filterName = filterName;
    }

    public HttpFilterConfig(String filterName, Map<String, String> inItParameters) {
        this.filterName = filterName;
        // The given map is stored as-is, so later changes the caller makes to it show up in
        // getInitParameter.
        this.inItParameters = inItParameters;
    }

    public Map<String, String> getInItParameters() {
        return inItParameters;
    }

    public void setInItParameters(Map<String, String> inItParameters) {
        this.inItParameters = inItParameters;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;

    }

    @Override
    public String getFilterName() {
        return filterName;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public String getInitParameter(String name) {
        return inItParameters.get(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(inItParameters.keySet());
    }
}
