/*
 * Preference key names for the settings screen's two mobile-network video toggles.
 */
package com.dorrotix.mobile.settings;

public class SettingsKeys {

    public static final String PLAY_VIDEO_IN_MOBILE_NETWORK = "play_video_in_mobile_network";
    public static final String DOWNLOAD_VIDEO_IN_MOBILE_NETWORK = "download_video_in_mobile_network";
}
