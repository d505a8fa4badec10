// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.dynamic.host;

import android.content.Context;

/**
 * What the Shadow host loads from the manager by class name, to build the manager.
 */
public interface ManagerFactory {
    PluginManagerImpl buildManager(Context context);
}
