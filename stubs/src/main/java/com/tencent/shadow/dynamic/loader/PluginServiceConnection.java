// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.dynamic.loader;

import android.content.ComponentName;
import android.os.IBinder;

/**
 * Hears of a plug-in service bound through the PluginLoader.
 */
public interface PluginServiceConnection {
    void onServiceConnected(ComponentName name, IBinder service);

    void onServiceDisconnected(ComponentName name);
}
