package sensor.sync.support.core.util;

/**
 * String resource ids used by the notifications.
 */
public final class NotificationStrings {
    /**
     * appName also serves as the notification channel id in SyncUtils.
     */
    public static final int appName = 2131427378;
    public static final int infoTitle = 2131427445;
    public static final int warningTitle = 2131427446;
    public static final int errorTitle = 2131427448;
}
