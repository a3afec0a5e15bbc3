package batman.addressbook.model;

import com.google.a.a.e.m;
import com.google.a.a.e.o;

/**
 * Reply to updateUserState. Its only declared field is data, which stays null until something sets
 * it.
 */
public final class UpdateUserStateResponse extends com.google.a.a.d.b {
    @o
    private String data;

    public UpdateUserStateResponse self() {
        return (UpdateUserStateResponse) super.b();
    }

    public UpdateUserStateResponse withParameter(String name, Object value) {
        return (UpdateUserStateResponse) super.b(name, value);
    }

    @Override
    public com.google.a.a.d.b b() {
        return self();
    }

    @Override
    public com.google.a.a.d.b b(String s, Object o) {
        return withParameter(s, o);
    }

    @Override
    public m c() {
        return self();
    }

    @Override
    public Object clone() {
        return self();
    }

    @Override
    public m e(String s, Object o) {
        return withParameter(s, o);
    }
}
