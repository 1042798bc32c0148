/*
 * Holds cookie and token settings read through PropertiesManager, along with key names for package
 * and monitor data. isSecuredSSOCookie turns the sso.secure.cookie setting into a per-request
 * decision about the Secure flag.
 */
package io.toro.integrate.core.http;

import io.toro.integrate.core.util.PropertiesManager;

import javax.servlet.http.HttpServletRequest;

public class ESBHTTPConstants {
    /**
     * These four values are read once, when the class initializes, with the defaults shown. Later
     * property changes do not reach them.
     */
    public static final String rememberMeCookieName = PropertiesManager.getProperty("remember.me.cookie.name", "JREMEMBERME");
    public static final String ssoCookieName = PropertiesManager.getProperty("sso.cookie.name", "JSESSIONTOKEN");
    public static final String stayLoginTokenValidity = PropertiesManager.getProperty("token.validity", "864000");
    /**
     * Holds either a boolean string or "request". The value "request" makes the secure flag follow
     * the incoming request's transport.
     */
    public static final String useSecureCookie = PropertiesManager.getProperty("sso.secure.cookie", "false");

    public static String ESB_PACKAGE = "ESB_PACKAGE";
    public static String ESB_MONITOR_RULE = "ESB_MONITOR_RULE";
    public static String ESB_MONITOR_STATS = "ESB_MONITOR_STATS";
    public static String ESB_MONITOR_INVOKE_COUNTS = "ESB_MONITOR_INVOKE_COUNTS";
    public static String ESB_MONITOR_INVOKE_COST = "ESB_MONITOR_INVOKE_COST";
    public static String ESB_MONITOR_INVOKE_SUMMARY = "ESB_MONITOR_INVOKE_SUMMARY";
    public static String ESB_MONITOR_COST = "ESB_MONITOR_COST";

    /**
     * For example, with "request" and a non-null request over HTTPS, it returns true. With
     * "request" and a null request, parseBoolean("request") returns false. "TRUE" gives true, and
     * any other text gives false.
     */
    public static boolean isSecuredSSOCookie(HttpServletRequest request) {
        if (request != null && useSecureCookie.equalsIgnoreCase("request")) {
            return request.isSecure();
        }
        return Boolean.parseBoolean(useSecureCookie);

    }
}
