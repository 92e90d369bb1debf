/*
 * Holds nine int constants that other code reads by name; nothing here computes or checks them.
 */
package io.mellevex.iotool.library.base;

public final class StringIds {

    /**
     * The same string as NotificationStrings.appName, so every notification posts on this channel.
     */
    public static final int channelId = 2131427378;
    /**
     * From here on the values run consecutively, each one above the last.
     */
    public static final int channelName = 2131427584;
    public static final int channelDescription = 2131427585;
    public static final int dataFolderName = 2131427586;
    public static final int locationDisabled = 2131427587;
    public static final int scanFinished = 2131427588;
    public static final int scanning = 2131427589;
    public static final int titlePrefix = 2131427590;
    public static final int titleSuffix = 2131427591;
}
