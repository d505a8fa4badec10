/*
 * Runs as a Robolectric test that plays the Shadow host end to end. It writes a minimal plug-in
 * zip whose config.json holds a random UUID, builds the manager by loading its factory class by
 * name, and calls PluginManagerImpl.enter twice. The first call, fromId 1, asks for a plug-in
 * activity with extras and shows PluginLoadingDialog between the callback's show and close calls.
 * The main looper is pumped until onEnterComplete arrives. The second call, fromId 2100, carries a
 * bridge request and a ResultReceiver instead of a callback, and the test waits for that answer.
 * Results are printed, not asserted.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;

import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeAction;
import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeKeys;
import com.beldetix.zhuanqubao.core.shadowbridge.PluginLoadingDialog;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.host.ManagerFactory;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Does the Shadow host's part: loads the manager by its factory's name, enters a plug-in activity
 * behind the loading dialog, then sends one bridge request to the media SDK plug-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // createTempDirectory makes a new directory on each run, so the zip never meets a file
        // left by an earlier run.
        File zip = new File(Files.createTempDirectory("plugin").toFile(), "media-sdk-plugin.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            // config.json carries only a UUID; a zip without config.json fails the install with a
            // "config.json missing" error, as MediaSdkPluginManagerTest shows.
            out.write(("{\"UUID\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
        }

        // Loaded by class name, as the Shadow host loads the manager's factory; a missing class or
        // no-argument constructor throws a ReflectiveOperationException here.
        ManagerFactory factory = (ManagerFactory) Class.forName("com.tencent.shadow.dynamic.impl.ManagerFactoryImpl")
                .getDeclaredConstructor().newInstance();
        PluginManagerImpl manager = factory.buildManager(RuntimeEnvironment.getApplication());

        // setup() takes the activity through create, start and resume; PluginLoadingDialogTest
        // shows that a finishing activity gets no dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        // The manager copies these extras onto the started intent, as MediaSdkPluginManagerTest
        // checks with bookId.
        extras.putString("novelId", "n-1001");
        Bundle enter = new Bundle();
        enter.putString("pluginZipPath", zip.getPath());
        enter.putString("activityClassName", "mediasdk.NovelReaderActivity");
        enter.putBundle("extras", extras);
        CountDownLatch entered = new CountDownLatch(1);
        manager.enter(activity, 1L, enter, new EnterCallback() {
            PluginLoadingDialog.Handle loading;

            @Override
            public void onShowLoadingView(View view) {
                // The handle is kept so that onCloseLoadingView dismisses this same dialog; the
                // manager test shows show always arrives before close.
                loading = PluginLoadingDialog.show(activity);
            }

            @Override
            public void onCloseLoadingView() {
                loading.dismiss();
            }

            @Override
            public void onEnterComplete() {
                entered.countDown();
            }
        });
        // Robolectric's paused main looper runs posted work only when idled, so this idles it
        // every 10 ms, up to 1000 times (about 10 s), until onEnterComplete counts the latch down.
        for (int i = 0; i < 1000 && entered.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Read from the host activity's shadow because the activity was the context passed to
        // enter; null means nothing was started in time.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started " + started + " extras " + (started == null ? null : started.getExtras()));

        Bundle request = new Bundle();
        // KEY_ACTION is required; a request without it is answered with "action missing".
        request.putInt(MediaBridgeKeys.KEY_ACTION, MediaBridgeAction.ACTION_NOVEL_SEARCH);
        request.putString(MediaBridgeKeys.KEY_QUERY, "three body");
        CountDownLatch answered = new CountDownLatch(1);
        Bundle bridge = new Bundle();
        bridge.putString("pluginZipPath", zip.getPath());
        bridge.putString("bridgeServiceClassName", "mediasdk.BridgeService");
        bridge.putBundle("bridgeRequest", request);
        // ResultReceiver(null) has no handler, so onReceiveResult runs on whichever thread sends
        // the result, not the main looper; the latch waits for that thread.
        bridge.putParcelable("bridgeResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                System.out.println("bridge result " + resultCode + " " + resultData);
                answered.countDown();
            }
        });
        // No EnterCallback here; the bridge path answers only through bridgeResultReceiver, and
        // 2100 is the fromId the manager tests use for it.
        manager.enter(activity, 2100L, bridge, null);
        // Waits at most 10 s and then returns whether or not an answer came.
        answered.await(10, TimeUnit.SECONDS);
    }
}
