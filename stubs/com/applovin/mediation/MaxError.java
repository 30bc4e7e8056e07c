// Stand-in for AppLovin MAX's MaxError: why an ad failed (the stand-ins never fail).
package com.applovin.mediation;

public interface MaxError {
}
