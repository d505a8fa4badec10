package com.beldetix.zhuanqubao.plugin.shadow.manager;

public final class R {
    private R() {
    }
}
