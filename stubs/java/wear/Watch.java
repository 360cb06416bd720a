// Stand-in for a paired Wear OS watch: keeps every message the phone sent it, in the order received.
package wear;

import java.util.ArrayList;
import java.util.List;

public final class Watch {

  public static final class Message {
    public final String path;
    public final String text;

    Message(String path, String text) {
      this.path = path;
      this.text = text;
    }
  }

  private static final List<Message> received = new ArrayList<>();

  private Watch() {
  }

  static synchronized void receive(String path, String text) {
    received.add(new Message(path, text));
  }

  public static synchronized List<Message> getReceived() {
    return new ArrayList<>(received);
  }
}
