/*
 * Receives messages from a paired wearable and maps each message path to a JavaScript call string
 * naming a Wear handler. The string is broadcast inside this app as a wear-intent Intent under the
 * url extra. Payloads are decoded with new String(byte[]), so the platform default charset
 * applies, and the decoded text is inserted into the call unquoted.
 */
package com.syvotia.mobile.wear;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WearListener extends WearableListenerService
{
  private static final String TAG = WearListener.class.getSimpleName();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {

    // Every message ends in a broadcast, even for an unknown path, in which case the url extra is
    // the empty string set here.
    Intent intent = new Intent("wear-intent");
    String url = "";

    Log.i(TAG, "Message with path " + messageEvent.getPath() + " received");

    if (messageEvent.getPath().equals("/RequestWorkOrderList")) {
      // Request the list of work orders
      Log.i(TAG, "Message /RequestWorkOrderList received");
      // No argument is passed, so the string ends in requestWorkOrderList();
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "requestWorkOrderList", "");
    } else if (messageEvent.getPath().equals("/ShowDetail")) {
      // Show work order details
      String woUuid = new String(messageEvent.getData());
      Log.i(TAG, "Message /ShowDetail received, showing work order at pos #" + woUuid);
      // The payload text goes in unquoted: a payload of 12 gives
      // javascript:PXOM2.ext.ModuleFactory.Wear.openWorkOrderDetail(12);
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "openWorkOrderDetail", woUuid);
    } else if (messageEvent.getPath().equals("/RequestNextActivities")) {
      // Get next possible activity(ies) for a work order
      String woUuid = new String(messageEvent.getData());
      Log.i(TAG, "Message /RequestNextActivities received, getting the possible next activity(ies) "
        + "for the work order at pos #" + woUuid);
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "requestNextActivities", woUuid);
    } else if (messageEvent.getPath().equals("/RequestNextActivitiesList")) {
      Log.i(TAG, "Message /RequestNextActivities received, getting the possible next activity(ies) "
        + "from the WOList");
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "requestNextActivitiesWOList", "");
    } else if (messageEvent.getPath().equals("/ChangeActivity")) {
      // Change activity of a work order
      String[] params = new String(messageEvent.getData()).split("::");
      String woUuid = params[0];
      String chosenNextStatus = params[1];
      Log.i(TAG, "Message /ChangeActivity received, changing the activity to " + woUuid);
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "requestActivityChange", woUuid + "," + chosenNextStatus);
    } else if (messageEvent.getPath().equals("/ChangeActivityWOList")) {
      // Change activity from the WOList
      String[] params = new String(messageEvent.getData()).split("::");
      String woUuid = params[0];
      String chosenNextStatus = params[1];
      Log.i(TAG, "Message /ChangeActivity received, changing the activity to " + woUuid);
      // Unlike the previous branch, the chosen status is not passed on: a payload of 5::3 produces
      // requestActivityChangeWOList(5, -1), and the payload still needs the :: separator for
      // params[1].
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "requestActivityChangeWOList", woUuid + ", -1");
    } else if (messageEvent.getPath().equals("/RequestRoute")) {
      // Itinerary
      String woUuid = new String(messageEvent.getData());
      Log.i(TAG, "Message /RequestRoute received, showing the itinerary for the work " +
        "order at pos #" + woUuid);
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "showRoute", woUuid);
    } else if (messageEvent.getPath().equals("/ContactClient")) {
      // Contact client
      String woUuid = new String(messageEvent.getData());
      Log.i(TAG, "Message /ContactClient received, starting the contact of the client for "
        + "the work order at pos #" + woUuid);
      url = String.format("javascript:PXOM2.ext.ModuleFactory.Wear.%s(%s);", "contactClient", woUuid);
    }

    intent.putExtra("url", url);
    // Sent through LocalBroadcastManager, so only receivers registered in this app's process get
    // it.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
