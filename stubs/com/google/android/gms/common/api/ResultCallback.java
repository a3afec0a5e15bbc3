// Stand-in for Google Play services base, which no registry serves: told the result of a
// pending call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
