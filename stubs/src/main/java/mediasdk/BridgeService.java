// Stand-in for the media SDK plug-in's bridge service, which is not in this code: the manager
// binds it by class name. It answers a request with its own values, or an error without an action.
package mediasdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeCallback;
import com.beldetix.zhuanqubao.core.shadowbridge.IMediaBridgeService;
import com.beldetix.zhuanqubao.core.shadowbridge.MediaBridgeKeys;

public class BridgeService extends Service {
    private final IMediaBridgeService.Stub mBinder = new IMediaBridgeService.Stub() {
        @Override
        public void call(Bundle request, IMediaBridgeCallback callback) throws RemoteException {
            if (request == null || !request.containsKey(MediaBridgeKeys.KEY_ACTION)) {
                callback.onError("action missing");
            } else {
                callback.onSuccess(new Bundle(request));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
