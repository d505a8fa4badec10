// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.dynamic.host;

/**
 * A failure of the plug-in process to load the runtime or the loader.
 */
public class FailedException extends Exception {
}
