/*
 * Builds and validates the broadcast Intent that reports a playback start or pause for a new-user
 * task item. buildIntent fills the extras and addresses the intent to the given package. parse
 * accepts an Intent only if the action, protocol version, task type, content ID and event type all
 * pass, and returns null otherwise. Parsed carries the accepted values.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

import android.content.Intent;

/**
 * 新人任务播放事件协议。
 */
public final class NewbieTaskPlaybackEvent {

    private NewbieTaskPlaybackEvent() {
    }

    public static final String ACTION_PLAYBACK_EVENT = "com.beldetix.zhuanqubao.newbie.PLAYBACK_EVENT";

    /**
     * parse rejects any other version, so changing this on one side makes the other side drop
     * every event until both sides match again.
     */
    public static final int PROTOCOL_VERSION = 1;
    public static final int TASK_TYPE_IXDATRA = 4;
    public static final int TASK_TYPE_NOVEL = 5;

    public static final String EVENT_TYPE_STARTED = "started";
    public static final String EVENT_TYPE_PAUSED = "paused";

    public static final String REASON_PLAYER_PAUSE = "PLAYER_PAUSE";
    public static final String REASON_PLAYER_COMPLETE = "PLAYER_COMPLETE";
    public static final String REASON_PLAYER_CLOSE = "PLAYER_CLOSE";
    public static final String REASON_PLAYER_OVER = "PLAYER_OVER";
    public static final String REASON_BACK_PRESS = "BACK_PRESS";
    public static final String REASON_PAGE_EXIT = "PAGE_EXIT";

    public static final String EXTRA_PROTOCOL_VERSION = "extra_protocol_version";
    public static final String EXTRA_TASK_TYPE = "extra_task_type";
    public static final String EXTRA_CONTENT_ID = "extra_content_id";
    public static final String EXTRA_EVENT_TYPE = "extra_event_type";
    public static final String EXTRA_PAUSE_REASON = "extra_pause_reason";

    /**
     * No argument is checked here. An intent built with a task type other than 4 or 5, an empty
     * content ID, or an unknown event type is later rejected by parse.
     */
    public static Intent buildIntent(String hostPackageName,
                                     int taskType,
                                     String contentId,
                                     String eventType,
                                     String pauseReason) {
        Intent intent = new Intent(ACTION_PLAYBACK_EVENT);
        // setPackage limits delivery to receivers in that package.
        intent.setPackage(hostPackageName);
        intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
        intent.putExtra(EXTRA_TASK_TYPE, taskType);
        intent.putExtra(EXTRA_CONTENT_ID, contentId);
        intent.putExtra(EXTRA_EVENT_TYPE, eventType);
        // The reason is optional and left out when null; parse then reads it back as null.
        if (pauseReason != null) {
            intent.putExtra(EXTRA_PAUSE_REASON, pauseReason);
        }
        return intent;
    }

    public static Parsed parse(Intent intent) {
        if (intent == null) return null;
        if (!ACTION_PLAYBACK_EVENT.equals(intent.getAction())) return null;
        // A missing version reads as -1 and fails this check.
        if (intent.getIntExtra(EXTRA_PROTOCOL_VERSION, -1) != PROTOCOL_VERSION) return null;

        int taskType = intent.getIntExtra(EXTRA_TASK_TYPE, -1);
        // Only 4 and 5 are accepted; a missing extra reads as -1 and is rejected.
        if (taskType != TASK_TYPE_IXDATRA && taskType != TASK_TYPE_NOVEL) return null;

        String contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
        if (contentId == null || contentId.isEmpty()) return null;

        String eventType = intent.getStringExtra(EXTRA_EVENT_TYPE);
        // The constants are the receivers of equals, so a missing event type (null) is simply
        // rejected rather than throwing.
        if (!EVENT_TYPE_STARTED.equals(eventType) && !EVENT_TYPE_PAUSED.equals(eventType)) return null;

        // The pause reason is not checked against the REASON_ constants: any string or null
        // passes, whatever the event type.
        String pauseReason = intent.getStringExtra(EXTRA_PAUSE_REASON);
        return new Parsed(taskType, contentId, eventType, pauseReason);
    }

    /**
     * The package-private constructor means only parse creates instances, and only after
     * validation.
     */
    public static final class Parsed {
        public final int taskType;
        public final String contentId;
        public final String eventType;
        public final String pauseReason;

        Parsed(int taskType, String contentId, String eventType, String pauseReason) {
            this.taskType = taskType;
            this.contentId = contentId;
            this.eventType = eventType;
            this.pauseReason = pauseReason;
        }
    }
}
