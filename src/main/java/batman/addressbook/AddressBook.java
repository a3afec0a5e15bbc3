package batman.addressbook;

import batman.addressbook.model.AddressPhotosResponse;
import batman.addressbook.model.AddressesSyncResponse;
import batman.addressbook.model.DeleteAddressBody;
import batman.addressbook.model.SaveAddressPicBody;
import batman.addressbook.model.SaveAllAddressesBody;
import batman.addressbook.model.UpdateUserStateResponse;
import batman.addressbook.model.UserStateSyncBody;

import com.google.a.a.c.q;
import com.google.a.a.c.v;
import com.google.a.a.e.m;
import com.google.a.a.e.w;

/**
 * Client for the address book endpoints. Every public factory builds a call bound to this client
 * and passes it to a before returning it, so each call a caller receives has already gone through
 * that step.
 */
public class AddressBook extends com.google.a.a.b.d.a.a_2 {

    // Requires google-api-client 1.15 or later.
    static {
        // The condition needs a first component of exactly 1 and a second of at least 15. So 1.15
        // and 1.22 pass, 1.14 fails, and 2.0 also fails because the first part must equal 1. d
        // fills the %s in the message.
        w.b(com.google.a.a.b.a_2.a.intValue() == 1 && com.google.a.a.b.a_2.b.intValue() >= 15,
                "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the myApi library.",
                com.google.a.a.b.a_2.d);
    }

    /**
     * Package-private, so instances come only from Builder.build.
     */
    AddressBook(Builder paramBuilder) {
        super(paramBuilder);
    }

    /**
     * Like every factory here, this creates the call and passes it to a before returning it. A new
     * endpoint method should follow the same three steps.
     */
    public DeleteAddressCall deleteAddress(DeleteAddressBody paramDeleteAddressBody) {
        DeleteAddressCall localDeleteAddressCall = new DeleteAddressCall(paramDeleteAddressBody);
        a(localDeleteAddressCall);
        return localDeleteAddressCall;
    }

    public GetAddressPhotosCall getAddressPhotos(UserStateSyncBody paramUserStateSyncBody) {
        GetAddressPhotosCall localGetAddressPhotosCall = new GetAddressPhotosCall(paramUserStateSyncBody);
        a(localGetAddressPhotosCall);
        return localGetAddressPhotosCall;
    }

    public SaveAddressPicCall saveAddressPic(SaveAddressPicBody paramSaveAddressPicBody) {
        SaveAddressPicCall localSaveAddressPicCall = new SaveAddressPicCall(paramSaveAddressPicBody);
        a(localSaveAddressPicCall);
        return localSaveAddressPicCall;
    }

    public SaveAllAddressesCall saveAllAddresses(SaveAllAddressesBody paramSaveAllAddressesBody) {
        SaveAllAddressesCall localSaveAllAddressesCall = new SaveAllAddressesCall(paramSaveAllAddressesBody);
        a(localSaveAllAddressesCall);
        return localSaveAllAddressesCall;
    }

    /**
     * This only delegates to super.a. It is the single point that all factories route their new
     * calls through.
     */
    @Override
    protected void a(com.google.a.a.b.d.b<?> paramb) {
        super.a(paramb);
    }

    /**
     * Takes the same body and returns the same response type as getAddressPhotos. Only the method
     * path sent differs.
     */
    public GetAddressPhotosNewCall getAddressPhotosNew(UserStateSyncBody paramUserStateSyncBody) {
        GetAddressPhotosNewCall localGetAddressPhotosNewCall = new GetAddressPhotosNewCall(paramUserStateSyncBody);
        a(localGetAddressPhotosNewCall);
        return localGetAddressPhotosNewCall;
    }

    /**
     * Returns AddressesSyncResponse, the same type that saveAllAddresses and deleteAddress return.
     */
    public GetAddressesNewCall getAddressesNew(UserStateSyncBody paramUserStateSyncBody) {
        GetAddressesNewCall localGetAddressesNewCall = new GetAddressesNewCall(paramUserStateSyncBody);
        a(localGetAddressesNewCall);
        return localGetAddressesNewCall;
    }

    public UpdateUserStateCall updateUserState(UserStateSyncBody paramUserStateSyncBody) {
        UpdateUserStateCall localUpdateUserStateCall = new UpdateUserStateCall(paramUserStateSyncBody);
        a(localUpdateUserStateCall);
        return localUpdateUserStateCall;
    }

    /**
     * build does nothing beyond handing this builder to the AddressBook constructor.
     */
    public static final class Builder extends com.google.a.a.b.d.a.a_2.a_3
    {
        /**
         * The root URL and the service path "myApi/v1/" are fixed here, and the last super
         * argument is false. The batch path is set once super returns, so every builder starts
         * with "batch".
         */
        public Builder(v paramv, com.google.a.a.d.c paramc, q paramq)
        {
            super(paramv, paramc, "https://backend.example/_ah/api/", "myApi/v1/", paramq, false);
            setBatchPath("batch");
        }

        /**
         * Each named setter must call the super version of its letter-named method. An unqualified
         * call would reach the override below, which calls back into this setter and recurses
         * until the stack overflows.
         */
        public AddressBook.Builder setApplicationName(String paramString)
        {
            return (AddressBook.Builder)super.g(paramString);
        }

        public AddressBook build() {
            return new AddressBook(this);
        }

        public AddressBook.Builder setServicePath(String paramString) {
            return (AddressBook.Builder)super.f(paramString);
        }

        public AddressBook.Builder setBatchPath(String paramString) {
            return (AddressBook.Builder)super.i(paramString);
        }

