/*
 * Holds a single fixed integer resource identifier as a public constant.
 */
package io.mellevex.iotool.library.base;

public final class ResourceIdHolder {
    public ResourceIdHolder() {
    }

    public static final int navigationBackIcon = 2131099670;
}
