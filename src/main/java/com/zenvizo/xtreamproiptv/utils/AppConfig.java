/*
 * One BillingService, created when the class loads and shared by the whole app.
 */
package com.zenvizo.xtreamproiptv.utils;

import billing.BillingService;

/**
 * App-wide services.
 */
public final class AppConfig {
    public static final BillingService billing = new BillingService();

    private AppConfig() {}
}
