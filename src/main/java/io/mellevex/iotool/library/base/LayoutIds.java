package io.mellevex.iotool.library.base;

public final class LayoutIds {

    public static final int itemLayoutId = 2131361821;
    public static final int simpleListItemId = 2131361822;
    public static final int labelId = 2131361831;
    public static final int buttonId = 2131361836;
}
