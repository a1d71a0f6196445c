// Stand-in for Firebase Instance ID (not served by any registry here): the service the app extends
// to hear of a new token; the host starts it as an Android service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
