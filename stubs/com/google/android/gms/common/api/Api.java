// Stand-in for Google Play services' Api: the key of an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
    public Api(String name) {
    }
}
