/*
 * Holds fixed integer layout identifiers passed to Android view code elsewhere in the library.
 */
package io.mellevex.iotool.library.base;

public final class LayoutIds {

    public static final int deviceListLayout = 2131361821;
    public static final int simpleListItemId = 2131361822;
    public static final int toolbarLayout = 2131361831;
    public static final int wifiDeviceListLayout = 2131361836;
}
