package com.torsaren.miaoxiaoguanggao.utils;

/**
 * Base addresses of the app's server. Request paths begin with "/", so neither base ends with
 * one. Both come from system properties, so a run points them at a server on this machine.
 */
public class ConstantValue {
    /** API and file base, from the property "serverUrl". */
    public static String serverUrl = System.getProperty("serverUrl", "http://127.0.0.1:8080");
    /** Base of the web pages that shares and QR codes link to, from "domainName". */
    public static String domainName = System.getProperty("domainName", serverUrl);
}
