/*
 * Remembers, once per process, the last session ID seen and reports whether a new ID differs from
 * it.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 同一宿主进程内共享的 MediaBridge 会话状态。
 */
public final class MediaBridgeProcessSession {
    /**
     * This is the single process-wide instance behind markSharedChanged.
     */
    private static final MediaBridgeProcessSession SHARED = new MediaBridgeProcessSession();

    /**
     * 当前会话 ID。
     */
    private String currentSessionId;

    public static boolean markSharedChanged(String sessionId) {
        return SHARED.markChanged(sessionId);
    }

    /**
     * The method is synchronized so the compare and the store act as one step across threads.
     */
    public synchronized boolean markChanged(String sessionId) {
        // Null, blank, or repeated IDs return false and keep the stored ID. For example, "a", "a",
        // "b" returns true, false, true.
        if (sessionId == null || sessionId.trim().isEmpty() || sessionId.equals(currentSessionId)) {
            return false;
        }
        currentSessionId = sessionId;
        return true;
    }
}
