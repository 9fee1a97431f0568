// Stand-in for the IronSource ad SDK's banner sizes.
package com.ironsource.mediationsdk;

public class ISBannerSize {

    public static final ISBannerSize SMART = new ISBannerSize();
}
