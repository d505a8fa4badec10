package com.beldetix.zhuanqubao.core.shadowbridge;

public final class R {
    private R() {
    }
}
