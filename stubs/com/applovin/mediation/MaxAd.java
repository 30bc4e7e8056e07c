// Stand-in for AppLovin MAX's MaxAd: a loaded (blank) ad.
package com.applovin.mediation;

public interface MaxAd {
}
