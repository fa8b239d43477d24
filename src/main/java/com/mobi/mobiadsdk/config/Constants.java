package com.mobi.mobiadsdk.config;

public class Constants {

    /** 与 pom.xml 的 version 一致 */
    public static final String SDK_VERSION = "1.0.0";
}
