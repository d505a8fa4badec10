/*
 * Adds to Shadow's dynamic-loader manager the steps a concrete manager needs: install a plug-in
 * zip, load one part into the plug-in process and start an activity from it. A subclass names the
 * plug-in process service to bind. startPluginActivity first calls loadPlugin, which binds that
 * service on first use, loads the runtime and loader for the plug-in's UUID, then the part, and
 * calls its Application.onCreate once; the loader then converts the intent before it is started.
 */
package com.beldetix.zhuanqubao.plugin.shadow.manager;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.tencent.shadow.core.manager.installplugin.InstalledPlugin;
import com.tencent.shadow.core.manager.installplugin.PluginConfig;
import com.tencent.shadow.dynamic.host.FailedException;
import com.tencent.shadow.dynamic.manager.PluginManagerThatUseDynamicLoader;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Installs a plug-in zip, loads its parts into the plug-in process and starts its activities.
 */
public abstract class FastPluginManager extends PluginManagerThatUseDynamicLoader {

    public FastPluginManager(Context context) {
        super(context);
    }

    /**
     * Read only when mPpsController is still null, so only the first loadPlugin of a manager
     * binds.
     */
    protected abstract String getPluginProcessServiceName();

    public InstalledPlugin installPlugin(String zip, String hash, boolean odex) throws IOException, JSONException {
        // Installs from the zip with the given hash, then reports completion with an empty map of
        // extra files.
        PluginConfig pluginConfig = installPluginFromZip(new File(zip), hash);
        onInstallCompleted(pluginConfig, new HashMap<>());
        // Returns the first of getInstalledPlugins(1); if that list is empty, get(0) throws
        // IndexOutOfBoundsException.
        return getInstalledPlugins(1).get(0);
    }

    /**
     * Binds the plug-in process service once, then loads the runtime, the loader and the part, and
     * calls the part's Application.onCreate unless that was done already.
     */
    protected void loadPlugin(InstalledPlugin installedPlugin, String partKey)
            throws RemoteException, TimeoutException, FailedException {
        if (mPpsController == null) {
            bindPluginProcessService(getPluginProcessServiceName());
            // Blocks up to 10 s for the connection and throws TimeoutException after that.
            waitServiceConnected(10, TimeUnit.SECONDS);
        }
        loadRunTime(installedPlugin.UUID);
        loadPluginLoader(installedPlugin.UUID);
        // A part already in the loader's map is not loaded a second time.
        if (!mPluginLoader.getLoadedPlugin().containsKey(partKey)) {
            mPluginLoader.loadPlugin(partKey);
        }
        // Read again because the earlier map is a snapshot (a copy in the stub loader) taken
        // before loadPlugin added the part; Boolean.TRUE.equals also treats a missing key or false
        // as "onCreate not yet called".
        if (!Boolean.TRUE.equals(mPluginLoader.getLoadedPlugin().get(partKey))) {
            mPluginLoader.callApplicationOnCreate(partKey);
        }
    }

    public void startPluginActivity(Context context, InstalledPlugin installedPlugin, String partKey, Intent pluginIntent)
            throws RemoteException, TimeoutException, FailedException {
        loadPlugin(installedPlugin, partKey);
        Intent intent = mPluginLoader.convertActivityIntent(pluginIntent);
        // The context may be the application's, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
