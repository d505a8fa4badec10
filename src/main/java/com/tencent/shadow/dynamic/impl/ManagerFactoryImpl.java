/*
 * Implements the host's manager factory by handing back a MediaSdkPluginManager built from the
 * supplied context.
 */
package com.tencent.shadow.dynamic.impl;

import android.content.Context;

import com.beldetix.zhuanqubao.plugin.shadow.manager.MediaSdkPluginManager;
import com.tencent.shadow.dynamic.host.ManagerFactory;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;

public final class ManagerFactoryImpl implements ManagerFactory {

    @Override
    public PluginManagerImpl buildManager(Context context) {
        // Creates a new manager on every call; nothing is cached here.
        return new MediaSdkPluginManager(context);
    }
}
