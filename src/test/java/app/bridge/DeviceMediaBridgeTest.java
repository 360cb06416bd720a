package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import app.download.SandboxFiles;

import com.sun.net.httpserver.HttpServer;
import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;
import com.syvotia.mobile.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;

import bridge.BridgeRegistry;

@RunWith(RobolectricTestRunner.class)
public class DeviceMediaBridgeTest {

  /** A document or recording handed over by another app: name, size, file (_data). */
  public static class Docs extends ContentProvider {
    static File file;
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size", "_data"});
      if (u.equals(DOC)) c.addRow(new Object[] {file.getName(), file.length(), file.getPath()});
      return c;
    }
    public ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException {
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  private static final Uri DOC = Uri.parse("content://docs.test/doc");
  private MainActivity main;
  private HttpServer server;
  private String base;
  private String received;
  private File media;

  @Before
  public void setUp() throws Exception {
    main = BridgeTestSupport.start();
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
    media = SandboxFiles.getInstance().getFile("media", "x").getParentFile();
    Robolectric.setupContentProvider(Docs.class, "docs.test");
    Docs.file = write(main.getCacheDir(), "scan.txt", "hello");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /<status>/<json|text> answers that status with a JSON or a plain body
    server.createContext("/", ex -> {
      received = ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(ex.getRequestBody().readAllBytes());
      String[] p = ex.getRequestURI().getPath().split("/");
      byte[] out = (p[2].equals("json") ? "{\"ok\":\"a/b\"}" : "plain").getBytes();
      ex.sendResponseHeaders(Integer.parseInt(p[1]), out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    base = Uri.encode("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static File write(File dir, String name, String text) throws Exception {
    return Files.write(new File(dir, name).toPath(), text.getBytes()).toFile();
  }

  private static String c(int code) {
    return "{\"C\":" + code + "}";
  }

  /** The page calls Bridge/Action?K=V with its callback. */
  private String call(String action) {
    return BridgeTestSupport.call(main, "pxo://" + (action.contains("?") ? action.replace("?", "?callback=cb&") : action + "?callback=cb"));
  }

  private JSONObject json(String action) throws Exception {
    return new JSONObject(call(action));
  }

  private String last() {
    return BridgeTestSupport.lastReply(main);
  }

  /** A call answered from a background thread. */
  private String callAndWait(String action) throws Exception {
    String before = shadowOf(BridgeTestSupport.webView(main)).getLastLoadedUrl();
    call(action);
    BridgeTestSupport.idleUntil(() -> shadowOf(BridgeTestSupport.webView(main)).getLastLoadedUrl() != before);
    return last();
  }

  /** The activity the call started for result answers. */
  private Intent answer(String action, int resultCode, Intent data) {
    assertNull(call(action));
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    shadowOf(main).receiveResult(started.intent, resultCode, data);
    return started.intent;
  }

  private void refuse(String action) {
    assertNull(call(action));
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_DENIED);
    assertEquals(c(-6), last());
  }

  private String started() {
    Intent i = shadowOf(main).getNextStartedActivity();
    return i.getAction() + " " + i.getData();
  }

  @Test
  public void deviceIdInfoAndDateTime() throws Exception {
    JSONObject info = json("Device/Info");
    assertEquals(json("Device/Id").getString("I"), info.getString("I"));
    assertEquals("Android " + Build.VERSION.RELEASE, info.getString("O") + " " + info.getString("V"));
    assertTrue(info.getString("M").endsWith(" (WebSQL)"));
    Field sqlite = WebSqlBridge.class.getDeclaredField("sqliteEnabled");
    sqlite.setAccessible(true);
    WebSqlBridge.enableSqlite();
    try {
      assertTrue(json("Device/Info").getString("M").endsWith(" (SQLite)"));
    } finally {
      sqlite.set(null, false);
    }
    assertTrue(json("Device/DateTime").getString("I").endsWith("GMT"));
  }

  @Test
  public void networkStateAndType() {
    ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, 1, 0, true, NetworkInfo.State.CONNECTED));
    assertEquals("{\"C\":1,\"T\":1}", call("Device/Network"));
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, 0, 0, true, NetworkInfo.State.DISCONNECTED));
    assertEquals("{\"C\":0,\"T\":0}", call("Device/Network"));
    shadowOf(cm).setActiveNetworkInfo(null);
    assertEquals("{\"C\":-1,\"T\":0}", call("Device/Network"));
  }

