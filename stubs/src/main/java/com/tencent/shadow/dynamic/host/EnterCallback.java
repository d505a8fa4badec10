// Stand-in for the Tencent Shadow SDK type of this name, which no registry serves.
package com.tencent.shadow.dynamic.host;

import android.view.View;

/**
 * The host's side of an enter: a loading view while the plug-in loads, then completion.
 */
public interface EnterCallback {
    void onShowLoadingView(View view);

    void onCloseLoadingView();

    void onEnterComplete();
}
