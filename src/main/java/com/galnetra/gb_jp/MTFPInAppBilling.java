/*
 * Holds only the activity it was created with and makes no billing calls itself.
 */
package com.galnetra.gb_jp;

/**
 * In-app billing set-up: MTFPActivity.initInAppBilling() creates it with the activity.
 */
public class MTFPInAppBilling {
    private MTFPActivity activity;

    public MTFPInAppBilling(MTFPActivity activity) {
        this.activity = activity;
    }
}
