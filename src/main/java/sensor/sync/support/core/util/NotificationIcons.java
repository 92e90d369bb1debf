package sensor.sync.support.core.util;

/**
 * Drawable resource ids of the notification icons.
 */
public final class NotificationIcons {
    /**
     * These are compile-time constants, so callers inline the values.
     */
    public static final int iconInfo = 2131099764;
    public static final int iconWarning = 2131099765;
    public static final int iconError = 2131099766;
}
