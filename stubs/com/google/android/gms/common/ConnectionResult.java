// Stand-in for Google Play services base, which no registry serves: only the "success" code, the
// one result the stand-ins ever give.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
