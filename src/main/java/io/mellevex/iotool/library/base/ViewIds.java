/*
 * Holds six int constants with consecutive values, read by name elsewhere; nothing here computes
 * or checks them.
 */
package io.mellevex.iotool.library.base;

public final class ViewIds {

    public static final int rootLayout = 2131230976;
    public static final int pairedDevicesTitle = 2131230977;
    public static final int pairedDevicesList = 2131230978;
    public static final int newDevicesTitle = 2131230979;
    public static final int newDevicesList = 2131230980;
    public static final int scanButton = 2131230981;
}
