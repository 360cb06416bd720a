// Stand-in for the Wearable API's message event (com.google.android.gms.wearable.MessageEvent): a message a watch sent.
package com.google.android.gms.wearable;

/**
 * Lacks the library's getRequestId and getSourceNodeId.
 */
public interface MessageEvent {

  String getPath();

  byte[] getData();
}
