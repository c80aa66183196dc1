/*
 * Keeps and reports heartbeats through a dependency-injection component. flushHeartbeats stores
 * the current time with the user agent on a background executor, getHeartbeatPayload drains the
 * stored entries into gzip-compressed Base64 JSON, and checkHeartbeat asks the storage whether a
 * send is due. Context, persistence key, registrants, user-agent source and executor come from the
 * component container through createInstance. Every storage access runs under the instance's
 * monitor, so storing, draining and checking never interleave.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.version.UserAgentProvider;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.annotations.concurrent.Background;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HeartbeatInfoImpl implements HeartbeatInfo, HeartbeatChecker {

    private final Provider<HeartbeatStorage> storage;
    private final Set<HeartbeatRegistrant> components;
    private final Executor executor;
    private final Context context;
    private final Provider<UserAgentProvider> userAgentProvider;

    /**
     * Through this constructor, every storage.get() call builds a new HeartbeatStorage from the
     * same context and persistence key.
     */
    private HeartbeatInfoImpl(final Context context, final String subscriberId, Set<HeartbeatRegistrant> components,
                              Provider<UserAgentProvider> userAgentProvider,
                              Executor executor) {
        this(() -> HeartbeatInfoImpl.createStorage(context, subscriberId),
                components,
                executor,
                userAgentProvider,
                context);
    }

    /**
     * Registers one factory under the implementation and both interfaces, so a request for
     * HeartbeatInfo or HeartbeatChecker yields this class. Every dependency declared here is one
     * the factory later reads from the container.
     */
    public static Component<HeartbeatInfoImpl> createComponent() {
        Qualified<Executor> executorKey = Qualified.qualified(Background.class, Executor.class);
        return Component.builder(HeartbeatInfoImpl.class, HeartbeatInfo.class, HeartbeatChecker.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartbeatRegistrant.class))
                .add(Dependency.requiredProvider(UserAgentProvider.class))
                .add(Dependency.required(executorKey))
                .factory(container -> createInstance(executorKey, container))
                .build();
    }

    /**
     * The executor is looked up with the Background-qualified key, which must be the same key
     * declared in createComponent.
     */
    private static HeartbeatInfoImpl createInstance(Qualified<Executor> executorKey, ComponentContainer container) {
        return new HeartbeatInfoImpl(container.get(Context.class),
                container.get(FirebaseApp.class).getPersistenceKey(),
                container.setOf(HeartbeatRegistrant.class),
                container.getProvider(UserAgentProvider.class),
                container.get(executorKey));
    }

    /**
     * Package-visible constructor that takes the storage provider directly, so any
     * HeartbeatStorage source can be supplied.
     */
    HeartbeatInfoImpl(Provider<HeartbeatStorage> storage,
                      Set<HeartbeatRegistrant> components,
                      Executor executor,
                      Provider<UserAgentProvider> userAgentProvider,
                      Context context) {
        this.storage = storage;
        this.components = components;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }

    private static HeartbeatStorage createStorage(Context context, String subscriberId) {
        return new HeartbeatStorage(context, subscriberId);
    }

    @Override
    public Task<String> getHeartbeatPayload() {
        // Until the user has unlocked the device, storage is not read and the returned task is
        // already complete with an empty payload.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }

        return Tasks.call(this.executor, () -> buildPayload());
    }

    /**
     * Builds {"heartbeats":[{"agent":…,"dates":[…]},…],"version":"2"} with one object per stored
     * entry, and with no entries the list is empty.
     */
    private synchronized String buildPayload() throws JSONException, IOException {
        List<HeartbeatEntry> entries;
        HeartbeatStorage heartbeatStorage = this.storage.get();
        entries = heartbeatStorage.getEntries();

        // Entries are cleared right after being read, so the next payload holds only heartbeats
        // stored after this call.
        heartbeatStorage.clearEntries();
        JSONArray headerList = new JSONArray();
        for (int i = 0; i < entries.size(); i += 1) {
            HeartbeatEntry heartbeat = entries.get(i);
            JSONObject heartbeatObject = new JSONObject();
            heartbeatObject.put("agent", heartbeat.getAgent());
            heartbeatObject.put("dates", new JSONArray(heartbeat.getDates()));
            headerList.put(heartbeatObject);
        }

        JSONObject output = new JSONObject();
        output.put("heartbeats", headerList);
        output.put("version", "2");

        // The JSON is gzip-compressed, then Base64-encoded (URL-safe, no wrap, no padding)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream wraps the Base64 stream, which wraps the buffer. Try-with-resources
        // closes gzip first, writing its trailer, then closes Base64, flushing the last partial
        // group, so the buffer is complete before it is read.
        try (Base64OutputStream b64 = new Base64OutputStream(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
             GZIPOutputStream gzip = new GZIPOutputStream(b64)) {
            gzip.write(output.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Base64 output is ASCII, so decoding the buffer as UTF-8 yields the encoded text
        // unchanged.
        return bytes.toString("UTF-8");
    }

    @Override
    public synchronized Result checkHeartbeat(String carrierId) {
        long now = System.currentTimeMillis();
        HeartbeatStorage heartbeatStorage = this.storage.get();
        if (heartbeatStorage.shouldSend(now)) {
            // Marking as sent inside the same lock as the check keeps another caller from seeing a
            // send as due between the two steps.
            heartbeatStorage.markSent();
            return Result.GLOBAL;
        } else {
            return Result.NONE;
        }
    }

    public Task<Void> flushHeartbeats() {
        // With no registrants, or before the user unlocks the device, nothing is stored and an
        // already-completed task is returned.
        if (this.components.size() <= 0) {
            return Tasks.forResult(null);
        } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }

        return Tasks.call(this.executor, () -> storeHeartbeat());
    }

    private Void storeHeartbeat() {
        // Locks the same monitor as the synchronized methods, so a store cannot run in the middle
        // of a payload build or a heartbeat check.
        synchronized (this) {
            HeartbeatStorage heartbeatStorage = this.storage.get();
            long now = System.currentTimeMillis();
            heartbeatStorage.store(now, this.userAgentProvider.get().getUserAgent());
        }

        return null;
    }
}
