/*
 * String keys naming the fields exchanged over the media bridge, one constant per field. The
 * string values are the contract: both sides look fields up by exact, case-sensitive text.
 * Renaming a constant is therefore harmless, but changing its value breaks any side still using
 * the old text. Some pairs differ only slightly, such as storyId and storyIds or category and
 * categoryId, and each is a separate field.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 媒体桥接协议字段 key。
 */
public final class MediaBridgeKeys {
    /**
     * The private constructor keeps this class a constants holder with no instances.
     */
    private MediaBridgeKeys() {
    }

    public static final String KEY_ACTION = "action";
    public static final String KEY_SDK_READY = "sdkReady";
    public static final String KEY_COUNT = "count";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CATEGORY_ID = "categoryId";
    public static final String KEY_CATEGORY_NAME = "categoryName";
    public static final String KEY_QUERY = "query";
    public static final String KEY_SESSION_ID = "sessionId";
    public static final String KEY_STORY_ID = "storyId";
    public static final String KEY_STORY_IDS = "storyIds";
    public static final String KEY_DRAMA_ID = "dramaId";
    public static final String KEY_TITLE = "title";
    public static final String KEY_COVER_IMAGE = "coverImage";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TOTAL_EPISODES = "totalEpisodes";
    public static final String KEY_UNLOCK_INDEX = "unlockIndex";
    public static final String KEY_READ_CHAPTER_INDEX = "readChapterIndex";
    public static final String KEY_IS_FUZZY = "isFuzzy";
    public static final String KEY_ORDER = "order";
    public static final String KEY_CURRENT_INDEX = "currentIndex";
    public static final String KEY_TOTAL_CHAPTERS = "totalChapters";
    public static final String KEY_READ_PROGRESS = "readProgress";
    public static final String KEY_FREE_SET = "freeSet";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_PAGE = "page";
    public static final String KEY_TYPE = "type";
    public static final String KEY_LOGGED_IN = "loggedIn";
    public static final String KEY_EXTRA_INFO = "extraInfo";
    public static final String KEY_CREATE_TIME_MILLIS = "createTimeMillis";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_POTENTIAL = "potential";
    public static final String KEY_AD_SUCCESS = "adSuccess";
    public static final String KEY_AD_SDK_NAME = "adSdkName";
    public static final String KEY_AD_ECPM = "adEcpm";
    /** 广告错误码。 */
    public static final String KEY_AD_ERROR_CODE = "adErrorCode";
    /** 广告错误信息。 */
    public static final String KEY_AD_ERROR_MESSAGE = "adErrorMessage";

    /** 广告位 ID。 */
    public static final String KEY_AD_SLOT_ID = "adSlotId";

    /** 激励视频状态事件类型，值为 RewardVideoBridgeEvent.EVENT_*。 */
    public static final String KEY_REWARD_TYPE = "rewardType";
    /** 激励视频状态事件是否有效。 */
    public static final String KEY_REWARD_VALID = "rewardValid";
}
