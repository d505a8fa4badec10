/*
 * Checks the bridge's wire formats without a plug-in process, under Robolectric so Intent, Bundle,
 * Parcel and Binder work. Events built by RewardReportEvent and NewbieTaskPlaybackEvent must parse
 * back to the same fields, and parse must return null for a wrong action, protocol version or
 * invalid field. MediaBridgeProcessSession.markSharedChanged must return true only the first time
 * it sees a non-blank id. The binder test sends a service call and its callback through wrapper
 * binders, so both AIDL stubs are exercised through parcels rather than direct calls.
 */
package com.beldetix.zhuanqubao.core.shadowbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeProtocolTest {

    @Test
    public void rewardReportEventRoundTripsAndRejectsForeignIntents() {
        // A round trip through buildIntent and parse must keep type and transId.
        RewardReportEvent.Parsed parsed = RewardReportEvent.parse(
                RewardReportEvent.buildIntent("host.pkg", RewardReportEvent.TYPE_NOVEL_UNLOCK, "t-1"));
        assertEquals(RewardReportEvent.TYPE_NOVEL_UNLOCK, parsed.type);
        assertEquals("t-1", parsed.transId);
        // A null transId comes back as an empty string, not null.
        assertEquals("", RewardReportEvent.parse(RewardReportEvent.buildIntent("host.pkg", "x", null)).transId);

        // setAction replaces the event's action, so parse must reject the intent.
        Intent otherAction = RewardReportEvent.buildIntent("host.pkg", "x", "t").setAction("other");
        Intent otherVersion = RewardReportEvent.buildIntent("host.pkg", "x", "t")
                .putExtra(RewardReportEvent.EXTRA_PROTOCOL_VERSION, 2);
        assertNull(RewardReportEvent.parse(otherAction));
        assertNull(RewardReportEvent.parse(otherVersion));
        // An empty type makes the intent unparseable, while a null transId does not.
        assertNull(RewardReportEvent.parse(RewardReportEvent.buildIntent("host.pkg", "", "t")));
    }

    @Test
    public void newbieTaskPlaybackEventRoundTripsAndRejectsInvalidFields() {
        Intent intent = NewbieTaskPlaybackEvent.buildIntent("host.pkg", NewbieTaskPlaybackEvent.TASK_TYPE_NOVEL,
                "book-1", NewbieTaskPlaybackEvent.EVENT_TYPE_PAUSED, NewbieTaskPlaybackEvent.REASON_BACK_PRESS);
        // buildIntent targets the package it is given.
        assertEquals("host.pkg", intent.getPackage());
        NewbieTaskPlaybackEvent.Parsed parsed = NewbieTaskPlaybackEvent.parse(intent);
        assertEquals(NewbieTaskPlaybackEvent.TASK_TYPE_NOVEL, parsed.taskType);
        assertEquals("book-1", parsed.contentId);
        assertEquals(NewbieTaskPlaybackEvent.EVENT_TYPE_PAUSED, parsed.eventType);
        assertEquals(NewbieTaskPlaybackEvent.REASON_BACK_PRESS, parsed.pauseReason);
        // A null pause reason stays null after parsing, unlike RewardReportEvent's transId, which
        // becomes empty.
        assertNull(NewbieTaskPlaybackEvent.parse(NewbieTaskPlaybackEvent.buildIntent("host.pkg",
                NewbieTaskPlaybackEvent.TASK_TYPE_IXDATRA, "d-1", NewbieTaskPlaybackEvent.EVENT_TYPE_STARTED, null))
                .pauseReason);

        // Task type 3 must be rejected; the next two cases use type 4 with one other bad field
        // each.
        assertNull(NewbieTaskPlaybackEvent.parse(NewbieTaskPlaybackEvent.buildIntent("host.pkg", 3, "d-1",
                NewbieTaskPlaybackEvent.EVENT_TYPE_STARTED, null)));
        assertNull(NewbieTaskPlaybackEvent.parse(NewbieTaskPlaybackEvent.buildIntent("host.pkg", 4, "",
                NewbieTaskPlaybackEvent.EVENT_TYPE_STARTED, null)));
        // An event type outside the defined constants, here "stopped", must be rejected.
        assertNull(NewbieTaskPlaybackEvent.parse(NewbieTaskPlaybackEvent.buildIntent("host.pkg", 4, "d-1",
                "stopped", null)));
        // putExtra changes the intent that parsed above, so only version 0 differs from an
        // otherwise valid event.
        assertNull(NewbieTaskPlaybackEvent.parse(intent.putExtra(NewbieTaskPlaybackEvent.EXTRA_PROTOCOL_VERSION, 0)));
    }

    @Test
    public void processSessionMarksOnlyNewNonBlankIds() {
        // markSharedChanged is static, so any ids it remembers are shared by every test in the
        // process; a second mark of the same id returns false.
        assertTrue(MediaBridgeProcessSession.markSharedChanged("session-test-a"));
        assertFalse(MediaBridgeProcessSession.markSharedChanged("session-test-a"));
        // null and blank ids are never marked and always return false.
        assertFalse(MediaBridgeProcessSession.markSharedChanged(null));
        assertFalse(MediaBridgeProcessSession.markSharedChanged("  "));
        // A new id still returns true after a repeat, so a false result does not block later ids.
        assertTrue(MediaBridgeProcessSession.markSharedChanged("session-test-b"));
    }

    @Test
    public void serviceAndCallbackTalkThroughRemoteBinders() throws RemoteException {
        List<Object> seen = new ArrayList<>();
        IMediaBridgeService.Stub service = new IMediaBridgeService.Stub() {
            @Override
            public void call(Bundle request, IMediaBridgeCallback callback) throws RemoteException {
                seen.add(request.getString(MediaBridgeKeys.KEY_QUERY));
                Bundle response = new Bundle();
                response.putInt(MediaBridgeKeys.KEY_COUNT, 3);
                // Success then error on the same callback: the expected list below shows the
                // callback stub delivers both rather than stopping after the first.
                callback.onSuccess(response);
                callback.onError("late");
            }
        };
        IMediaBridgeCallback.Stub callback = new IMediaBridgeCallback.Stub() {
            @Override
            public void onSuccess(Bundle response) {
                seen.add(response.getInt(MediaBridgeKeys.KEY_COUNT));
            }

            @Override
            public void onError(String message) {
                seen.add(message);
            }
        };
        // Wrapping in remote() hides the stub from queryLocalInterface, so asInterface returns a
        // Proxy and the call goes through parcels.
        IMediaBridgeService serviceProxy = IMediaBridgeService.Stub.asInterface(remote(service));
        assertFalse(serviceProxy instanceof IMediaBridgeService.Stub);

        Bundle request = new Bundle();
        request.putString(MediaBridgeKeys.KEY_QUERY, "sea");
        // The callback is wrapped too, so its binder is written into the parcel and the service
        // receives a Proxy to it.
        serviceProxy.call(request, IMediaBridgeCallback.Stub.asInterface(remote(callback)));

        // The order shows each transaction finishes before call returns: the query, then the count
        // from onSuccess, then onError's message.
        assertEquals(List.of("sea", 3, "late"), seen);
        assertNull(IMediaBridgeCallback.Stub.asInterface(null));
        // A stub passed as its own binder comes back as the same object, with no Proxy.
        assertSame(callback, IMediaBridgeCallback.Stub.asInterface(callback));
    }

    /** A binder that reaches the stub only through transactions, as one from another process. */
    private static IBinder remote(IBinder local) {
        // This Binder has no attached interface, so its queryLocalInterface returns null; each
        // transaction is forwarded to the stub with the same code and parcels.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }
}
