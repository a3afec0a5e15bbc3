// Stand-in for Google Play services base, which no registry serves: names an API a client can be
// built with; the stand-in client serves every API the same way.
package com.google.android.gms.common.api;

public final class Api<O> {
}
