/*
 * Integer action codes for the media bridge, one constant per operation, grouped by numeric range.
 * Codes 1 and 2 get a plugin loaded, 101 to 111 cover IXDATRA content and account operations, 201
 * to 211 serve the novel side, and 301 prepares ads. Each value is a plain int that sender and
 * receiver must read the same way, so values must stay unique and unchanged. Matching operations
 * in the two content ranges do not always share a last digit: by-category is 105 on one side but
 * 203 on the other.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

/**
 * 影子进程媒体桥接 action。
 */
public final class MediaBridgeAction {
    /**
     * The private constructor keeps this class a constants holder with no instances.
     */
    private MediaBridgeAction() {
    }

    /** 拉起并加载短剧插件。 */
    public static final int ACTION_ENSURE_IXDATRA_READY = 1;

    /** 拉起并加载小说插件。 */
    public static final int ACTION_ENSURE_NOVEL_READY = 2;

    /** 获取短剧推荐合集。 */
    public static final int ACTION_IXDATRA_RECOMMEND = 101;

    /** 获取短剧最新合集。 */
    public static final int ACTION_IXDATRA_LATEST = 102;

    /** 获取短剧分类列表。 */
    public static final int ACTION_IXDATRA_CATEGORY_LIST = 104;

    /** 获取指定短剧分类下的合集。 */
    public static final int ACTION_IXDATRA_BY_CATEGORY = 105;

    /** 搜索短剧。 */
    public static final int ACTION_IXDATRA_SEARCH = 106;

    /** 获取短剧观看历史。 */
    public static final int ACTION_IXDATRA_HISTORY = 107;

    /** 获取短剧收藏。 */
    public static final int ACTION_IXDATRA_FAVORITE = 108;

    /** 短剧登录。 */
    public static final int ACTION_IXDATRA_LOGIN = 109;

    /** 短剧退出登录。 */
    public static final int ACTION_IXDATRA_LOGOUT = 110;

    /** 短剧状态。 */
    public static final int ACTION_IXDATRA_STATE = 111;

    /** 确保广告就绪。 */
    public static final int ACTION_ENSURE_AD_READY = 301;

    /** 获取小说推荐书籍。 */
    public static final int ACTION_NOVEL_RECOMMEND = 201;

    /** 获取小说最新书籍。 */
    public static final int ACTION_NOVEL_LATEST = 202;

    /** 获取指定小说分类下的书籍。 */
    public static final int ACTION_NOVEL_BY_CATEGORY = 203;

    /** 获取小说分类列表。 */
    public static final int ACTION_NOVEL_CATEGORY_LIST = 204;

    /** 通过小说 ID 列表获取书籍详情。 */
    public static final int ACTION_NOVEL_BY_IDS = 205;

    /** 搜索小说。 */
    public static final int ACTION_NOVEL_SEARCH = 206;

    /** 获取小说阅读历史。 */
    public static final int ACTION_NOVEL_HISTORY = 207;

    /** 获取小说收藏。 */
    public static final int ACTION_NOVEL_FAVORITE = 208;

    /** 小说登录。 */
    public static final int ACTION_NOVEL_LOGIN = 209;

    /** 小说退出登录。 */
    public static final int ACTION_NOVEL_LOGOUT = 210;

    /** 小说状态。 */
    public static final int ACTION_NOVEL_STATE = 211;
}
