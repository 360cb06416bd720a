// Stand-in for the app's link to the paired watch (Wearable message client): hands each message to the stand-in watch.
package wear;

import android.content.Context;
import android.util.Log;

public final class WearMessenger {
  private static final String TAG = WearMessenger.class.getSimpleName();

  private WearMessenger() {
  }

  public static void sendMessage(Context context, String path, String text) {
    Log.i(TAG, "Sending " + path + " to the watch");
    Watch.receive(path, text);
  }
}
