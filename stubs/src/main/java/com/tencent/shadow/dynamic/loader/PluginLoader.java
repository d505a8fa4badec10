// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves. In the SDK it
// is a binder to the loader in the plug-in process; here it is a plain in-process class, and its
// own class loader stands in for the plug-in's.
package com.tencent.shadow.dynamic.loader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class PluginLoader {
    /**
     * Part key to whether its Application.onCreate was called.
     */
    private final Map<String, Boolean> mLoadedPlugins = new HashMap<>();
    private final Map<PluginServiceConnection, Binding> mBindings = new HashMap<>();

    /**
     * Loads nothing, unlike Shadow, which loads the part into the plug-in process; it only records
     * the part with onCreate not yet called.
     */
    public synchronized void loadPlugin(String partKey) throws RemoteException {
        mLoadedPlugins.put(partKey, false);
    }

    public synchronized Map getLoadedPlugin() throws RemoteException {
        return new HashMap<>(mLoadedPlugins);
    }

    /**
     * Runs no Application.onCreate, unlike Shadow; it only sets the flag.
     */
    public synchronized void callApplicationOnCreate(String partKey) throws RemoteException {
        mLoadedPlugins.put(partKey, true);
    }

    /**
     * There is no container activity here, so the intent goes on unchanged.
     */
    public Intent convertActivityIntent(Intent pluginIntent) throws RemoteException {
        return pluginIntent;
    }

    /**
     * Creates the service that the intent names and hands its binder to the connection wrapped in
     * a plain Binder, which reaches it only through transactions, as a binder from the plug-in
     * process would. False when the class is missing or is not a Service.
     */
    public boolean bindPluginService(Intent intent, PluginServiceConnection connection, int flags)
            throws RemoteException {
        Service service;
        try {
            service = Class.forName(intent.getComponent().getClassName(), true, PluginLoader.class.getClassLoader())
                    .asSubclass(Service.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return false;
        }
        service.onCreate();
        final IBinder local = service.onBind(intent);
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        synchronized (this) {
            mBindings.put(connection, new Binding(service, intent));
        }
        connection.onServiceConnected(intent.getComponent(), remote);
        return true;
    }

    public void unbindService(PluginServiceConnection connection) throws RemoteException {
        Binding binding;
        synchronized (this) {
            binding = mBindings.remove(connection);
        }
        if (binding != null) {
            binding.service.onUnbind(binding.intent);
            binding.service.onDestroy();
        }
    }

    private static final class Binding {
        final Service service;
        final Intent intent;

        Binding(Service service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }
    }
}
