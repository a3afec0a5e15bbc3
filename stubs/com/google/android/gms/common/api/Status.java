// Stand-in for Google Play services base, which no registry serves: the outcome of a call as a
// status code, where zero or below means success.
package com.google.android.gms.common.api;

public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
