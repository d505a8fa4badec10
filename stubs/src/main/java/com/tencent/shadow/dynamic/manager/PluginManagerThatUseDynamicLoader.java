// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves. It holds what
// the SDK spreads over the manager's base classes: installing a plug-in zip, the plug-in process
// service and the plug-in loader.
package com.tencent.shadow.dynamic.manager;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.core.manager.installplugin.PluginConfig;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.loader.PluginLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class PluginManagerThatUseDynamicLoader implements PluginManagerImpl {
    protected final Context mHostContext;
    /**
     * The plug-in process service once bound. It is the host app's, so here it is only named.
     */
    protected ComponentName mPpsController;
    protected PluginLoader mPluginLoader;
    /**
     * Installs, newest first.
     */
    private final List<InstalledPlugin> mInstalledPlugins = new ArrayList<>();

    protected PluginManagerThatUseDynamicLoader(Context context) {
        mHostContext = context.getApplicationContext();
    }

    protected abstract String getName();

    /**
     * Reads the zip's config.json. A zip without one, or a config without a UUID, throws.
     */
    public PluginConfig installPluginFromZip(File zip, String hash) throws IOException, JSONException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry("config.json");
            if (entry == null) {
                throw new IOException("config.json missing in " + zip);
            }
            PluginConfig config = new PluginConfig();
            try (InputStream in = zipFile.getInputStream(entry)) {
                config.UUID = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("UUID");
            }
            return config;
        }
    }

    /**
     * Installs are kept only in memory and soDirMap is ignored, whereas the Shadow SDK records
     * each install in its database.
     */
    public synchronized void onInstallCompleted(PluginConfig pluginConfig, Map<String, String> soDirMap) {
        InstalledPlugin installedPlugin = new InstalledPlugin();
        installedPlugin.UUID = pluginConfig.UUID;
        mInstalledPlugins.add(0, installedPlugin);
    }

    public synchronized List<InstalledPlugin> getInstalledPlugins(int limit) {
        return new ArrayList<>(mInstalledPlugins.subList(0, Math.min(limit, mInstalledPlugins.size())));
    }

    public void bindPluginProcessService(String serviceName) {
        // This only names the service; the Shadow SDK calls bindService here, but nothing is bound
        // in this stub.
        mPpsController = new ComponentName(mHostContext, serviceName);
    }

    /**
     * The timeout is ignored, so this returns at once if a name is set, whereas the SDK waits for
     * the connection up to the timeout.
     */
    public void waitServiceConnected(int timeout, TimeUnit timeUnit) throws TimeoutException {
        if (mPpsController == null) {
            throw new TimeoutException("plugin process service not connected");
        }
    }

    /**
     * The plug-in runs in this process, so there is no runtime to load.
     */
    public void loadRunTime(String uuid) throws RemoteException, FailedException {
    }

    public synchronized void loadPluginLoader(String uuid) throws RemoteException, FailedException {
        if (mPluginLoader == null) {
            mPluginLoader = new PluginLoader();
        }
    }
}
