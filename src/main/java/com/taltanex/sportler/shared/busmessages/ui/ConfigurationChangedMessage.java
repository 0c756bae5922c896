/*
 * Immutable bus message reporting that one configuration setting changed. It names the setting
 * through the nested enum and carries its old and new values as untyped objects, which the
 * receiver must cast.
 */
package com.taltanex.sportler.shared.busmessages.ui;

public class ConfigurationChangedMessage {
    public final ConfigurationElement configurationElement;
    public final Object oldValue;
    public final Object newValue;

    public ConfigurationChangedMessage(ConfigurationElement configurationElement, Object oldValue, Object newValue) {
        this.configurationElement = configurationElement;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public enum ConfigurationElement {
        LocationSharingTimerInterval,
        LeaderboardUpdateTimerInterval,
    }
}