  @Test
  public void callTextOpenAndSounds() throws Exception {
    refuse("Device/Call?N=555");
    shadowOf(main.getApplication()).grantPermissions("android.permission.CALL_PHONE");
    call("Device/Call?N=555");
    assertEquals(Intent.ACTION_CALL + " tel:555", started());
    call("Device/Text?N=555&M=hi");
    assertEquals("hi", shadowOf(main).peekNextStartedActivity().getStringExtra("sms_body"));
    assertEquals(Intent.ACTION_SENDTO + " smsto:555", started());
    call("Device/Open?U=" + base);
    assertEquals(Intent.ACTION_VIEW + " " + Uri.decode(base), started());

    Field registry = MainActivity.class.getDeclaredField("bridgeRegistry");
    Field pool = DevicePlugin.class.getDeclaredField("soundPool");
    registry.setAccessible(true);
    pool.setAccessible(true);
    ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(((BridgeRegistry) registry.get(main)).get("Device")));
    call("Device/Play?S=Tada");
    assertTrue(sounds.wasResourcePlayed(R.raw.tada));
    assertFalse(sounds.wasResourcePlayed(R.raw.ding));
    sounds.clearPlayed();
    call("Device/Play?S=boom");
    for (int sound : new int[] {R.raw.chimes, R.raw.chord, R.raw.ding, R.raw.notify, R.raw.tada}) {
      assertFalse(sounds.wasResourcePlayed(sound));
    }
  }

  @Test
  public void consumeGivesTheBodyEscaped() throws Exception {
    JSONObject ok = new JSONObject(callAndWait("Device/Consume?U=" + base + "200%2Fjson"));
    assertEquals(1, ok.getInt("C"));
    assertEquals("{\\u0022ok\\u0022:\\u0022a\\u002Fb\\u0022}", ok.getString("R"));
    // an error status fails the download itself (FileDownloader)
    assertEquals(c(-3), callAndWait("Device/Consume?U=" + base + "404%2Fjson"));
    assertEquals(c(-1), call("Device/Consume"));
  }

  @Test
  public void fileSelectorDataAndSelectedDocumentSentAsMultipart() throws Exception {
    assertEquals("{\"C\":1,\"D\":\"aGVsbG8=\"}", call("FileSelector/GetData?N=" + Uri.encode(Docs.file.getPath())));
    assertEquals(c(-2), call("FileSelector/GetData?N=none"));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer("FileSelector/Select", Activity.RESULT_OK, new Intent().setData(DOC)).getAction());
    JSONObject picked = new JSONObject(last());
    assertEquals(DOC + " 5", picked.getString("P") + " " + picked.getString("L"));
    answer("FileSelector/Select", Activity.RESULT_CANCELED, null);
    assertEquals(c(0), last());

    String send = "Device/SendFile?L=lbl&P=dir&I=7&O=W&F=doc&N=" + Uri.encode(DOC.toString()) + "&U=" + base;
    assertEquals("{\"ok\":\"a\\/b\",\"C\":1}", callAndWait(send + "200%2Fjson"));
    assertTrue(received.startsWith("multipart/form-data; boundary="));
    for (String part : new String[] {"\"L\"\r\n\r\nlbl\r\n", "\"P\"\r\n\r\ndir\r\n", "\"I\"\r\n\r\n7\r\n", "\"O\"\r\n\r\nW\r\n",
        "name=\"doc\"; filename=\"scan.txt\"", "\r\n\r\nhello\r\n"}) {
      assertTrue(part, received.contains(part));
    }
    // the permission is given back once sent
    assertEquals(c(-1), call(send + "200%2Fjson"));
    String[][] cases = {{"404%2Fjson", "{\"C\":-4,\"E\":404}"}, {"500%2Fjson", c(-5)}, {"200%2Ftext", c(-1)}};
    for (String[] s : cases) {
      main.getContentResolver().takePersistableUriPermission(DOC, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      assertEquals(s[1], callAndWait(send + s[0]));
    }
  }

  @Test
  public void mediaFileActions() throws Exception {
    File clip = write(media, "clip.mp3", "hello");
    assertEquals(c(1), call("Media/ExistAudio?N=clip.mp3"));
    assertEquals("file://" + clip.getPath(), json("Media/GetVideo?N=clip.mp3").getString("P"));
    assertEquals("{\"C\":1,\"T\":\"audio\\/mpeg3\",\"D\":\"aGVsbG8=\"}", call("Media/GetDataAudio?N=clip.mp3"));
    // a name climbing out of the media folder is refused, even one leading back to a file
    for (String a : new String[] {"ExistVideo", "GetDataAudio", "PlayAudio", "PlayVideo"}) {
      assertEquals(a, c(-2), call("Media/" + a + "?N=..%2F" + media.getName() + "%2Fclip.mp3"));
    }
    assertEquals(c(1), call("Media/ClearAudio?N=clip.mp3"));
    assertEquals(c(-2), call("Media/ExistVideo?N=clip.mp3"));
    write(media, "a", "1");
    write(media, "b", "2");
    assertEquals(c(1), call("Media/ClearAllVideo"));
    assertEquals(0, media.list().length);
  }

  @Test
  public void playAndRecordMedia() throws Exception {
    File a = write(media, "a.mp3", "hello");
    Intent play = answer("Media/PlayAudio?N=a.mp3", Activity.RESULT_OK, null);
    assertEquals("audioMode " + a.getPath(), play.getStringExtra("extraMode") + " " + play.getStringExtra("file"));
    assertEquals(c(1), last());
    answer("Media/PlayVideo?N=a.mp3", Activity.RESULT_CANCELED, null);
    assertEquals(c(0), last());
    assertEquals(c(-2), call("Media/PlayVideo?N=none.mp4"));

    refuse("Media/RecordAudio?N=r.mp3");
    shadowOf(main.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
    answer("Media/RecordAudio?N=r.mp3", Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs.test/gone")));
    assertEquals(c(-2), last()); // the recorder lists no such recording
    Intent rec = answer("Media/RecordAudio?N=r.mp3", Activity.RESULT_OK, new Intent().setData(DOC));
    assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION + 60, rec.getAction() + rec.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    JSONObject r = new JSONObject(last());
    assertEquals("file://" + new File(media, "r.mp3") + " 5", r.getString("P") + " " + r.getLong("L"));
    assertFalse(Docs.file.exists());

    File temp = write(main.getExternalFilesDir(null), "file.tmp", "video");
    rec = answer("Media/RecordVideo?N=v.mp4", Activity.RESULT_OK, null);
    assertEquals(Uri.fromFile(temp), rec.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    r = new JSONObject(last());
    assertEquals("file://" + new File(media, "v.mp4") + " 5 video/mpeg", r.getString("P") + " " + r.getLong("L") + " " + r.getString("T"));
    answer("Media/RecordVideo?N=..%2Fv.mp4", Activity.RESULT_OK, null);
    assertEquals(c(-2), last());
  }
}
