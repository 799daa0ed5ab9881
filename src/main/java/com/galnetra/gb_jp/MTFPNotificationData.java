/*
 * Immutable value holder: all eight settings are fixed at construction and read back through one
 * getter each. MTFPPushService later acts on intent extras of the same names.
 */
package com.galnetra.gb_jp;

/**
 * The settings of one local notification, read by MTFPActivity.sendNotification().
 */
public class MTFPNotificationData {
    private final int delay;
    private final String ticker;
    private final String title;
    private final String text;
    private final int icon;
    /**
     * When these are passed on as extras, MTFPPushService lets the default sound win over
     * soundFile and uses soundFile only when it is non-empty.
     */
    private final String soundFile;
    private final boolean soundDefault;
    /**
     * When false, MTFPPushService drops the notification if the app is in the foreground at
     * delivery time.
     */
    private final boolean foregroundEnable;

    /**
     * @param delay seconds from now until the notification is shown
     * @param icon a drawable id (see MTFPActivity.getNotificationIcon)
     */
    public MTFPNotificationData(int delay, String ticker, String title, String text, int icon,
            String soundFile, boolean soundDefault, boolean foregroundEnable) {
        this.delay = delay;
        this.ticker = ticker;
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.soundFile = soundFile;
        this.soundDefault = soundDefault;
        this.foregroundEnable = foregroundEnable;
    }

    public int getDelay() {
        return delay;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public boolean getSoundDefault() {
        return soundDefault;
    }

    public boolean getForegroundEnable() {
        return foregroundEnable;
    }
}
