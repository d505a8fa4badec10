/*
 * Extends a Shadow plugin manager to handle two kinds of entry request. One launches an activity
 * from a plugin zip. The other forwards a request Bundle to a service inside the plugin and
 * returns its reply through a ResultReceiver. Both paths check their input on the calling thread,
 * then hand the work to one background thread. That thread installs the zip, reusing the previous
 * install while the zip's path, modification time and size are unchanged. Bridge services are
 * bound per part key and service class and cached with the plugin UUID they were bound against;
 * they are unbound on disconnect, bind timeout or a failed remote call.
 */
package com.beldetix.zhuanqubao.plugin.shadow.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeCallback;
import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeService;
import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeKeys;
import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.loader.PluginServiceConnection;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class MediaSdkPluginManager extends FastPluginManager {

    /**
     * Keys read from the entry bundle; KEY_ERROR_MESSAGE instead names the string placed in error
     * replies.
     */
    private static final String KEY_PLUGIN_ZIP_PATH = "pluginZipPath";
    private static final String KEY_PLUGIN_PART_KEY = "pluginPartKey";
    private static final String KEY_ACTIVITY_CLASS_NAME = "activityClassName";
    private static final String KEY_EXTRAS = "extras";
    private static final String KEY_BRIDGE_SERVICE_CLASS_NAME = "bridgeServiceClassName";
    private static final String KEY_BRIDGE_REQUEST = "bridgeRequest";
    private static final String KEY_RESULT_RECEIVER = "bridgeResultReceiver";
    private static final String KEY_ERROR_MESSAGE = "bridgeErrorMessage";

    /**
     * Part key used when the bundle is null or has no part key.
     */
    private static final String DEFAULT_PART_KEY = "media-sdk-plugin";
    /**
     * A fromId equal to this routes enter() to bridge handling instead of an activity launch.
     */
    private static final long FROM_ID_MEDIA_BRIDGE = 2100L;
    /**
     * Result codes sent through the ResultReceiver: 1 carries the service's response bundle, -1
     * carries a bundle holding only the error message.
     */
    private static final int RESULT_CODE_SUCCESS = 1;
    private static final int RESULT_CODE_ERROR = -1;
    /**
     * How long ensureBridgeService blocks waiting for onServiceConnected before unbinding and
     * throwing TimeoutException.
     */
    private static final long BRIDGE_BIND_TIMEOUT_SECONDS = 10L;
    private static final String TAG = "ShadowManager";

    private final Context mAppContext;
    /**
     * Used by postComplete so EnterCallback methods run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so installs, binds and bridge calls run one at a time in submission order;
     * a bind that waits the full 10 seconds delays every request queued behind it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Object mBridgeLock = new Object();
    /**
     * Bound bridge services keyed by buildCacheKey; guarded by mBridgeLock because connection
     * callbacks also write to it.
     */
    private final Map<String, BridgeEntry> mBridgeEntries = new HashMap<>();
    private final Object mInstallLock = new Object();
    /**
     * Last installed plugin plus the zip path, modification time and length it was installed from,
     * all guarded by mInstallLock.
     */
    private InstalledPlugin mCachedInstalledPlugin;
    private String mCachedZipPath;
    private long mCachedZipLastModified;
    private long mCachedZipLength;

    public MediaSdkPluginManager(Context context) {
        super(context);
        mAppContext = context.getApplicationContext();
    }

    @Override
    protected String getName() {
        return "media-sdk-shadow-manager";
    }

    @Override
    protected String getPluginProcessServiceName() {
        return "com.beldetix.zhuanqubao.core.init.shadow.MainPluginProcessService";
    }

    /**
     * Bridge requests return at once without touching the callback. Otherwise, a missing zip path,
     * a missing activity class name or a path that is not a file throws IllegalArgumentException
     * on the calling thread. A null bundle always throws, since the zip path is then null.
     */
    public void enter(final Context context, long fromId, final Bundle bundle, final EnterCallback callback) {
        if (fromId == FROM_ID_MEDIA_BRIDGE) {
            handleBridgeRequest(bundle);
            return;
        }

        final String zipPath = bundle == null ? null : bundle.getString(KEY_PLUGIN_ZIP_PATH);
        final String partKey = bundle == null ? DEFAULT_PART_KEY : bundle.getString(KEY_PLUGIN_PART_KEY, DEFAULT_PART_KEY);
        final String activityClassName = bundle == null ? null : bundle.getString(KEY_ACTIVITY_CLASS_NAME);
        final Bundle extras = bundle == null ? null : bundle.getBundle(KEY_EXTRAS);

        if (zipPath == null || zipPath.trim().isEmpty()) {
            throw new IllegalArgumentException("pluginZipPath is empty");
        }
        if (activityClassName == null || activityClassName.trim().isEmpty()) {
            throw new IllegalArgumentException("activityClassName is empty");
        }
        File zipFile = new File(zipPath);
        if (!zipFile.isFile()) {
            throw new IllegalArgumentException("plugin zip not found: " + zipPath);
        }

        // The loading view is shown before the work is queued; postComplete closes it whether the
        // launch succeeds or fails.
        if (callback != null) {
            callback.onShowLoadingView(null);
        }

        mExecutor.execute(() -> {
            try {
                InstalledPlugin installedPlugin = installPluginCached(zipPath);
                Intent pluginIntent = new Intent();
                // The intent names the activity under the calling context's package;
                // startPluginActivity receives it with the installed plugin and part key.
                pluginIntent.setClassName(context.getPackageName(), activityClassName);
                if (extras != null) {
                    // replaceExtras puts the caller's extras bundle on the intent as a whole.
                    pluginIntent.replaceExtras(extras);
                }
                startPluginActivity(context, installedPlugin, partKey, pluginIntent);
                postComplete(callback, null);
            } catch (Throwable e) {
                postComplete(callback, e);
            }
        });
    }

    /**
     * The file's modification time and length are read before the lock. A cache hit needs the same
     * path and both values equal, so overwriting the zip with a same-size file still reinstalls if
     * its modification time changed. installPlugin runs outside the lock; both callers reach it
     * only through mExecutor, so installs from this class do not overlap.
     */
    private InstalledPlugin installPluginCached(String zipPath) throws Exception {
        File zipFile = new File(zipPath);
        long lastModified = zipFile.lastModified();
        long length = zipFile.length();
        synchronized (mInstallLock) {
            if (mCachedInstalledPlugin != null
                    && zipPath.equals(mCachedZipPath)
                    && lastModified == mCachedZipLastModified
                    && length == mCachedZipLength) {
                return mCachedInstalledPlugin;
            }
        }
        InstalledPlugin installedPlugin = installPlugin(zipPath, null, true);
        synchronized (mInstallLock) {
            mCachedInstalledPlugin = installedPlugin;
            mCachedZipPath = zipPath;
            mCachedZipLastModified = lastModified;
            mCachedZipLength = length;
        }
        return installedPlugin;
    }

    /**
     * Checks run in order: zip path, request, receiver, service class. An empty zip path or a
     * missing request is reported through sendBridgeError, which does nothing if the receiver is
     * also missing. A missing receiver alone is only logged, because there is nowhere to send the
     * error.
     */
    private void handleBridgeRequest(final Bundle bundle) {
        if (bundle == null) {
            Log.e(TAG, "bridge request bundle missing");
            return;
        }
        // Sets the loader that defines ResultReceiver before getParcelable unparcels it from the
        // bundle.
        bundle.setClassLoader(ResultReceiver.class.getClassLoader());
        final String zipPath = bundle.getString(KEY_PLUGIN_ZIP_PATH);
        final String partKey = bundle.getString(KEY_PLUGIN_PART_KEY, DEFAULT_PART_KEY);
        final String serviceClassName = bundle.getString(KEY_BRIDGE_SERVICE_CLASS_NAME);
        final Bundle request = bundle.getBundle(KEY_BRIDGE_REQUEST);
        final ResultReceiver resultReceiver = bundle.getParcelable(KEY_RESULT_RECEIVER);

        if (zipPath == null || zipPath.trim().isEmpty()) {
            sendBridgeError(resultReceiver, "plugin zip path missing");
            return;
        }
        if (request == null) {
            sendBridgeError(resultReceiver, "bridge request missing");
            return;
        }
        if (resultReceiver == null) {
            Log.e(TAG, "bridge result receiver missing");
            return;
        }
        if (serviceClassName == null || serviceClassName.trim().isEmpty()) {
            sendBridgeError(resultReceiver, "bridge service class missing");
            return;
        }

        mExecutor.execute(() -> {
            try {
                InstalledPlugin installedPlugin = installPluginCached(zipPath);
                IMediaBridgeService bridgeService = ensureBridgeService(installedPlugin, partKey, serviceClassName);
                // The first call allows one rebind-and-retry if the binder call fails.
                callBridgeService(installedPlugin, partKey, serviceClassName, bridgeService, request, resultReceiver, true);
            } catch (Throwable e) {
                Log.e(TAG, "bridge request failed", e);
                sendBridgeError(resultReceiver, buildErrorMessage(e));
            }
        });
    }

    /**
     * Returns the cached service only if its entry was bound against this installed plugin's UUID.
     * Otherwise any old entry under the key is unbound, the plugin is loaded, and the service is
     * bound while this thread blocks until it connects or the timeout passes.
     */
    private IMediaBridgeService ensureBridgeService(final InstalledPlugin installedPlugin,
                                                     final String partKey,
                                                     final String serviceClassName)
            throws RemoteException, TimeoutException, FailedException, InterruptedException {
        final String cacheKey = buildCacheKey(partKey, serviceClassName);
        synchronized (mBridgeLock) {
            BridgeEntry entry = mBridgeEntries.get(cacheKey);
            if (entry != null && installedPlugin.UUID.equals(entry.uuid)) {
                return entry.service;
            }
        }

        // A null expected connection removes and unbinds whatever entry is stored under the key,
        // such as one bound against a different UUID.
        clearBridgeEntry(cacheKey, null);
        loadPlugin(installedPlugin, partKey);

        // The latch hands the binder connection result from the callback to this waiting
        // background thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<IMediaBridgeService> serviceRef = new AtomicReference<>();
        final String uuid = installedPlugin.UUID;
        PluginServiceConnection connection = new PluginServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IMediaBridgeService bridgeService = IMediaBridgeService.Stub.asInterface(service);
                synchronized (mBridgeLock) {
                    // The entry stores this connection so clearBridgeEntry can match it and unbind
                    // it later.
                    mBridgeEntries.put(cacheKey, new BridgeEntry(bridgeService, this, uuid));
                }
                serviceRef.set(bridgeService);
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "bridge service disconnected component=" + name + " key=" + cacheKey);
                // Passing this connection removes the entry only if this connection created it, so
                // a newer binding under the same key is kept.
                clearBridgeEntry(cacheKey, this);
            }
        };

        Intent bridgeIntent = new Intent();
        bridgeIntent.setClassName(mAppContext.getPackageName(), serviceClassName);
        boolean bound = mPluginLoader.bindPluginService(bridgeIntent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            throw new IllegalStateException("bind bridge service failed: " + cacheKey);
        }

        // Returns false if onServiceConnected has not run within BRIDGE_BIND_TIMEOUT_SECONDS.
        boolean connected = latch.await(BRIDGE_BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (!connected) {
            // Removes an entry stored by a callback that arrived just after the timeout. The
            // direct unbind covers the case where no entry was stored, and its errors are ignored.
            clearBridgeEntry(cacheKey, connection);
            try {
                mPluginLoader.unbindService(connection);
            } catch (Throwable ignored) {
            }
            throw new TimeoutException("wait bridge service connected timeout: " + cacheKey);
        }

        IMediaBridgeService bridgeService = serviceRef.get();
        if (bridgeService == null) {
            throw new IllegalStateException("bridge service unavailable: " + cacheKey);
        }
        return bridgeService;
    }

    /**
     * Replies go straight from the service's callback to the ResultReceiver. On RemoteException
     * the cached entry is dropped. With allowRetry true, the service is rebound and the call
     * repeated once with allowRetry false. A second RemoteException reaches handleBridgeRequest's
     * catch, which sends it as an error.
     */
    private void callBridgeService(final InstalledPlugin installedPlugin,
                                   final String partKey,
                                   final String serviceClassName,
                                   final IMediaBridgeService bridgeService,
                                   final Bundle request,
                                   final ResultReceiver resultReceiver,
                                   final boolean allowRetry)
            throws RemoteException, TimeoutException, FailedException, InterruptedException {
        try {
            bridgeService.call(request, new IMediaBridgeCallback.Stub() {
                @Override
                public void onSuccess(Bundle response) {
                    // A null response becomes an empty bundle, so a success reply always carries a
                    // non-null bundle.
                    Bundle safeResponse = response == null ? new Bundle() : new Bundle(response);
                    resultReceiver.send(RESULT_CODE_SUCCESS, safeResponse);
                }

                @Override
                public void onError(String message) {
                    // The action is read only for the log line; it is -1 when the request has
                    // none.
                    int action = request.getInt(MediaBridgeKeys.KEY_ACTION, -1);
                    Log.w(TAG, "bridge callback error action=" + action + ", message=" + message);
                    sendBridgeError(resultReceiver, message);
                }
            });
        } catch (RemoteException e) {
            Log.w(TAG, "bridge remote exception, retry=" + allowRetry, e);
            clearBridgeEntry(buildCacheKey(partKey, serviceClassName), null);
            if (!allowRetry) {
                throw e;
            }
            IMediaBridgeService retryService = ensureBridgeService(installedPlugin, partKey, serviceClassName);
            callBridgeService(installedPlugin, partKey, serviceClassName, retryService, request, resultReceiver, false);
        }
    }

    /**
     * The error is only logged; the callback receives the same close and complete calls on success
     * and on failure.
     */
    private void postComplete(final EnterCallback callback, final Throwable error) {
        mMainHandler.post(() -> {
            if (callback != null) {
                callback.onCloseLoadingView();
                callback.onEnterComplete();
            }
            if (error != null) {
                Log.e(TAG, "Shadow enter failed", error);
            }
        });
    }

    private void sendBridgeError(ResultReceiver receiver, String message) {
        if (receiver == null) {
            return;
        }
        Bundle errorBundle = new Bundle();
        // A null message is sent as "unknown".
        errorBundle.putString(KEY_ERROR_MESSAGE, message == null ? "unknown" : message);
        receiver.send(RESULT_CODE_ERROR, errorBundle);
    }

    /**
     * Falls back to the class's simple name, so a NullPointerException without a message is
     * reported as "NullPointerException".
     */
    private String buildErrorMessage(Throwable e) {
        String message = e.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return e.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * For example, the default part key with service class "a.B" gives "media-sdk-plugin#a.B".
     */
    private static String buildCacheKey(String partKey, String serviceClassName) {
        return partKey + "#" + serviceClassName;
    }

    /**
     * The entry is removed under the lock but unbound after the lock is released, and unbind
     * errors are ignored. With a non-null expected connection, an entry belonging to another
     * connection is left in place.
     */
    private void clearBridgeEntry(String cacheKey, PluginServiceConnection expectedConnection) {
        BridgeEntry removed = null;
        synchronized (mBridgeLock) {
            BridgeEntry entry = mBridgeEntries.get(cacheKey);
            if (entry != null && (expectedConnection == null || entry.connection == expectedConnection)) {
                removed = entry;
                mBridgeEntries.remove(cacheKey);
            }
        }
        if (removed == null) {
            return;
        }
        try {
            mPluginLoader.unbindService(removed.connection);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Holds the bound service proxy, the connection needed to unbind it, and the UUID of the
     * plugin install it was bound against.
     */
    private static final class BridgeEntry {
        final IMediaBridgeService service;
        final PluginServiceConnection connection;
        final String uuid;

        BridgeEntry(IMediaBridgeService service, PluginServiceConnection connection, String uuid) {
            this.service = service;
            this.connection = connection;
            this.uuid = uuid;
        }
    }
}
