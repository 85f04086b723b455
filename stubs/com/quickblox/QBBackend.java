// Stand-in for the QuickBlox server: the in-process backend behind the SDK stand-ins, and the second-device API for tests and the start.
package com.quickblox;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.session.QBSession;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.SubscribePushStrategy;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.messages.services.QBPushManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The QuickBlox server of a run, in this process: users, custom objects, the session, chat logins,
 * system messages, push events and video-call signals. The SDK classes in stubs/com/quickblox call
 * it; the app never does. A run is one device ("this device", the app); tests and the start play
 * other phones of the same account through {@link Device}. Full description: /work/coord/QB_API.md.
 *
 * Test / start API:
 *   reset(); createUser(login, password, fullName, tag, customData); getUser(id); findUserByLogin(login);
 *   createAccount(email, firstName, lastName, password) -> "_id"; createObject/getObject/updateObject(className, ...);
 *   md5Upper(password); thisDeviceUserId(); thisDeviceChatUserId(); thisDevicePushUserId();
 *   signInDevice(login, password) / addDevice(email, cameraName) -> Device:
 *     getUser, getId, setTag, sendSystemMessage(recipientId, properties), getSystemMessages,
 *     sendPush(message, userIds...), getPushes, setAutoAccept, call(opponentIds...), acceptCall,
 *     hangUp, getCall.
 * Whatever reaches this device (callbacks, system messages, call events, push broadcasts) is posted to
 * the main looper. A push for the user this device is subscribed for is the broadcast
 * Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app package) with String extras "message"
 * and "from" (the sender's id), sent with the Context given to QBSettings.init.
 */
public final class QBBackend {
    public static final String DEFAULT_PASSWORD = "YOUR_DEFAULT_USER_PASSWORD";
    public static final String ADMIN_LOGIN = "sample_admin";
    public static final String ADMIN_PASSWORD = "YOUR_ADMIN_PASSWORD";
    public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /** The fields of the "accounts" class; one with no value reads back as JSONObject.NULL. */
    private static final Map<String, List<String>> CLASS_FIELDS = Collections.singletonMap("accounts",
            Arrays.asList("email", "firstName", "lastName", "password", "platform", "accountType",
                    "accountExpiry", "period", "purchaseToken", "branchaccountType", "branchaccountExpiry"));

    /** Makes an SDK singleton; see {@link #single}. */
    public interface Factory<T> {
        T create();
    }

    /** A party of video calls: this device's QBRTCClient or a {@link Device}. */
    public interface Endpoint {
        void onSignal(Signal signal);
    }

    /** A video-call signal between two users. */
    public static final class Signal {
        public enum Kind { OFFER, ACCEPT, HANGUP }

        public final Kind kind;
        public final String sessionId;
        public final Integer from;
        public final Integer callerId;
        public final List<Integer> opponents;
        public final Map<String, String> userInfo;
        public final QBRTCTypes.QBConferenceType conferenceType;

        public Signal(Kind kind, String sessionId, Integer from, Integer callerId, List<Integer> opponents,
                      Map<String, String> userInfo, QBRTCTypes.QBConferenceType conferenceType) {
            this.kind = kind;
            this.sessionId = sessionId;
            this.from = from;
            this.callerId = callerId;
            this.opponents = Collections.unmodifiableList(new ArrayList<>(opponents));
            this.userInfo = userInfo == null ? new HashMap<String, String>() : new HashMap<>(userInfo);
            this.conferenceType = conferenceType;
        }
    }

    /** A push that reached a device. */
    public static final class Push {
        public final String message;
        public final Integer from;

        Push(String message, Integer from) {
            this.message = message;
            this.from = from;
        }

        @Override
        public String toString() {
            return "Push{from=" + from + ", message='" + message + "'}";
        }
    }

    /** A call as a {@link Device} sees it. */
    public static final class CallInfo {
        public final String sessionId;
        public final Integer callerId;
        public final List<Integer> opponents;
        public final Map<String, String> userInfo;
        /** "RINGING" (incoming), "CALLING" (outgoing), "CONNECTED" or "CLOSED". */
        public volatile String state;
        public final Set<Integer> connectedWith = Collections.synchronizedSet(new LinkedHashSet<Integer>());

        CallInfo(Signal offer, String state) {
            sessionId = offer.sessionId;
            callerId = offer.callerId;
            opponents = offer.opponents;
            userInfo = offer.userInfo;
            this.state = state;
        }

        @Override
        public String toString() {
            return "CallInfo{" + sessionId + ", caller=" + callerId + ", opponents=" + opponents + ", state=" + state
                    + ", connectedWith=" + connectedWith + "}";
        }
    }

    private static final class UserRecord {
        int id;
        String login;
        String password;
        String fullName;
        String customData;
        List<String> tags = new ArrayList<>();

        QBUser toUser() {
            QBUser user = new QBUser();
            user.setId(id);
            user.setLogin(login);
            user.setFullName(fullName);
            user.setCustomData(customData);
            user.setTags(new StringifyArrayList<>(tags));
            return user;
        }
    }

    private static final class CallRecord {
        final Signal offer;
        final Set<Integer> left = new LinkedHashSet<>();

        CallRecord(Signal offer) {
            this.offer = offer;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Unlike the QuickBlox server, all users, custom objects, calls and devices live in these
     * static maps of this process: reset() or a new process empties them, and nothing goes over a
     * network.
     */
    private static final Map<Integer, UserRecord> users = new LinkedHashMap<>();
    private static final Map<String, Map<String, Map<String, Object>>> objects = new HashMap<>();
    private static final Map<String, CallRecord> calls = new HashMap<>();
    private static final List<Device> devices = new ArrayList<>();
    private static final Map<Class<?>, Object> singletons = new HashMap<>();
    private static int nextUserId;
    private static int nextObjectId;
    private static int nextToken;
    private static int nextDevice;
    private static Integer restUserId;
    private static Integer chatUserId;
    private static Integer pushUserId;
    private static Endpoint localEndpoint;

    static {
        clear();
    }

    private QBBackend() {
    }

    // ---------------------------------------------------------------------------------------------
    // Test / start API
    // ---------------------------------------------------------------------------------------------

    /**
     * Empties the backend (only the admin user stays) and this device's state: no session user, chat
     * logged out, no push subscription or strategy, no calls; the SDK singletons (QBChatService,
     * QBRTCClient, QBSessionManager, QBPushManager) start again with no listeners. The context given
     * to QBSettings.init is kept.
     */
    public static void reset() {
        clear();
        QBSettings.getInstance().setSubscribePushStrategy(null);
    }

    private static void clear() {
        synchronized (LOCK) {
            users.clear();
            objects.clear();
            calls.clear();
            devices.clear();
            singletons.clear();
            nextUserId = 1001;
            nextObjectId = 1;
            nextToken = 1;
            nextDevice = 1;
            restUserId = null;
            chatUserId = null;
            pushUserId = null;
            localEndpoint = null;
            addUser(ADMIN_LOGIN, ADMIN_PASSWORD, "sample.admin@mail.example", null, null);
        }
    }

    /** A user as signUp makes it; tag null or "" means none (a monitor). */
    public static QBUser createUser(String login, String password, String fullName, String tag, String customData) {
        synchronized (LOCK) {
            return addUser(login, password, fullName, tag, customData).toUser();
        }
    }

    public static QBUser getUser(int id) {
        synchronized (LOCK) {
            UserRecord record = users.get(id);
            return record == null ? null : record.toUser();
        }
    }

    public static QBUser findUserByLogin(String login) {
        synchronized (LOCK) {
            UserRecord record = byLogin(login);
            return record == null ? null : record.toUser();
        }
    }

    /** An "accounts" record as AuthHelper.register writes it; returns its "_id". */
    public static String createAccount(String email, String firstName, String lastName, String password) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("email", email);
        fields.put("firstName", firstName);
        fields.put("lastName", lastName);
        fields.put("password", md5Upper(password));
        fields.put("platform", "and");
        fields.put("accountType", 0);
        return createObject("accounts", fields);
    }

    public static String md5Upper(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Integer thisDeviceUserId() {
        synchronized (LOCK) {
            return restUserId;
        }
    }

    public static Integer thisDeviceChatUserId() {
        synchronized (LOCK) {
            return chatUserId;
        }
    }

    public static Integer thisDevicePushUserId() {
        synchronized (LOCK) {
            return pushUserId;
        }
    }

    /** Another phone signed in (REST and chat) as an existing user. */
    public static Device signInDevice(String login, String password) throws QBResponseException {
        synchronized (LOCK) {
            UserRecord record = byLogin(login);
            if (record == null || !record.password.equals(password)) {
                throw new QBResponseException(401, "Unauthorized");
            }
            Device device = new Device(record.id);
            devices.add(device);
            return device;
        }
    }

    /** Another phone of the account: a new user (full name = email, tag = cameraName) signed in. */
    public static Device addDevice(String email, String cameraName) {
        synchronized (LOCK) {
            String login = "device-" + nextDevice++;
            while (byLogin(login) != null) {
                login = "device-" + nextDevice++;
            }
            UserRecord record = addUser(login, DEFAULT_PASSWORD, email, cameraName, "Other phone");
            Device device = new Device(record.id);
            devices.add(device);
            return device;
        }
    }

    /** Another phone: signed in as one user, it keeps what reaches it. */
    public static final class Device implements Endpoint {
        private final int id;
        private boolean autoAccept;
        private final List<QBChatMessage> messages = new ArrayList<>();
        private final List<Push> pushes = new ArrayList<>();
        private final List<CallInfo> callList = new ArrayList<>();

        Device(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public QBUser getUser() {
            return QBBackend.getUser(id);
        }

        /** The camera name it streams under (its tag); null or "" clears it. */
        public void setTag(String cameraName) {
            synchronized (LOCK) {
                users.get(id).tags = tagList(cameraName == null ? null : Collections.singletonList(cameraName));
            }
        }

        public void sendSystemMessage(int recipientId, Map<String, String> properties) {
            QBChatMessage message = new QBChatMessage();
            message.getProperties().putAll(properties);
            message.setSenderId(id);
            message.setRecipientId(recipientId);
            routeSystemMessage(message);
        }

        public synchronized List<QBChatMessage> getSystemMessages() {
            return new ArrayList<>(messages);
        }

        public void sendPush(String message, int... userIds) throws QBResponseException {
            List<Integer> ids = new ArrayList<>();
            for (int userId : userIds) {
                ids.add(userId);
            }
            QBBackend.sendPush(id, message, ids);
        }

        public synchronized List<Push> getPushes() {
            return new ArrayList<>(pushes);
        }

        /** Accept incoming calls at once, as a streaming camera does. */
        public synchronized void setAutoAccept(boolean autoAccept) {
            this.autoAccept = autoAccept;
        }

        /** Places a video call to the users; returns its session id. */
        public String call(int... opponentIds) {
            List<Integer> opponents = new ArrayList<>();
            for (int opponentId : opponentIds) {
                opponents.add(opponentId);
            }
            Signal offer = new Signal(Signal.Kind.OFFER, newSessionId(), id, id, opponents,
                    new HashMap<String, String>(), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
            synchronized (this) {
                callList.add(new CallInfo(offer, "CALLING"));
            }
            sendSignal(offer);
            return offer.sessionId;
        }

        /** Accepts the incoming call that is ringing. */
        public void acceptCall() {
            CallInfo call;
            synchronized (this) {
                call = current();
                if (call == null || !"RINGING".equals(call.state)) {
                    throw new IllegalStateException("No ringing call on device " + id);
                }
                call.state = "CONNECTED";
                call.connectedWith.add(call.callerId);
            }
            sendSignal(new Signal(Signal.Kind.ACCEPT, call.sessionId, id, call.callerId, call.opponents, null, null));
        }

        /** Hangs up its current call (ringing, calling or connected). */
        public void hangUp() {
            CallInfo call;
            synchronized (this) {
                call = current();
                if (call == null || "CLOSED".equals(call.state)) {
                    return;
                }
                call.state = "CLOSED";
                call.connectedWith.clear();
            }
            sendSignal(new Signal(Signal.Kind.HANGUP, call.sessionId, id, call.callerId, call.opponents, null, null));
        }

        /** Its latest call, or null. */
        public synchronized CallInfo getCall() {
            return current();
        }

        private CallInfo current() {
            return callList.isEmpty() ? null : callList.get(callList.size() - 1);
        }

        private CallInfo find(String sessionId) {
            for (CallInfo call : callList) {
                if (call.sessionId.equals(sessionId)) {
                    return call;
                }
            }
            return null;
        }

        synchronized void receive(QBChatMessage message) {
            messages.add(message);
        }

        synchronized void receive(Push push) {
            pushes.add(push);
        }

        @Override
        public void onSignal(Signal signal) {
            boolean accept;
            synchronized (this) {
                CallInfo call = find(signal.sessionId);
                switch (signal.kind) {
                    case OFFER:
                        callList.add(new CallInfo(signal, "RINGING"));
                        break;
                    case ACCEPT:
                        if (call != null && !"CLOSED".equals(call.state)) {
                            call.state = "CONNECTED";
                            call.connectedWith.add(signal.from);
                        }
                        break;
                    default:
                        if (call != null && !"CLOSED".equals(call.state)) {
                            call.connectedWith.remove(signal.from);
                            List<Integer> peers = new ArrayList<>(call.callerId == id ? call.opponents
                                    : Collections.singletonList(call.callerId));
                            boolean anyRemaining = false;
                            for (Integer peer : peers) {
                                anyRemaining |= !hasLeft(call.sessionId, peer);
                            }
                            if (!anyRemaining) {
                                call.state = "CLOSED";
                            }
                        }
                        break;
                }
                accept = signal.kind == Signal.Kind.OFFER && autoAccept;
            }
            if (accept) {
                acceptCall();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // For the SDK stand-ins
    // ---------------------------------------------------------------------------------------------

    /** The SDK singleton of a class, made again after reset(). */
    public static <T> T single(Class<T> type, Factory<T> factory) {
        synchronized (LOCK) {
            Object instance = singletons.get(type);
            if (instance == null) {
                instance = factory.create();
                singletons.put(type, instance);
            }
            return type.cast(instance);
        }
    }

    /** A new API session: it has no user until signIn. */
    public static QBSession createSession() {
        synchronized (LOCK) {
            restUserId = null;
            // The token is a counter, token-1 then token-2 and so on, not one issued by a server.
            return new QBSession("token-" + nextToken++);
        }
    }

    public static QBUser signIn(String login, String password) throws QBResponseException {
        QBUser user;
        synchronized (LOCK) {
            UserRecord record = byLogin(login);
            if (record == null || password == null || !record.password.equals(password)) {
                throw new QBResponseException(401, "Unauthorized");
            }
            restUserId = record.id;
            user = record.toUser();
        }
        pushStrategyChanged();
        return user;
    }

    public static QBUser signUp(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            if (user.getLogin() == null || user.getLogin().isEmpty() || user.getPassword() == null) {
                throw new QBResponseException(422, "login and password are required");
            }
            if (byLogin(user.getLogin()) != null) {
                throw new QBResponseException(422, "login has already been taken");
            }
            String tag = user.getTags() == null || user.getTags().isEmpty() ? null : user.getTags().get(0);
            UserRecord record = addUser(user.getLogin(), user.getPassword(), user.getFullName(), tag, user.getCustomData());
            if (user.getTags() != null) {
                record.tags = tagList(user.getTags());
            }
            return record.toUser();
        }
    }

    /** Only the signed-in user may be changed (the id given, or the signed-in one when it is null). */
    public static QBUser updateUser(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            if (restUserId == null) {
                throw new QBResponseException(401, "No user is signed in");
            }
            Integer id = user.getId() == null ? restUserId : user.getId();
            UserRecord record = users.get(id);
            if (record == null) {
                throw new QBResponseException(404, "User not found");
            }
            if (!id.equals(restUserId)) {
                throw new QBResponseException(403, "Only the signed-in user can be updated");
            }
            // Any password on the given user is ignored: the real SDK can change a password when
            // the old one is also given, but here a password never changes after the user is
            // created.
            if (user.getLogin() != null && !user.getLogin().equals(record.login)) {
                if (byLogin(user.getLogin()) != null) {
                    throw new QBResponseException(422, "login has already been taken");
                }
                record.login = user.getLogin();
            }
            if (user.getFullName() != null) {
                record.fullName = user.getFullName();
            }
            if (user.getCustomData() != null) {
                record.customData = user.getCustomData();
            }
            if (user.getTags() != null) {
                record.tags = tagList(user.getTags());
            }
            return record.toUser();
        }
    }

    public static ArrayList<QBUser> usersByFullName(String fullName) {
        synchronized (LOCK) {
            // Every match comes back in one list, where the server returns user lists a page at a
            // time.
            ArrayList<QBUser> result = new ArrayList<>();
            for (UserRecord record : users.values()) {
                if (fullName != null && fullName.equals(record.fullName)) {
                    result.add(record.toUser());
                }
            }
            return result;
        }
    }

    public static ArrayList<QBUser> usersByIds(Collection<Integer> ids) {
        synchronized (LOCK) {
            ArrayList<QBUser> result = new ArrayList<>();
            for (Integer id : ids) {
                UserRecord record = users.get(id);
                if (record != null) {
                    result.add(record.toUser());
                }
            }
            return result;
        }
    }

    /** The ids of the records whose fields ("_id" for the id) equal every filter, oldest first. */
    public static List<String> findObjects(String className, Map<String, Object> filters) {
        synchronized (LOCK) {
            List<String> result = new ArrayList<>();
            Map<String, Map<String, Object>> records = objects.get(className);
            if (records == null) {
                return result;
            }
            for (Map.Entry<String, Map<String, Object>> entry : records.entrySet()) {
                boolean match = true;
                if (filters != null) {
                    for (Map.Entry<String, Object> filter : filters.entrySet()) {
                        Object value = "_id".equals(filter.getKey()) ? entry.getKey() : entry.getValue().get(filter.getKey());
                        // Only equality is matched, by comparing both values as text, so a stored
                        // 0 matches a filter of "0"; the QuickBlox server also takes operators
                        // such as gt or in.
                        match &= value != null && String.valueOf(value).equals(String.valueOf(filter.getValue()));
                    }
                }
                if (match) {
                    result.add(entry.getKey());
                }
            }
            return result;
        }
    }

    /** Stores a record under a new id. A Date is kept as its epoch milliseconds. */
    public static String createObject(String className, Map<String, Object> fields) {
        synchronized (LOCK) {
            // The id has the 24-hex-digit shape of the server's MongoDB ObjectIds but is a
            // zero-padded counter, so the first record after reset gets 000000000000000000000001
            // and the id tells nothing about when it was made.
            String id = String.format("%024x", nextObjectId++);
            Map<String, Map<String, Object>> records = objects.get(className);
            if (records == null) {
                records = new LinkedHashMap<>();
                objects.put(className, records);
            }
            // Only the given fields are stored: the user_id, created_at and updated_at fields that
            // the server sets on every custom object never appear here.
            Map<String, Object> record = new HashMap<>();
            merge(record, fields);
            records.put(id, record);
            return id;
        }
    }

    /** The record (its class's unset fields as JSONObject.NULL), or null. */
    public static Map<String, Object> getObject(String className, String id) {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> records = objects.get(className);
            Map<String, Object> record = records == null ? null : records.get(id);
            if (record == null) {
                return null;
            }
            Map<String, Object> copy = new HashMap<>();
            List<String> fields = CLASS_FIELDS.get(className);
            if (fields != null) {
                for (String field : fields) {
                    copy.put(field, JSONObject.NULL);
                }
            }
            copy.putAll(record);
            return copy;
        }
    }

    /** Merges the fields into the record (null or JSONObject.NULL clears a field). */
    public static void updateObject(String className, String id, Map<String, Object> fields) {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> records = objects.get(className);
            Map<String, Object> record = records == null ? null : records.get(id);
            if (record == null) {
                throw new IllegalArgumentException("No " + className + " record " + id);
            }
            merge(record, fields);
        }
    }

    /** Chat login of this device: the user's id and password. */
    public static void chatLogin(Integer userId, String password) throws QBResponseException {
        synchronized (LOCK) {
            UserRecord record = userId == null ? null : users.get(userId);
            if (record == null || !record.password.equals(password)) {
                throw new QBResponseException(401, "Chat login failed: not authorized");
            }
            // Chat login only records the id; no XMPP connection is opened, so there is no
            // connection that could drop as a real chat server's can.
            chatUserId = userId;
        }
    }

    public static void chatLogout() {
        synchronized (LOCK) {
            chatUserId = null;
        }
    }

    /** Hands a system message to its recipient: this device's chat listeners and/or its devices. */
    public static void routeSystemMessage(QBChatMessage message) {
        boolean local;
        List<Device> targets;
        synchronized (LOCK) {
            // Delivery is an in-process hand-off with no chat server: a recipient that is neither
            // this device's chat user nor a Device gets nothing.
            local = message.getRecipientId() != null && message.getRecipientId().equals(chatUserId);
            targets = devicesOf(message.getRecipientId());
        }
        for (Device device : targets) {
            device.receive(message);
        }
        if (local) {
            QBChatService.getInstance().getSystemMessagesManager().deliver(message);
        }
    }

    /** A push event: each target user's subscribed device gets the message. */
    public static void sendPush(Integer from, final String message, Collection<Integer> userIds) throws QBResponseException {
        boolean local;
        List<Device> targets = new ArrayList<>();
        synchronized (LOCK) {
            if (from == null) {
                throw new QBResponseException(401, "No user is signed in");
            }
            if (userIds == null || userIds.isEmpty()) {
                throw new QBResponseException(422, "No recipients");
            }
            local = pushUserId != null && userIds.contains(pushUserId);
            for (Integer userId : new LinkedHashSet<>(userIds)) {
                targets.addAll(devicesOf(userId));
            }
        }
        for (Device device : targets) {
            device.receive(new Push(message, from));
        }
        // Instead of going through Google's push service, the push reaches the app only as a
        // broadcast within this process, and only when this device is subscribed for one of the
        // recipients and QBSettings holds a context; Devices still record it either way.
        final Context context = QBSettings.getInstance().getContext();
        if (local && context != null) {
            final String sender = String.valueOf(from);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.sendBroadcast(new Intent(PUSH_ACTION).setPackage(context.getPackageName())
                            .putExtra("message", message).putExtra("from", sender));
                }
            });
        }
    }

    /** Under SubscribePushStrategy.ALWAYS, this device subscribes for the signed-in user. */
    public static void pushStrategyChanged() {
        synchronized (LOCK) {
            if (QBSettings.getInstance().getSubscribePushStrategy() != SubscribePushStrategy.ALWAYS || restUserId == null) {
                return;
            }
            // Subscribing only records the user id; no device token is registered with Google's
            // push service, as a real QuickBlox subscription needs.
            pushUserId = restUserId;
        }
        QBPushManager.getInstance().subscriptionCreated();
    }

    /** This device's QBRTCClient: it gets the call signals for this device's chat user. */
    public static void setLocalEndpoint(Endpoint endpoint) {
        synchronized (LOCK) {
            localEndpoint = endpoint;
        }
    }

    public static String newSessionId() {
        return java.util.UUID.randomUUID().toString();
    }

    /** Routes a call signal: an offer to the opponents, an accept to the caller, a hang-up to all still in. */
    public static void sendSignal(Signal signal) {
        // Signals are direct method calls on the endpoints rather than messages over the chat
        // connection, and no media ever flows; an accept or hang-up for an unknown session reaches
        // no one.
        List<Integer> recipients = new ArrayList<>();
        synchronized (LOCK) {
            CallRecord call = calls.get(signal.sessionId);
            if (signal.kind == Signal.Kind.OFFER) {
                call = new CallRecord(signal);
                calls.put(signal.sessionId, call);
                recipients.addAll(signal.opponents);
            } else if (call != null) {
                if (signal.kind == Signal.Kind.ACCEPT) {
                    recipients.add(call.offer.callerId);
                } else {
                    call.left.add(signal.from);
                    recipients.add(call.offer.callerId);
                    recipients.addAll(call.offer.opponents);
                    recipients.removeAll(call.left);
                }
            }
            recipients.remove(signal.from);
        }
        for (Integer recipient : recipients) {
            List<Endpoint> targets = new ArrayList<>();
            synchronized (LOCK) {
                if (localEndpoint != null && recipient.equals(chatUserId)) {
                    targets.add(localEndpoint);
                }
                targets.addAll(devicesOf(recipient));
            }
            for (Endpoint endpoint : targets) {
                endpoint.onSignal(signal);
            }
        }
    }

    static boolean hasLeft(String sessionId, Integer userId) {
        synchronized (LOCK) {
            CallRecord call = calls.get(sessionId);
            return call != null && call.left.contains(userId);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static UserRecord addUser(String login, String password, String fullName, String tag, String customData) {
        if (byLogin(login) != null) {
            throw new IllegalArgumentException("login taken: " + login);
        }
        UserRecord record = new UserRecord();
        record.id = nextUserId++;
        record.login = login;
        record.password = password;
        record.fullName = fullName;
        record.customData = customData;
        record.tags = tagList(tag == null ? null : Collections.singletonList(tag));
        users.put(record.id, record);
        return record;
    }

    private static UserRecord byLogin(String login) {
        for (UserRecord record : users.values()) {
            if (record.login.equals(login)) {
                return record;
            }
        }
        return null;
    }

    /** The server keeps tags as one comma-joined text: empty tags vanish. */
    private static List<String> tagList(Collection<String> tags) {
        List<String> result = new ArrayList<>();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    result.add(tag.trim());
                }
            }
        }
        return result;
    }

    private static List<Device> devicesOf(Integer userId) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices) {
            if (userId != null && device.id == userId) {
                result.add(device);
            }
        }
        return result;
    }

    private static void merge(Map<String, Object> record, Map<String, Object> fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Object value = entry.getValue();
            if (value == null || value == JSONObject.NULL) {
                record.remove(entry.getKey());
            } else {
                record.put(entry.getKey(), value instanceof Date ? (Object) ((Date) value).getTime() : value);
            }
        }
    }
}
