/*
 * Client for a JSON-over-HTTP remote service that binds this device, keeps its device and customer
 * records, and exchanges tags, tickets, settings and state reports. Each remote call builds a
 * JSONObject request and goes through addRequest, which POSTs it to a base URI with the method
 * name appended. addRequest then turns the reply into a ServiceResponse for a per-call listener,
 * and that listener may update local state before passing the reply on. The user session comes
 * from the login methods and lives only in memory. The device session, device, customer and base
 * URI are written to SharedPreferences by syncToLocale and read back by syncFromLocale, and
 * changes to the device session, device or customer are announced through the three commit
 * methods. equip must run before any request because it creates the queue, and release cancels and
 * stops that queue.
 */
package com.lanvolor.android.irene.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanvolor.android.irene.R;
import com.lanvolor.android.irene.base.IreneManager;
import com.lanvolor.android.irene.base.IreneManagerListener;
import com.lanvolor.android.irene.core.SpyApp;
import com.lanvolor.android.irene.core.SystemInfo;
import com.lanvolor.android.irene.tickets.Ticket;
import com.lanvolor.android.irene.tickets.TicketProbe;
import com.lanvolor.android.irene.utils.StringUtils;
import com.lanvolor.android.irene.utils.report.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteManager extends IreneManager {
    public static final String TAG = RemoteManager.class.getName();

    /**
     * Result codes carried in the service's "status" field, in the same order as the numbers
     * fromInt accepts.
     */
    public static enum StatusCode {
        Ok,
        Error,
        Unauthenticated,
        NoRights,
        AlreadyExists,
        NotFound,
        InvalidArgument;

        /**
         * Maps 0 to Ok through 6 to InvalidArgument. Any other number throws RuntimeException,
         * which the JSONException handler in addRequest does not catch, so it escapes the response
         * callback.
         */
        public static StatusCode fromInt(int value) {
            switch (value) {
                case 0:
                    return Ok;
                case 1:
                    return Error;
                case 2:
                    return Unauthenticated;
                case 3:
                    return NoRights;
                case 4:
                    return AlreadyExists;
                case 5:
                    return NotFound;
                case 6:
                    return InvalidArgument;
                default:
                    throw new RuntimeException("Unknown value:" + value);
            }
        }
    }

    public static enum SyncSettingStatus {
        Unchanged,
        Created,
        Updated,
        Rejected;

        /**
         * Indexes values() by the number, so 3 gives Rejected. A negative number or one above 3
         * throws ArrayIndexOutOfBoundsException, unlike the RuntimeException thrown by the other
         * fromInt methods.
         */
        public static SyncSettingStatus fromInt(int value) {
            return SyncSettingStatus.values()[value];
        }
    }

    /**
     * How bindDevice asks the service to bind. bindDevice sends mode.ordinal(), which agrees with
     * fromInt, so Recover travels as 1 and Reset as 2.
     */
    public static enum BindMode {
        New,
        Recover,
        Reset;

        public static BindMode fromInt(int value) {
            switch (value) {
                case 0:
                    return New;
                case 1:
                    return Recover;
                case 2:
                    return Reset;
                default:
                    throw new RuntimeException("Unknown value:" + value);
            }
        }
    }

    /**
     * Records which path produced the user session, and hasAuth compares against it. The field
     * starts as Any; only the token-and-URI login sets USBKey and only the password login sets
     * Login.
     */
    public enum AuthMode {
        USBKey,
        Login,
        Any
    }

    private static final String Default = ".";
    /**
     * Sent as the "what" value by syncSetting and listSettings.
     */
    private static final String All = "*";
    private static final String OrderByDescending = "-";
    /**
     * Base address of the service; addRequest appends each method name to it. login(token,
     * serviceIP) replaces it, and syncFromLocale restores the stored value.
     */
    private String mXandraURI = "https://service-host.example/RemoteService.svc";
    /**
     * Created in equip and discarded in release; addRequest adds to it without a null check, so
     * requests need equip to have run and release not to have run since.
     */
    private RequestQueue mRequestQueue;
    /**
     * Recreated by syncFromLocale and replaced whole by successful bind, update and list
     * responses. Each replacement is followed by putHardwareData, so the live hardware fields
     * always win over what the server or the stored copy held.
     */
    private Device mDevice;
    private Customer mCustomer;
    /**
     * Built in equip from the MAC address and Android id, and sent as "dhi" by bindDevice and
     * unbindDevice.
     */
    private DeviceHardwareIdentity mDeviceHardwareIdentity;
    /**
     * Held only in memory: syncToLocale never writes it and syncFromLocale never reads it, so
     * after a restart the user must log in again.
     */
    private Session mUserSession;
    private AuthMode mAuthMode = AuthMode.Any;
    /**
     * Persisted by its token. isBound checks it, and the device-scoped calls refuse to send
     * without a valid one.
     */
    private Session mDeviceSession;
    /**
     * Roots of the tag tree from the last successful listTags. getTags returns this same list
     * object.
     */
    private ArrayList<Tag> mTagCollection = new ArrayList<Tag>();

    /**
     * Default field keys for updateDevice when the caller passes null instead of a field list.
     */
    private final List<String> deviceProperties = Arrays.asList(
            "id",
            "n",
            "tgId",
            "m",
            "fw",
            "ip",
            "mac"
    );

    /**
     * Shares the request queue and a bitmap cache of three entries; it is null until equip runs.
     */
    private ImageLoader mImageLoader;

    public RemoteManager() {
        Log.d(RemoteManager.TAG, "constructed");
    }

    public final String getXandraURI() {
        return mXandraURI;
    }

    public Device getDevice() {
        return mDevice;
    }

    public Customer getCustomer() {
        return mCustomer;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Passes the current device token, or null when there is no session. Each registered listener
     * is cast to RemoteManagerListener, so every listener added to this manager must implement
     * that interface.
     */
    private void deviceSessionChangedCommit() {
        String token = (mDeviceSession == null ? null : mDeviceSession.getToken());
        for (IreneManagerListener listener : mListeners) {
            ((RemoteManagerListener) listener).onDeviceSessionChanged(token);
        }
    }

    private void deviceChangedCommit() {
        for (IreneManagerListener listener : mListeners) {
            ((RemoteManagerListener) listener).onDeviceChanged();
        }
    }

    private void customerChangedCommit() {
        for (IreneManagerListener listener : mListeners) {
            ((RemoteManagerListener) listener).onCustomerChanged();
        }
    }

    /**
     * Variant for a base address other than mXandraURI; getSessionInfo uses it to reach a
     * caller-given server.
     */
    private JsonObjectRequest addXandraRequest(String method, JSONObject jsonRequest, String uri, final RemoteListener listener) {
        return addRequest(method, uri, jsonRequest, listener);
    }

    private JsonObjectRequest addXandraRequest(String method, JSONObject jsonRequest, final RemoteListener listener) {
        return addRequest(method, mXandraURI, jsonRequest, listener);
    }

    /**
     * Sends one POST to uri, with method appended as the last path segment, and converts the JSON
     * reply for listener. Volley delivers both callbacks later (on the main thread by default), so
     * the returned request can still be cancelled before then.
     */
    private JsonObjectRequest addRequest(String method, String uri, JSONObject jsonRequest, final RemoteListener listener) {
        uri = Uri.withAppendedPath(Uri.parse(uri), method).toString();
        Log.d(TAG, "addRequest method:" + method);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, uri, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(TAG, "onResponse");
                        // The reply is read in one of three shapes, checked in this order: a
                        // single "result" with "status", a bare "status", or a "results" array of
                        // result/status pairs. A reply with none of these keys leaves data
                        // unassigned.
                        ServiceResponse sResponse = new ServiceResponse();
                        try {
                            if (jsonObject.has("result")) {
                                // The "result" value is kept as whatever JSON type arrived, so
                                // each caller casts it to the shape it expects.
                                sResponse.data = new ServiceResult<Object>(jsonObject.get("result"), StatusCode.fromInt(jsonObject.getInt("status")));
                            } else if (jsonObject.has("status")) {
                                sResponse.data = new ServiceResult<Object>(null, StatusCode.fromInt(jsonObject.getInt("status")));
                            } else if (jsonObject.has("results")) {
                                MultiServiceResult<Object> multiResults = new MultiServiceResult<Object>();
                                JSONArray jsonResults = (JSONArray) jsonObject.get("results");
                                // A two-entry array yields a two-slot MultiServiceResult, with one
                                // ServiceResult per entry in the same order.
                                multiResults.results = new ServiceResult[jsonResults.length()];
                                for (int i = 0; i < jsonResults.length(); i++) {
                                    JSONObject resultJSON = (JSONObject) jsonResults.get(i);
                                    multiResults.results[i] = new ServiceResult<Object>(resultJSON.get("result"), StatusCode.fromInt(resultJSON.getInt("status")));
                                }
                                sResponse.data = multiResults;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                            listener.onError(new VolleyError(getResString(R.string.parse_json_exception)));
                            return;
                        }
                        listener.onResponse(sResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d(TAG, "onErrorResponse error:" + volleyError.toString());
                        listener.onError(volleyError);
                    }
                }
        );
        // The shared tag lets release cancel every outstanding request of this manager with one
        // call.
        request.setTag(RemoteManager.TAG);
        // Replies are never served from Volley's cache, so every call reaches the server.
        request.setShouldCache(false);
        // Server error responses are not retried. Timeouts still follow the retry policy set on
        // the next line.
        request.setShouldRetryServerErrors(false);
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
        return request;
    }

    /**
     * Returns the live list that listTags clears and refills in place, so a caller holding it sees
     * later updates without calling again.
     */
    public final ArrayList<Tag> getTags() {
        return mTagCollection;
    }

    /**
     * AUTH--------------
     */

    public boolean hasAuth(AuthMode mode) {
        // A valid user session that came by the given mode; Any accepts either.
        return (mUserSession != null && mUserSession.isValid()
                && (mode == AuthMode.Any || mode == mAuthMode));
    }

    public String getUserSessionToken() {
        return (mUserSession == null ? null : mUserSession.getToken());
    }

    public String getDeviceSessionToken() {
        return (mDeviceSession == null ? null : mDeviceSession.getToken());
    }

    public boolean isBound() {
        return (mDeviceSession != null && mDeviceSession.isValid());
    }


    /**
     * Base---------------------
     */

    @Override
    protected void syncToLocale() {
        super.syncToLocale();
        Log.d(TAG, "syncToLocale");
        // Nothing is written until the base class reports initialization, so calls made before
        // that point persist nothing.
        if (!isInitialized()) return;
        // The preferences file is named after this class.
        SharedPreferences prefs = getContext().getSharedPreferences(RemoteManager.TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null or empty URI is not stored, which keeps the previously saved value.
        if (mXandraURI != null && !mXandraURI.isEmpty()) {
            editor.putString("remoteServerURI", mXandraURI);
        }
        // A null device session or device also keeps the old entry. Only the customer entry is
        // removed when its field is null.
        if (mDeviceSession != null) {
            editor.putString("deviceSessionToken", mDeviceSession.getToken());
        }
        if (mDevice != null) {
            editor.putString("device", mDevice.serialize());
        }
        if (mCustomer != null) {
            editor.putString("customer", mCustomer.serialize());
        } else {
            editor.remove("customer");
        }
        // apply writes to disk asynchronously. The in-memory fields are already current, so
        // readers of this manager are unaffected by the delay.
        editor.apply();
    }

    @Override
    protected void syncFromLocale() {
        super.syncFromLocale();
        Log.d(TAG, "syncFromLocale");
        SharedPreferences prefs = getContext().getSharedPreferences(RemoteManager.TAG, Context.MODE_PRIVATE);
        if (prefs.contains("remoteServerURI")) {
            mXandraURI = prefs.getString("remoteServerURI", "https://service-host.example/RemoteService.svc");
        }
        // Unlike syncToLocale, this always leaves the device session, device and customer
        // non-null. An absent entry yields an empty object rather than null.
        if (prefs.contains("deviceSessionToken")) {
            mDeviceSession = new Session(prefs.getString("deviceSessionToken", null));
        } else {
            mDeviceSession = new Session();
        }
        // The stored device is loaded first, and putHardwareData then overwrites its hardware
        // fields with live readings, so stale addresses from the saved copy do not survive.
        mDevice = new Device();
        if (prefs.contains("device")) {
            mDevice.deserialize(prefs.getString("device", null));
        }
        putHardwareData(mDevice);

        mCustomer = new Customer();
        if (prefs.contains("customer")) {
            mCustomer.deserialize(prefs.getString("customer", null));
        }
        // All three listeners are told, in this order, even when nothing was stored, so they can
        // rebuild from the restored fields.
        deviceSessionChangedCommit();
        deviceChangedCommit();
        customerChangedCommit();
    }

    /**
     * Refreshes firmware, IP and MAC addresses and model from SystemInfo. It runs after every
     * replacement of mDevice and before updateDevice serializes it.
     */
    private void putHardwareData(Device device) {
        device.firmware = SystemInfo.getFirmwareVersionCode() + SystemInfo.getFirmwareVersion();
        device.ipAddresses = SystemInfo.getIPAddresses().toArray(new String[0]);
        device.macAddresses = SystemInfo.getMACAddresses().toArray(new String[0]);
        device.model = SystemInfo.getModel();
    }

    @Override
    protected void equip() {
        super.equip();
        Log.d(TAG, "equip");
        // The hardware identity is fixed here for the life of this equip and is reused by every
        // bind and unbind.
        mDeviceHardwareIdentity = new DeviceHardwareIdentity(SystemInfo.getMACAddress(), SystemInfo.getAndroidId(getContext()));
        mRequestQueue = Volley.newRequestQueue(getContext());
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            mCache = new LruCache<String, Bitmap>(3);
                    @Override
                    public void putBitmap(String key, Bitmap value) {
                        mCache.put(key, value);

                    }

                    @Override
                    public Bitmap getBitmap(String key) {
                        return mCache.get(key);
                    }
                });
    }

    @Override
    protected void release() {
        super.release();
        Log.d(TAG, "release");
        // Cancels every request tagged in addRequest before stopping the queue. Their listeners
        // are then not called, and no request method can be used until equip runs again.
        mRequestQueue.cancelAll(RemoteManager.TAG);
        mRequestQueue.stop();
        mRequestQueue = null;

    }

    public void resetDeviceData() {
        // Skipped only when all three fields are already null. Otherwise empty objects replace
        // them, the hardware fields are refilled, the result is persisted and all three listeners
        // are told. Because the new objects are non-null, syncToLocale overwrites the stored
        // session and device rather than removing them.
        if (mDeviceSession != null || mDevice != null || mCustomer != null) {
            mDeviceSession = new Session();
            mDevice = new Device();
            mCustomer = new Customer();
            putHardwareData(mDevice);
            syncToLocale();
            deviceSessionChangedCommit();
            deviceChangedCommit();
            customerChangedCommit();
        }
    }

    public void updateDeviceData(JSONObject jDevice) {
        // Null input, or no device yet, is ignored silently and no listener is told.
        if (jDevice == null || mDevice == null) return;
        try {
            // A parse failure is only logged. The device keeps whatever state parseJSON left, and
            // it is still refreshed, saved and announced.
            mDevice.parseJSON(jDevice);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        putHardwareData(mDevice);
        syncToLocale();
        deviceChangedCommit();
    }

    /**
     * Authorization methods --------------
     */
    public void login(String token, String serviceIP) {
        // Adopts an externally issued token without contacting the server, marks the mode USBKey
        // and switches the base URI to serviceIP. syncToLocale then persists the new URI, but not
        // the user token.
        mUserSession = new Session(token);
        mAuthMode = AuthMode.USBKey;
        mXandraURI = serviceIP;
        syncToLocale();
    }

    /**
     * Asks serviceIP rather than the current base URI and changes no local state; the reply
     * reaches listener as it arrived.
     */
    public JsonObjectRequest getSessionInfo(String sessionToken, String serviceIP, final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("sessionToken", sessionToken);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "getSessionInfo",
                jsonRequest,
                serviceIP,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Leaves mAuthMode as it was. For example, if no mode was ever set, mAuthMode is still Any, so
     * hasAuth(USBKey) is false while hasAuth(Any) can be true.
     */
    public void login(String session) {
        mUserSession = new Session(session);
    }

    /**
     * Sends the credentials under "data", tagged with the method "login-password". On success the
     * returned session object becomes the user session and the mode becomes Login.
     */
    public JsonObjectRequest login(String login, String password, final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("method", "login-password");
            JSONObject data = new JSONObject();
            data.put("login", login);
            data.put("password", password);
            jsonRequest.put("data", data);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "login",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        // Assumes the single-result reply shape built in addRequest.
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        // Only an Ok reply replaces the session. Any other status reaches listener
                        // with the previous session and mode intact.
                        if (sResult.status == StatusCode.Ok) {
                            Session session = new Session();
                            try {
                                session.parseJSON((JSONObject) sResult.result);
                            } catch (JSONException e) {
                                // A malformed session object leaves the session and mode
                                // unchanged, and the caller gets onError instead of onResponse.
                                listener.onError(new VolleyError(getResString(R.string.parse_json_exception)));
                                return;
                            }
                            // Both fields change together, so hasAuth(Login) holds exactly when
                            // this session is valid.
                            mUserSession = session;
                            mAuthMode = AuthMode.Login;
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Replaces the session with an empty one instead of null, and mAuthMode keeps its last value.
     * hasAuth then depends on whether the empty session reports itself valid.
     */
    public void logout() {
        mUserSession = new Session();
    }

    /**
     * Session methods --------------
     */
    public JsonObjectRequest wrapSession(String recordSession, final RemoteListener listener) {
        // A null or empty token is rejected before anything is sent. The reply changes no local
        // state and is forwarded whole.
        JSONObject jsonRequest = new JSONObject();
        if (recordSession == null || recordSession.isEmpty()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", recordSession);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "wrapSession",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        if (sResult.status == StatusCode.Ok) {
                            String token = (String)sResult.result;
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Device methods --------------
     */

    public JsonObjectRequest recoverDeviceWithoutSession(final RemoteListener listener) {
        return bindDevice(BindMode.Recover, listener, false);
    }

    public JsonObjectRequest bindDevice(final BindMode mode, final RemoteListener listener) {
        return bindDevice(mode, listener, true);
    }

    /**
     * With bWrapUserSession the request carries the user token, and a valid user session is
     * required. Without it only the mode, hardware identity and device fields are sent.
     */
    public JsonObjectRequest bindDevice(final BindMode mode, final RemoteListener listener, Boolean bWrapUserSession) {
        JSONObject jsonRequest = new JSONObject();
        if (bWrapUserSession && (mUserSession == null || !mUserSession.isValid())) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            if (bWrapUserSession) {
                jsonRequest.put("sessionToken", mUserSession.getToken());
            }
            // Sends the ordinal, which matches BindMode.fromInt: New is 0, Recover 1, Reset 2.
            jsonRequest.put("mode", mode.ordinal());
            jsonRequest.put("dhi", mDeviceHardwareIdentity.toJSON());
            JSONObject device = new JSONObject();
            // Only these five device keys go into "d"; other device fields are not part of the
            // bind request.
            mDevice.toJSONObject("ip", device);
            mDevice.toJSONObject("mac", device);
            mDevice.toJSONObject("m", device);
            mDevice.toJSONObject("fw", device);
            mDevice.toJSONObject("io", device);
            jsonRequest.put("d", device);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "bindDevice",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        try {
                            ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                            if (sResult.status == StatusCode.Ok) {
                                JSONObject jData = (JSONObject) sResult.result;
                                // JSONObject.isNull is true for a missing key as well as an
                                // explicit null. So a missing "st" yields an empty token and a
                                // missing "d" a blank device, and an Ok reply always replaces both
                                // fields.
                                String deviceSessionToken = (jData.isNull("st") ? "" : jData.getString("st"));
                                Device device = new Device();
                                if (!jData.isNull("d")) {
                                    device.parseJSON(jData.getJSONObject("d"));
                                }
                                // Both fields are assigned before syncToLocale and the commits, so
                                // the stored data and the listeners see the new pair together. The
                                // customer is left as it was.
                                mDeviceSession = new Session(deviceSessionToken);
                                mDevice = device;
                                putHardwareData(mDevice);
                                syncToLocale();
                                deviceSessionChangedCommit();
                                deviceChangedCommit();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                            // Every parse step runs before the fields are assigned, so a malformed
                            // reply leaves the local session and device unchanged.
                            listener.onError(new VolleyError(getResString(R.string.parse_json_exception)));
                            return;
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Needs the user session, not the device session, and identifies the device only by its
     * hardware identity.
     */
    public JsonObjectRequest unbindDevice(final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        if (mUserSession == null || !mUserSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mUserSession.getToken());
            jsonRequest.put("dhi", mDeviceHardwareIdentity.toJSON());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "unbindDevice",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        if (sResult.status == StatusCode.Ok) {
                            // On success the local device session, device and customer are all
                            // cleared, persisted and announced.
                            resetDeviceData();
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Sends the device record under the device session, either with the given field keys or, if
     * none are given, with deviceProperties.
     */
    public JsonObjectRequest updateDevice(Iterable<String> device_fields, final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONObject device = new JSONObject();
            // Refreshes the hardware fields first, so the request carries live addresses and model
            // rather than the last saved ones.
            putHardwareData(mDevice);
            // A null list selects deviceProperties; an empty iterable sends an empty device
            // object.
            Iterable<String> properties = (device_fields == null ? deviceProperties : device_fields);
            for (String field : properties) {
                mDevice.toJSONObject(field, device);
            }
            jsonRequest.put("device", device);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "updateDevice",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        // An Ok reply replaces the device with the server's full copy. Only one of
                        // this branch and the Unauthenticated branch can run, since a result has a
                        // single status.
                        if (sResult.status == StatusCode.Ok) {
                            Device device = new Device();
                            try {
                                device.parseJSON((JSONObject) sResult.result);
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                                listener.onError(new VolleyError(getResString(R.string.parse_json_exception)));
                                return;
                            }
                            mDevice = device;
                            putHardwareData(mDevice);
                            syncToLocale();
                            deviceChangedCommit();
                        }
                        // When the server rejects the device session, the local binding is dropped
                        // through resetDeviceData before the caller sees the reply.
                        if (sResult.status == StatusCode.Unauthenticated) {
                            resetDeviceData();
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Reports two string maps for the bound device; at least one of them must be non-null.
     */
    public JsonObjectRequest reportState(HashMap<String, String> consts, HashMap<String, String> alive, final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        // Rejected only when both maps are null; a single null map is allowed.
        if (consts == null && alive == null) {
            listener.onError(new VolleyError(getResString(R.string.data_is_empty)));
            return null;
        }
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        // The checks run in this order: empty data, then session, then device. A call that fails
        // several checks reports only the first.
        if (mDevice == null || !mDevice.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_device_data)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            jsonRequest.put("deviceId", mDevice.getId());
            // A null map is left out of the request.
            jsonRequest.put("consts", consts == null ? null : new JSONObject(consts));
            jsonRequest.put("alive", alive == null ? null : new JSONObject(alive));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "reportState",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Asks for this device's own record, using the field list in Device.properties.
     */
    public JsonObjectRequest listDevices(final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONObject filter = new JSONObject();
            // The filter holds a one-element array with the local device id.
            filter.put("ids", new JSONArray(Arrays.asList(mDevice.getId())));
            jsonRequest.put("filter", filter);
            jsonRequest.put("what", StringUtils.join(",", Device.properties));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "listDevices",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        if (sResult.status == StatusCode.Ok) {
                            try {
                                JSONObject data = ((JSONObject) sResult.result);
                                if (data.has("items") && !data.isNull("items")) {
                                    JSONArray arrDevices = data.getJSONArray("items");
                                    // Only a reply with exactly one item replaces the device. Zero
                                    // items, several items, or a missing or null "items" leave
                                    // mDevice as it was, and the reply is still forwarded.
                                    if (arrDevices != null && arrDevices.length() == 1) {
                                        Device device = new Device();
                                        device.parseJSON((JSONObject) arrDevices.get(0));
                                        mDevice = device;
                                        putHardwareData(mDevice);
                                        syncToLocale();
                                        deviceChangedCommit();
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString());
                                // A malformed device record turns the reply into onError, and the
                                // local device is left unchanged.
                                listener.onError(new VolleyError(getResString(R.string.parse_json_exception)));
                                return;
                            }
                        }
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Tag methods ---------------------
     */

    public JsonObjectRequest listTags(final RemoteListener listener) {
        // Prefers a valid user session and falls back to the device session. With neither, it
        // fails before sending. listener may be null here; the checks below skip calls on it.
        JSONObject jsonRequest = new JSONObject();
        String sessionToken = (mUserSession != null && mUserSession.isValid() ? mUserSession.getToken() :
                (mDeviceSession != null && mDeviceSession.isValid() ? mDeviceSession.getToken() : null));
        if (sessionToken == null) {
            if (listener!=null)
                listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", sessionToken);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "listTags",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        if (sResult.status == StatusCode.Ok) {
                            try {
                                JSONObject data = ((JSONObject) sResult.result);
                                // Unlike listDevices, a missing "items" throws here, which goes to
                                // the handler below.
                                JSONArray arrTags = data.getJSONArray("items");
                                // Two passes are needed because a child can arrive before its
                                // parent: the first pass groups tags by parent id, and the second
                                // attaches each group once all ids are known.
                                Map<String, ArrayList<Tag>> childrenByParentId = new HashMap<String, ArrayList<Tag>>();
                                Map<String, Tag> tagsById = new HashMap<String, Tag>();
                                ArrayList<Tag> roots;
                                // A tag whose pId matches no returned tag becomes a root. For
                                // example, A with pId "0" and B with pId A's id give
                                // childrenByParentId {"0": [A], A: [B]}. "0" is not a tag, so A is
                                // a root and B becomes A's child.
                                for (int i = 0; i < arrTags.length(); i++) {
                                    JSONObject t = arrTags.getJSONObject(i);
                                    String parentId = t.getString("pId");
                                    if (!childrenByParentId.containsKey(parentId)) {
                                        childrenByParentId.put(parentId, new ArrayList<Tag>());
                                    }
                                    String id = t.getString("id");
                                    Tag tag = new Tag(id, t.getString("n"));
                                    childrenByParentId.get(parentId).add(tag);
                                    // A repeated id maps to the last tag with that id, while each
                                    // copy stays in its parent's group.
                                    tagsById.put(id, tag);
                                }
                                roots = new ArrayList<Tag>();
                                // Groups whose key is not a returned id become roots; every other
                                // group is added under its parent tag.
                                for (Map.Entry<String, ArrayList<Tag>> siblings : childrenByParentId.entrySet()) {
                                    Tag parent = tagsById.get(siblings.getKey());
                                    if (parent == null) {
                                        roots.addAll(siblings.getValue());
                                    } else {
                                        for (Tag child : siblings.getValue()) {
                                            parent.addTag(child);
                                        }
                                    }
                                }
                                // Roots are sorted, then the shared list is cleared and refilled
                                // in place so holders of getTags see the new tree.
                                Tag.sortTags(roots);
                                mTagCollection.clear();
                                mTagCollection.addAll(roots);

                            } catch (JSONException e) {
                                // A parse error keeps the previous tags. The reply is still
                                // forwarded to onResponse, not onError.
                                Log.e(TAG, e.toString());
                            }
                        }
                        if (listener != null)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (listener != null)
                            listener.onError(error);
                    }
                }
        );
    }

    /**
     * Ticket methods --------------
     */

    public JsonObjectRequest listTickets(final RemoteListener listener) {
        // Lists tickets of the bound device that were closed within the last three months, with
        // the fields in Ticket.properties. The reply is forwarded unchanged.
        JSONObject jsonRequest = new JSONObject();
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONObject filter = new JSONObject();
            filter.put("deviceId", mDevice.getId());
            Calendar calendar = Calendar.getInstance();
            // Calendar month arithmetic clamps the day, so a day that the earlier month lacks
            // moves back to that month's last day.
            calendar.add(Calendar.MONTH, -3);
            filter.put("closedAtMin", SpyApp.formatDate(calendar.getTime()));
            jsonRequest.put("filter", filter);
            jsonRequest.put("what", StringUtils.join(",", Ticket.properties));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "listTickets",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }


    /**
     * Wraps one probe in a list and reuses the batch call.
     */
    public JsonObjectRequest updateTicketProbe(TicketProbe probe, final RemoteListener listener) {
        ArrayList<TicketProbe> probes = new ArrayList<TicketProbe>();
        probes.add(probe);
        return updateTicketProbes(probes, listener);
    }

    /**
     * Sends all probes in one request, in list order; an empty list sends an empty array. No local
     * state changes.
     */
    public JsonObjectRequest updateTicketProbes(ArrayList<TicketProbe> probes, final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONArray jProbes = new JSONArray();
            for (int i = 0; i < probes.size(); i++) {
                JSONObject jsonProbe = probes.get(i).toJSON();
                jProbes.put(jsonProbe);
            }
            jsonRequest.put("probes", jProbes);
            jsonRequest.put("what", StringUtils.join(",", Ticket.properties));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "updateTicketProbes",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }


    /**
     * Customer methods --------------
     */

    public JsonObjectRequest listCustomers(final RemoteListener listener) {
        JSONObject jsonRequest = new JSONObject();
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            if (listener != null)
                listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONObject filter = new JSONObject();
            // The filter is a one-element array with the customer id taken from the local device.
            filter.put("ids", new JSONArray(Arrays.asList(mDevice.getCustomerId())));
            jsonRequest.put("filter", filter);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            if (listener != null)
                listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "listCustomers",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        ServiceResult<Object> sResult = (ServiceResult<Object>) response.data;
                        if (sResult.status == StatusCode.Ok) {
                            try {
                                JSONObject data = ((JSONObject) sResult.result);
                                if (data.has("items") && !data.isNull("items")) {
                                    JSONArray arrCustomers = data.getJSONArray("items");
                                    // Only a reply with exactly one item replaces the customer,
                                    // which is then persisted and announced. Other counts leave
                                    // mCustomer as it was.
                                    if (arrCustomers != null && arrCustomers.length() == 1) {
                                        Customer customer = new Customer();
                                        customer.parseJSON((JSONObject) arrCustomers.get(0));
                                        mCustomer = customer;
                                        syncToLocale();
                                        customerChangedCommit();
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse error is only logged. The customer stays as it was, and
                                // the reply is still forwarded to onResponse.
                                Log.e(TAG, e.toString());
                            }
                        }
                        if (listener != null)
                            listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (listener != null)
                            listener.onError(error);
                    }
                }
        );
    }

    /**
     * Settings methods--------------------
     */
    public JsonObjectRequest syncSetting(String name, String value, String hash, final RemoteListener listener) {
        // Sends one named setting of the bound device under the device session, asking for all
        // fields back. The reply is forwarded unchanged.
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            if (listener != null)
                listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            jsonRequest.put("what", All);
            JSONObject setting = new JSONObject();
            setting.put("dId", mDevice.getId());
            setting.put("n", name);
            // JSONObject.put with a null value removes the key, so a null name or value is simply
            // absent from the request.
            setting.put("v", value);
            // The hash is sent only when non-empty; null and "" both leave "h" out.
            if (hash != null && !hash.isEmpty()) {
                setting.put("h", hash);
            }
            jsonRequest.put("setting", setting);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "syncSetting",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }

    /**
     * Lists every setting of the bound device with all fields and forwards the reply unchanged.
     */
    public JsonObjectRequest listSettings(final RemoteListener listener) {
        if (mDeviceSession == null || !mDeviceSession.isValid()) {
            if (listener != null)
                listener.onError(new VolleyError(getResString(R.string.invalid_session_token)));
            return null;
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("sessionToken", mDeviceSession.getToken());
            JSONObject filter = new JSONObject();
            // The device id filter uses the local device record, so the settings returned are this
            // device's own.
            filter.put("deviceId", mDevice.getId());
            jsonRequest.put("filter", filter);
            jsonRequest.put("what", All);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            listener.onError(new VolleyError(getResString(R.string.request_error)));
            return null;
        }
        return addXandraRequest(
                "listSettings",
                jsonRequest,
                new RemoteListener() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        listener.onResponse(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        listener.onError(error);
                    }
                }
        );
    }
}
