package com.mobi.mobiadsdk.model;

import android.content.Context;

public class MobiAdSdkInside {

    /** 接入 SDK 的 app 设置的 application Context */
    public static Context aContext;
}
