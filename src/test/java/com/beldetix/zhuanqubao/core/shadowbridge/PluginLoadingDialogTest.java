/*
 * Checks PluginLoadingDialog.show under Robolectric: for a finishing activity it shows nothing yet
 * returns a handle whose dismiss does no harm, and for a live activity it shows a dialog that
 * cannot be cancelled. Calling dismiss from a worker thread must close that dialog once the main
 * looper has run.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadingDialogTest {

    @Test
    public void showsBlockingDialogThatDismissesFromAnyThread() throws InterruptedException {
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        PluginLoadingDialog.show(finishing).dismiss();
        assertNull(ShadowDialog.getLatestDialog());

        PluginLoadingDialog.Handle handle =
                PluginLoadingDialog.show(Robolectric.buildActivity(Activity.class).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        Thread worker = new Thread(handle::dismiss);
        worker.start();
        worker.join();
        // Work posted from the worker runs only when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
