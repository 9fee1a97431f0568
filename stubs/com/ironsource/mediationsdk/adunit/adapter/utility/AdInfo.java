// Stand-in for the IronSource ad SDK's description of an ad.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
