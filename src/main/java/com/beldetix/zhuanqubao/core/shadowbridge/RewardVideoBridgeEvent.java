/*
 * Integer codes 1 to 8 naming the stages of a reward video's life. The values must stay fixed
 * because they travel as raw ints.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 激励视频状态事件类型。
 */
public final class RewardVideoBridgeEvent {
    public static final int EVENT_LOAD_STARTED = 1;
    public static final int EVENT_LOAD_RESULT = 2;
    public static final int EVENT_SHOW = 3;
    public static final int EVENT_CLICK = 4;
    public static final int EVENT_REWARD = 5;
    public static final int EVENT_CLOSE = 6;
    public static final int EVENT_SKIP = 7;
    public static final int EVENT_ERROR = 8;

    private RewardVideoBridgeEvent() {
    }
}
