package com.starfinanz.mobile.android.pushtaninterface;

import android.os.Handler;

/**
 * Stand-in for the pushTAN app interface library (not served): it holds the order the banking app
 * asks the pushTAN app to confirm, and the pushTAN app hands the TAN for that order back through
 * {@link #provideTan(String, String)}, which wakes the banking app's handler.
 */
public class AppProviderBridge {

    private static AppProviderBridge instance;

    private String appName;
    private String appPackage;
    private String appVersion;
    private Integer callingTaskId;
    private String orderId;
    private Handler handler;
    private String tan;

    public static synchronized AppProviderBridge getInstance() {
        if (instance == null) {
            instance = new AppProviderBridge();
        }
        return instance;
    }

    public void setAppName(String appName) { this.appName = appName; }

    public void setAppPackage(String appPackage) { this.appPackage = appPackage; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public void setCallingTaskId(Integer callingTaskId) { this.callingTaskId = callingTaskId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public void setHandler(Handler handler) { this.handler = handler; }

    public String getTan() { return tan; }

    /** The order the pushTAN app is asked to confirm. */
    public String getOrderId() { return orderId; }

    /** Forgets the order, its handler and its TAN. */
    public synchronized void reset() {
        appName = appPackage = appVersion = orderId = tan = null;
        callingTaskId = null;
        handler = null;
    }

    /**
     * The pushTAN app's way back: the TAN for the given order. Only the open order is answered.
     *
     * @return false when no order with this id is waiting
     */
    public synchronized boolean provideTan(String orderId, String tan) {
        if (handler == null || this.orderId == null || !this.orderId.equals(orderId)) {
            return false;
        }
        this.tan = tan;
        return handler.sendEmptyMessage(0);
    }
}
