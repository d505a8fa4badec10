// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.core.manager.installplugin;

/**
 * What a plug-in zip's config.json says.
 */
public class PluginConfig {
    /**
     * Only the UUID is kept here, while Shadow's PluginConfig also lists the loader, runtime and
     * parts.
     */
    public String UUID;
}
