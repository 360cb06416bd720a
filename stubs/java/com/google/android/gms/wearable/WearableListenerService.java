// Stand-in for the Wearable API's listener service (com.google.android.gms.wearable.WearableListenerService):
// the service the watch's messages are handed to.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    // Always null here; the library's service returns its binder for message-listener binds.
    return null;
  }

  public void onMessageReceived(MessageEvent messageEvent) {
  }
}
