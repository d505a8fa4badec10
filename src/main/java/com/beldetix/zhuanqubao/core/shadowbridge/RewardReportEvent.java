/*
 * Builds and validates the broadcast Intent that reports a reward of a given type along with a
 * transaction ID. buildIntent writes the extras and addresses the intent to the given package.
 * parse returns null unless the action, protocol version and a non-empty type all check out.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

import android.content.Intent;

/**
 * 奖励上报事件协议。
 */
public final class RewardReportEvent {

    private RewardReportEvent() {
    }

    public static final String ACTION_REWARD_REPORT = "com.beldetix.zhuanqubao.advert.REWARD_REPORT";

    public static final int PROTOCOL_VERSION = 1;

    public static final String TYPE_IXDATRA_UNLOCK = "ixdatra_unlock";
    public static final String TYPE_NOVEL_UNLOCK = "novel_unlock";

    public static final String EXTRA_PROTOCOL_VERSION = "extra_protocol_version";
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_TRANS_ID = "extra_trans_id";

    /**
     * Arguments are written unchecked, so a null or empty type produces an intent that parse
     * rejects.
     */
    public static Intent buildIntent(String hostPackageName, String type, String transId) {
        Intent intent = new Intent(ACTION_REWARD_REPORT);
        intent.setPackage(hostPackageName);
        intent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TRANS_ID, transId);
        return intent;
    }

    public static Parsed parse(Intent intent) {
        if (intent == null) return null;
        if (!ACTION_REWARD_REPORT.equals(intent.getAction())) return null;
        if (intent.getIntExtra(EXTRA_PROTOCOL_VERSION, -1) != PROTOCOL_VERSION) return null;

        String type = intent.getStringExtra(EXTRA_TYPE);
        // Any non-empty string passes here; the type is not limited to the TYPE_ constants.
        if (type == null || type.isEmpty()) return null;

        String transId = intent.getStringExtra(EXTRA_TRANS_ID);
        // A missing transaction ID becomes an empty string, so Parsed.transId is never null.
        return new Parsed(type, transId != null ? transId : "");
    }

    public static final class Parsed {
        public final String type;
        public final String transId;

        Parsed(String type, String transId) {
            this.type = type;
            this.transId = transId;
        }
    }
}
