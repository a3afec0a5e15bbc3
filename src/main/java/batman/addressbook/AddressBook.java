/*
 * Builds a JSON client for one backend service and hands out one typed POST call per endpoint. A
 * caller sets up AddressBook.Builder with a transport, a JSON factory and an optional request
 * initializer, then calls build. After that the caller picks a factory such as saveAllAddresses
 * and passes it a model body. The factory binds a new inner call object to this client and runs it
 * through initialize. When the call is executed, the library sends the body as JSON and parses the
 * reply into the response class that the call's constructor fixed. The static version check runs
 * when the class is first initialized, before any client exists.
 */
package batman.addressbook;

import batman.addressbook.model.AddressPhotosResponse;
import batman.addressbook.model.AddressesSyncResponse;
import batman.addressbook.model.DeleteAddressBody;
import batman.addressbook.model.SaveAddressPicBody;
import batman.addressbook.model.SaveAllAddressesBody;
import batman.addressbook.model.UpdateUserStateResponse;
import batman.addressbook.model.UserStateSyncBody;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

/**
 * Client for the address book endpoints. Every public factory builds a call bound to this client
 * and passes it to initialize before returning it, so each call a caller receives has already gone through
 * that step.
 */
public class AddressBook extends AbstractGoogleJsonClient {