        public AddressBook.Builder setRootUrl(String paramString) {
            return (AddressBook.Builder)super.e(paramString);
        }

        /**
         * These overrides route the inherited letter-named setters to the named ones, so both
         * entry points return AddressBook.Builder. e and h set the root URL, f and j the service
         * path, g and k the application name, and i the batch path.
         */
        @Override
        public com.google.a.a.b.d.a.a_2.a_3 e(String paramString) {
            return setRootUrl(paramString);
        }

        @Override
        public com.google.a.a.b.d.a.a_2.a_3 f(String paramString) {
            return setServicePath(paramString);
        }

        @Override
        public com.google.a.a.b.d.a.a_2.a_3 g(String paramString) {
            return setApplicationName(paramString);
        }

        @Override
        public com.google.a.a.b.d.a_2.a_3 h(String paramString) {
            return setRootUrl(paramString);
        }

        @Override
        public com.google.a.a.b.d.a_2.a_3 i(String paramString) {
            return setBatchPath(paramString);
        }

        @Override
        public com.google.a.a.b.d.a_2.a_3 j(String paramString) {
            return setServicePath(paramString);
        }

        @Override
        public com.google.a.a.b.d.a_2.a_3 k(String paramString) {
            return setApplicationName(paramString);
        }
    }

    /**
     * Sends a UserStateSyncBody by POST to the "updateUserState" method path and reads the reply
     * as UpdateUserStateResponse. The class is inner and its constructor protected, so instances
     * come only from the client's factories. The other call classes repeat this pattern with their
     * own path, body and reply type.
     */
    public class UpdateUserStateCall extends AddressBookRequest<UpdateUserStateResponse> {
        protected UpdateUserStateCall(UserStateSyncBody paramUserStateSyncBody) {
            super(AddressBook.this, "POST", "updateUserState", paramUserStateSyncBody, UpdateUserStateResponse.class);
        }

        /**
         * The cast assumes the parent chain returns this same object. Any other instance would
         * cause a ClassCastException.
         */
        public UpdateUserStateCall withParameter(String name, Object value) {
            return (UpdateUserStateCall)super.setQueryParam(name, value);
        }

        /**
         * Every inherited query-parameter entry point funnels into withParameter, which calls
         * super.setQueryParam. Keeping that super call is what stops a loop between these two
         * methods.
         */
        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject)
        {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject)
        {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    /**
     * Posts the complete address list to "saveAllAddresses". Its reply type is shared with
     * getAddressesNew and deleteAddress.
     */
    public class SaveAllAddressesCall extends AddressBookRequest<AddressesSyncResponse> {
        protected SaveAllAddressesCall(SaveAllAddressesBody paramSaveAllAddressesBody) {
            super(AddressBook.this, "POST", "saveAllAddresses", paramSaveAllAddressesBody, AddressesSyncResponse.class);
        }

        public SaveAllAddressesCall withParameter(String name, Object value) {
            return (SaveAllAddressesCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject)
        {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    /**
     * Posts photo forms to "saveAddressPic" and reads the reply as AddressPhotosResponse, the type
     * the two photo fetch calls also use.
     */
    public class SaveAddressPicCall extends AddressBookRequest<AddressPhotosResponse>
    {
        protected SaveAddressPicCall(SaveAddressPicBody paramSaveAddressPicBody)
        {
            super(AddressBook.this, "POST", "saveAddressPic", paramSaveAddressPicBody, AddressPhotosResponse.class);
        }

        public SaveAddressPicCall withParameter(String name, Object value) {
            return (SaveAddressPicCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    public class GetAddressesNewCall extends AddressBookRequest<AddressesSyncResponse> {
        protected GetAddressesNewCall(UserStateSyncBody paramUserStateSyncBody) {
            super(AddressBook.this, "POST", "getAddressesNew", paramUserStateSyncBody, AddressesSyncResponse.class);
        }

        public GetAddressesNewCall withParameter(String name, Object value) {
            return (GetAddressesNewCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    public class GetAddressPhotosNewCall extends AddressBookRequest<AddressPhotosResponse> {
        protected GetAddressPhotosNewCall(UserStateSyncBody paramUserStateSyncBody) {
            super(AddressBook.this, "POST", "getAddressPhotosNew", paramUserStateSyncBody, AddressPhotosResponse.class);
        }

        public GetAddressPhotosNewCall withParameter(String name, Object value) {
            return (GetAddressPhotosNewCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    public class GetAddressPhotosCall extends AddressBookRequest<AddressPhotosResponse>
    {
        protected GetAddressPhotosCall(UserStateSyncBody paramUserStateSyncBody)
        {
            super(AddressBook.this, "POST", "getAddressPhotos", paramUserStateSyncBody, AddressPhotosResponse.class);
        }

        public GetAddressPhotosCall withParameter(String name, Object value) {
            return (GetAddressPhotosCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }

    /**
     * Posts the ids in DeleteAddressBody to "deleteAddress". The reply is an
     * AddressesSyncResponse, not a dedicated delete result.
     */
    public class DeleteAddressCall extends AddressBookRequest<AddressesSyncResponse> {
        protected DeleteAddressCall(DeleteAddressBody paramDeleteAddressBody) {
            super(AddressBook.this, "POST", "deleteAddress", paramDeleteAddressBody, AddressesSyncResponse.class);
        }

        public DeleteAddressCall withParameter(String name, Object value) {
            return (DeleteAddressCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.a.b c(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public com.google.a.a.b.d.b d(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }

        @Override
        public m e(String paramString, Object paramObject) {
            return withParameter(paramString, paramObject);
        }
    }
}
