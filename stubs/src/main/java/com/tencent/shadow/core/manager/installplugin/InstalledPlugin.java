// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.core.manager.installplugin;

/**
 * A plug-in zip as installed: the UUID that its config.json gives.
 */
public class InstalledPlugin {
    /**
     * Only the UUID is kept here, while Shadow's InstalledPlugin also holds the loader, runtime
     * and part files.
     */
    public String UUID;
}