    // Requires google-api-client 1.15 or later.
    static {
        // The condition needs a first component of exactly 1 and a second of at least 15. So 1.15
        // and 1.22 pass, 1.14 fails, and 2.0 also fails because the first part must equal 1. VERSION
        // fills the %s in the message.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the myApi library.",
                GoogleUtils.VERSION);
    }

    /**
     * Package-private, so outside this package a client comes only from Builder.build. super reads
     * the root URL, service path, batch path and application name from the builder.
     */
    AddressBook(Builder builder) {
        super(builder);
    }

    /**
     * Like every factory here, this creates the call and passes it to initialize before returning it. A new
     * endpoint method should follow the same three steps.
     */
    public DeleteAddressCall deleteAddress(DeleteAddressBody content) throws java.io.IOException {
        DeleteAddressCall result = new DeleteAddressCall(content);
        initialize(result);
        return result;
    }

    /**
     * Posts a UserStateSyncBody to the getAddressPhotos endpoint and parses the reply as
     * AddressPhotosResponse.
     */
    public GetAddressPhotosCall getAddressPhotos(UserStateSyncBody content) throws java.io.IOException {
        GetAddressPhotosCall result = new GetAddressPhotosCall(content);
        initialize(result);
        return result;
    }

    /**
     * Posts SaveAddressPicBody to saveAddressPic. The reply type is the same AddressPhotosResponse
     * that both photo-fetch calls use.
     */
    public SaveAddressPicCall saveAddressPic(SaveAddressPicBody content) throws java.io.IOException {
        SaveAddressPicCall result = new SaveAddressPicCall(content);
        initialize(result);
        return result;
    }

    /**
     * Posts SaveAllAddressesBody to saveAllAddresses. Like deleteAddress and getAddressesNew, it
     * expects an AddressesSyncResponse back.
     */
    public SaveAllAddressesCall saveAllAddresses(SaveAllAddressesBody content) throws java.io.IOException {
        SaveAllAddressesCall result = new SaveAllAddressesCall(content);
        initialize(result);
        return result;
    }

    /**
     * This only delegates to super.initialize. It is the single point that all factories route their new
     * calls through.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> request) throws java.io.IOException {
        // Dropping super.initialize would skip any client-wide request initializer set on the
        // builder, for every call this client creates.
        super.initialize(request);
    }

    /**
     * Takes the same body type as getAddressPhotos and returns the same response class. Only the
     * endpoint path differs.
     */
    public GetAddressPhotosNewCall getAddressPhotosNew(UserStateSyncBody content) throws java.io.IOException {
        GetAddressPhotosNewCall result = new GetAddressPhotosNewCall(content);
        initialize(result);
        return result;
    }

    /**
     * Posts UserStateSyncBody to getAddressesNew and parses the reply as AddressesSyncResponse.
     */
    public GetAddressesNewCall getAddressesNew(UserStateSyncBody content) throws java.io.IOException {
        GetAddressesNewCall result = new GetAddressesNewCall(content);
        initialize(result);
        return result;
    }

    /**
     * The only factory whose reply is UpdateUserStateResponse. It shares UserStateSyncBody with
     * the three fetch calls.
     */
    public UpdateUserStateCall updateUserState(UserStateSyncBody content) throws java.io.IOException {
        UpdateUserStateCall result = new UpdateUserStateCall(content);
        initialize(result);
        return result;
    }

    /**
     * Each setter below returns AddressBook.Builder rather than the library's builder type. That
     * keeps a chain such as setApplicationName(name).build() on this class's build.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder
    {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer)
        {
            // Every endpoint template is resolved against the root URL plus the service path
            // myApi/v1/. For example, deleteAddress becomes root URL + myApi/v1/ + deleteAddress.
            // The final false is the library's legacy data-wrapper flag, left off.
            super(transport, jsonFactory, "https://backend.example/_ah/api/", "myApi/v1/", httpRequestInitializer, false);
            // Calling an overridable setter from the constructor causes no trouble here. The
            // override below only forwards to super, and Builder is final.
            setBatchPath("batch");
        }

        /**
         * Each named setter must call its super version. An unqualified call would reach this
         * setter again and recurse until the stack overflows.
         */
        public AddressBook.Builder setApplicationName(String applicationName)
        {
            return (AddressBook.Builder)super.setApplicationName(applicationName);
        }

        /**
         * Each call builds a new AddressBook from the builder's current settings, so one builder
         * can produce several clients.
         */
        public AddressBook build() {
            return new AddressBook(this);
        }

        public AddressBook.Builder setServicePath(String servicePath) {
            return (AddressBook.Builder)super.setServicePath(servicePath);
        }

        public AddressBook.Builder setBatchPath(String batchPath) {
            return (AddressBook.Builder)super.setBatchPath(batchPath);
        }

        /**
         * setRootUrl and setServicePath replace the values that the constructor passed to super.
         * Call them before build to point the client at another host or path.
         */
        public AddressBook.Builder setRootUrl(String rootUrl) {
            return (AddressBook.Builder)super.setRootUrl(rootUrl);
        }
    }

    /**
     * An inner class rather than a static one, so AddressBook.this ties each call to the client
     * that created it. The constructor is protected, so outside this package and its subclasses
     * the factory method is the way in.
     */
    public class UpdateUserStateCall extends AddressBookRequest<UpdateUserStateResponse> {
        protected UpdateUserStateCall(UserStateSyncBody content) {
            // The endpoint name serves as the URI template relative to the service path. The Class
            // argument tells the library what to parse the reply into.
            super(AddressBook.this, "POST", "updateUserState", content, UpdateUserStateResponse.class);
        }

        /**
         * Adds a query parameter and returns this call typed as UpdateUserStateCall. The cast
         * holds because the chain ends in the library's set, which returns the same object.
         */
        public UpdateUserStateCall withParameter(String name, Object value) {
            return (UpdateUserStateCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value)
        {
            // This loops back into AddressBookRequest.setQueryParam only through withParameter's
            // super call. Changing withParameter to call setQueryParam instead of
            // super.setQueryParam would recurse until the stack overflows.
            return withParameter(name, value);
        }
    }

    /**
     * Follows the same structure as UpdateUserStateCall: POST to saveAllAddresses, with the reply
     * parsed as AddressesSyncResponse.
     */
    public class SaveAllAddressesCall extends AddressBookRequest<AddressesSyncResponse> {
        protected SaveAllAddressesCall(SaveAllAddressesBody content) {
            super(AddressBook.this, "POST", "saveAllAddresses", content, AddressesSyncResponse.class);
        }

        public SaveAllAddressesCall withParameter(String name, Object value) {
            return (SaveAllAddressesCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }

    /**
     * POST to saveAddressPic. The photos travel in the body JSON, not in query parameters.
     */
    public class SaveAddressPicCall extends AddressBookRequest<AddressPhotosResponse>
    {
        protected SaveAddressPicCall(SaveAddressPicBody content)
        {
            super(AddressBook.this, "POST", "saveAddressPic", content, AddressPhotosResponse.class);
        }

        public SaveAddressPicCall withParameter(String name, Object value) {
            return (SaveAddressPicCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }

    /**
     * POST to getAddressesNew, with the reply parsed as AddressesSyncResponse.
     */
    public class GetAddressesNewCall extends AddressBookRequest<AddressesSyncResponse> {
        protected GetAddressesNewCall(UserStateSyncBody content) {
            super(AddressBook.this, "POST", "getAddressesNew", content, AddressesSyncResponse.class);
        }

        public GetAddressesNewCall withParameter(String name, Object value) {
            return (GetAddressesNewCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }

    /**
     * POST to getAddressPhotosNew. This shares its body and reply types with GetAddressPhotosCall.
     */
    public class GetAddressPhotosNewCall extends AddressBookRequest<AddressPhotosResponse> {
        protected GetAddressPhotosNewCall(UserStateSyncBody content) {
            super(AddressBook.this, "POST", "getAddressPhotosNew", content, AddressPhotosResponse.class);
        }

        public GetAddressPhotosNewCall withParameter(String name, Object value) {
            return (GetAddressPhotosNewCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }

    /**
     * POST to getAddressPhotos, with the reply parsed as AddressPhotosResponse.
     */
    public class GetAddressPhotosCall extends AddressBookRequest<AddressPhotosResponse>
    {
        protected GetAddressPhotosCall(UserStateSyncBody content)
        {
            super(AddressBook.this, "POST", "getAddressPhotos", content, AddressPhotosResponse.class);
        }

        public GetAddressPhotosCall withParameter(String name, Object value) {
            return (GetAddressPhotosCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }

    /**
     * Also a POST. The ids to remove travel in the DeleteAddressBody JSON, not in the URL.
     */
    public class DeleteAddressCall extends AddressBookRequest<AddressesSyncResponse> {
        protected DeleteAddressCall(DeleteAddressBody content) {
            super(AddressBook.this, "POST", "deleteAddress", content, AddressesSyncResponse.class);
        }

        public DeleteAddressCall withParameter(String name, Object value) {
            return (DeleteAddressCall)super.setQueryParam(name, value);
        }

        @Override
        public AddressBookRequest setQueryParam(String name, Object value) {
            return withParameter(name, value);
        }
    }
}
