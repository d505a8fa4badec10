// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.dynamic.host;

import android.content.Context;
import android.os.Bundle;

/**
 * The manager as the Shadow host calls it.
 */
public interface PluginManagerImpl {
    /**
     * Shadow's PluginManagerImpl takes enter from PluginManager and adds onCreate,
     * onSaveInstanceState and onDestroy, which this one lacks.
     */
    void enter(Context context, long fromId, Bundle bundle, EnterCallback callback);
}
