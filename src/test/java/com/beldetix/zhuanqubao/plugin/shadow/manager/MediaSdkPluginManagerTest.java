/*
 * Drives the manager that ManagerFactoryImpl builds through PluginManagerImpl.enter, as the Shadow
 * host would, with plug-in zips written to a temporary folder. fromId 1 with pluginZipPath and
 * activityClassName starts an activity and reports show, close and complete to the EnterCallback.
 * fromId 2100 with a bridge request binds the named plug-in service and answers through a
 * ResultReceiver: code 1 with the response, or -1 with bridgeErrorMessage. The tests pin the
 * argument checks, the error texts, reuse of the binding until the zip's UUID changes, and one
 * rebind-and-retry after a RemoteException. Results arrive via the main looper, so the helpers
 * idle it until they do.
 */
package com.beldetix.zhuanqubao.plugin.shadow.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.View;

import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeCallback;
import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeService;
import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeAction;
import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeKeys;
import com.tencent.shadow.dynamic.host.EnterCallback;
import com.tencent.shadow.dynamic.host.PluginManagerImpl;
import com.tencent.shadow.dynamic.impl.ManagerFactoryImpl;

import mediasdk.BridgeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaSdkPluginManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private PluginManagerImpl manager;
    private String zip;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Built directly rather than by class name; each test gets its own manager and a zip whose
        // UUID is uuid-1.
        manager = new ManagerFactoryImpl().buildManager(app);
        zip = writeZip("plugin.zip", "uuid-1");
    }

    @Test
    public void enterStartsPluginActivityWithExtras() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("bookId", "b-7");
        Bundle bundle = enterBundle(zip, "plugin.ReaderActivity");
        bundle.putBundle("extras", extras);
        List<String> heard = enter(bundle);

        assertEquals(List.of("show", "close", "complete"), heard);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The intent names the plug-in class under the host's own package; the stub PluginLoader's
        // convertActivityIntent leaves it unchanged.
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertEquals("plugin.ReaderActivity", started.getComponent().getClassName());
        assertEquals("b-7", started.getStringExtra("bookId"));
        // NEW_TASK is needed because the context passed to enter is the Application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void enterRejectsBadArgumentsAndCompletesOnFailedInstall() throws Exception {
        // Each bad bundle must fail before any callback: an empty zip path, a blank class name,
        // and a path to a zip that does not exist.
        for (Bundle bad : new Bundle[]{enterBundle("", "a.B"), enterBundle(zip, " "),
                enterBundle(new File(folder.getRoot(), "none.zip").getPath(), "a.B")}) {
            List<String> heard = new ArrayList<>();
            try {
                // The exception comes out of enter itself, so nothing has reached the callback
                // yet.
                manager.enter(app, 1L, bad, recorder(heard));
                fail("no IllegalArgumentException");
            } catch (IllegalArgumentException expected) {
                assertTrue(heard.isEmpty());
            }
        }

        // A zip without config.json passes the argument checks but fails to install; the callback
        // still hears show, close and complete, and no activity starts.
        assertEquals(List.of("show", "close", "complete"), enter(enterBundle(writeZip("empty.zip", null), "a.B")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bridgeRequestIsAnsweredByPluginService() throws Exception {
        Bundle request = new Bundle();
        request.putInt(MediaBridgeKeys.KEY_ACTION, MediaBridgeAction.ACTION_IXDATRA_SEARCH);
        request.putString(MediaBridgeKeys.KEY_QUERY, "sea");
        Answer answer = bridge(zip, BridgeService.class.getName(), request);

        // Code 1 is success; the plug-in's BridgeService answers with the action and query it was
        // sent.
        assertEquals(1, answer.code);
        assertEquals(MediaBridgeAction.ACTION_IXDATRA_SEARCH, answer.data.getInt(MediaBridgeKeys.KEY_ACTION));
        assertEquals("sea", answer.data.getString(MediaBridgeKeys.KEY_QUERY));
    }

    @Test
    public void bridgeErrorsReachTheReceiver() throws Exception {
        String service = BridgeService.class.getName();
        // Each case breaks one field and keeps the others valid, so the message names that field.
        assertError("plugin zip path missing", bridge(null, service, action()));
        assertError("bridge request missing", bridge(zip, service, null));
        assertError("bridge service class missing", bridge(zip, null, action()));
        // A class that cannot be bound gives a message ending in media-sdk-plugin, then '#', then
        // the class name.
        assertError("bind bridge service failed: media-sdk-plugin#plugin.Missing", bridge(zip, "plugin.Missing", action()));
        // An empty request passes the null check but has no KEY_ACTION.
        assertError("action missing", bridge(zip, service, new Bundle()));
        // Only the start of the install error is compared.
        assertTrue(bridge(writeZip("empty.zip", null), service, action()).data.getString("bridgeErrorMessage")
                .startsWith("config.json missing"));

        Bundle noReceiver = bridgeBundle(zip, service, action());
        // With no bridgeResultReceiver, enter must simply return without throwing.
        manager.enter(app, 2100L, noReceiver, null);
    }

    @Test
    public void bindingIsKeptUntilThePluginIsReinstalled() throws Exception {
        // Static, so it outlasts one test and has to be reset here.
        CountingService.created = 0;
        bridge(zip, CountingService.class.getName(), action());
        // The second call reuses the bound service: created stays 1.
        assertEquals(1, bridge(zip, CountingService.class.getName(), action()).code);
        assertEquals(1, CountingService.created);

        // Rewriting the same path with a new UUID counts as a reinstall, so the next call creates
        // the service again and created becomes 2.
        writeZip("plugin.zip", "uuid-22");
        assertEquals(1, bridge(zip, CountingService.class.getName(), action()).code);
        assertEquals(2, CountingService.created);
    }

    @Test
    public void remoteExceptionRebindsAndRetriesOnce() throws Exception {
        // One failure: the manager rebinds and retries once, and the retry succeeds with code 1.
        FailingService.failuresLeft = 1;
        assertEquals(1, bridge(zip, FailingService.class.getName(), action()).code);

        // Two failures: the retry fails as well, and the RemoteException's message reaches the
        // receiver as the error.
        FailingService.failuresLeft = 2;
        assertError("bridge down", bridge(zip, FailingService.class.getName(), action()));
    }

    /**
     * Counts the instances the loader creates; the stub loader calls onCreate once per bind.
     */
    public static class CountingService extends BridgeService {
        static int created;

        @Override
        public void onCreate() {
            created++;
        }
    }

    /**
     * failuresLeft is static, so a rebound, newly created instance still sees the remaining count.
     */
    public static class FailingService extends Service {
        static int failuresLeft;

        @Override
        public IBinder onBind(Intent intent) {
            return new IMediaBridgeService.Stub() {
                @Override
                public void call(Bundle request, IMediaBridgeCallback callback) throws RemoteException {
                    // Post-decrement: starting from 1, the first call throws and the second
                    // passes, since 0 > 0 is false.
                    if (failuresLeft-- > 0) {
                        throw new RemoteException("bridge down");
                    }
                    callback.onSuccess(request);
                }
            };
        }
    }

    /**
     * Holds the manager's answer. ResultReceiver(null) runs onReceiveResult on the sending thread,
     * so the fields are volatile for the test thread that polls them.
     */
    private static final class Answer extends ResultReceiver {
        volatile int code;
        volatile Bundle data;

        Answer() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    /**
     * -1 is the error code, and the text is under bridgeErrorMessage.
     */
    private static void assertError(String message, Answer answer) {
        assertEquals(-1, answer.code);
        assertEquals(message, answer.data.getString("bridgeErrorMessage"));
    }

    /**
     * A minimal valid request: an action and nothing else.
     */
    private static Bundle action() {
        Bundle request = new Bundle();
        request.putInt(MediaBridgeKeys.KEY_ACTION, MediaBridgeAction.ACTION_NOVEL_STATE);
        return request;
    }

    private Bundle enterBundle(String zipPath, String activityClassName) {
        Bundle bundle = new Bundle();
        bundle.putString("pluginZipPath", zipPath);
        bundle.putString("activityClassName", activityClassName);
        return bundle;
    }

    /**
     * Returns the callback events in arrival order once complete has been heard.
     */
    private List<String> enter(Bundle bundle) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        manager.enter(app, 1L, bundle, recorder(heard));
        runMainLooperUntil(() -> heard.contains("complete"));
        return heard;
    }

    private Bundle bridgeBundle(String zipPath, String serviceClassName, Bundle request) {
        Bundle bundle = new Bundle();
        bundle.putString("pluginZipPath", zipPath);
        bundle.putString("bridgeServiceClassName", serviceClassName);
        bundle.putBundle("bridgeRequest", request);
        return bundle;
    }

    /**
     * Returns once resultData is set, which every answer in these tests does; an answer carrying a
     * null Bundle would time out here.
     */
    private Answer bridge(String zipPath, String serviceClassName, Bundle request) throws InterruptedException {
        Answer answer = new Answer();
        Bundle bundle = bridgeBundle(zipPath, serviceClassName, request);
        bundle.putParcelable("bridgeResultReceiver", answer);
        manager.enter(app, 2100L, bundle, null);
        runMainLooperUntil(() -> answer.data != null);
        return answer;
    }

    private static EnterCallback recorder(List<String> heard) {
        return new EnterCallback() {
            @Override
            public void onShowLoadingView(View view) {
                heard.add("show");
            }

            @Override
            public void onCloseLoadingView() {
                heard.add("close");
            }

            @Override
            public void onEnterComplete() {
                heard.add("complete");
            }
        };
    }

    /**
     * Idles the main looper every 5 ms until done holds, and fails the test after 10 s.
     */
    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A plug-in zip whose config.json gives the UUID, or one with no config.json for null. */
    private String writeZip(String name, String uuid) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The entry name decides which kind of zip this is; the same JSON text is written
            // either way.
            out.putNextEntry(new ZipEntry(uuid == null ? "classes.dex" : "config.json"));
            out.write(("{\"UUID\":\"" + uuid + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }
}
