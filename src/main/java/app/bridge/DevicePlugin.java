package app.bridge;

import streams.StreamUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import app.download.ConnectivityChecker;
import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.FileSender;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.ActionPlugin;

public class DevicePlugin extends ActionPlugin implements DownloadListener { 

	private final static String TAG = DevicePlugin.class.getSimpleName();

	private final static String[] callPermissions = new String[] { Manifest.permission.CALL_PHONE };
	
	private SoundPool soundPool;
	private HashMap<String, Integer> soundIds;
	
	public DevicePlugin(PxoActivity a) {
		super(a);
		
		registerAction("/Id", "getDeviceId");
		registerAction("/Info", "getDeviceInfo");
		registerAction("/DateTime", "getDateTime");
		registerAction("/Network", "getNetwork");
		registerAction("/Call", "callNumber");
		registerAction("/Text", "sendTextMessage");
		registerAction("/Play", "playSound");
		registerAction("/Open", "openUrl");
		registerAction("/Consume", "consumeWebService");
		registerAction("/SendFile", "sendFile");

		soundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 100);
		soundIds = new HashMap<String, Integer>();
		soundIds.put("chimes", soundPool.load(a, R.raw.chimes, 1));
		soundIds.put("chord", soundPool.load(a, R.raw.chord, 1));
		soundIds.put("ding", soundPool.load(a, R.raw.ding, 1));
		soundIds.put("notify", soundPool.load(a, R.raw.notify, 1));
		soundIds.put("tada", soundPool.load(a, R.raw.tada, 1));
	}

	public void callNumber() {
		Log.i(TAG, "callNumber");

		Runnable true_routine = new Runnable() {
			public void run() {
				String number = getParams().getString("N", null);
			    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));  
			    getActivity().startActivity(intent);
			    finish();
			}
		};
        runWithPermissions(callPermissions, true_routine, getPermissionCallback());
	}
	
	public void consumeWebService() {
		Log.i(TAG, "consumeWebService");
		String url = getParams().getString("U", null);
		if (url != null) {
			FileDownloader downloader = new FileDownloader(getActivity() ,url, this);
			downloader.start();
		} else {
			sendStatus(-1);
			finish();
		}
	}

	@Override
	public void onComplete(int code, String message, File file) {
		switch (code/100) {
		case 2: {
			// Ok
			BufferedReader reader = null;
			try {
				StringBuffer buffer = new StringBuffer();
				FileInputStream stream = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(stream));
				char[] chars = new char[1024];
				int read;
				while ((read = reader.read(chars)) != -1) {
					buffer.append(chars, 0, read);
				}
				// Escape special characters as unicode sequences
				String content = buffer.toString().replace("\\", "\\u005C").replace("\b", "\\u0008")
						.replace("\t", "\\u0009").replace("\n", "\\u000A")
						.replace("\f", "\\u000C").replace("\r", "\\u000D")
						.replace("\"", "\\u0022").replace("'", "\\u0027")
						.replace("/", "\\u002F");
				JSONObject json = new JSONObject();
				putValue(json, "C", 1);
				putValue(json, "R", content);
				sendResult(json);
			} catch (IOException ioe) {
				sendStatus(-3);
			} finally {
				if (reader != null) {
					try {
						reader.close();
						file.delete();
					} catch (IOException ioe) {}
				}
			}
			break;
		}
		case 4: {
			sendStatus(-4);
			break;
		}
		case 5: {
			sendStatus(-5);
			break;
		}
		default: {
			sendStatus(-1);
			break;
		}
		}
		finish();
	}
	
	@Override
	public void onError(Exception e) {		
		sendStatus(-3);
		finish();
	}

	@Override
	public void onResponse(int code, String content) {
		switch (code/100) {
		case 0: {
			sendStatus(0);
			break;
		}
		case 2: {
			// Ok
			JSONObject json;
			try {
				json = new JSONObject(content);
			} catch (JSONException jse) {
				sendStatus(-1);
				finish();
				return;
			}
		    putValue(json, "C", 1);
		    sendResult(json);
			break;
		}
		case 4: {
			// Error page
			JSONObject error = new JSONObject();
			putValue(error, "C", -4);
			putValue(error, "E", code);
			sendResult(error);
			break;
		}
		case 5: {
			// Server error
			sendStatus(-5);
			break;
		}
		default :{
			sendStatus(-1);
			break;
		}
		}
		finish();
	}

	@Override
	public void downloadStarted() {}

	
	@Override
	public void onProgress(double progress) {}

	public void getDateTime() {
		Log.i(TAG, "getDateTime");

	    String sDate = new Date().toGMTString();
	    JSONObject json = new JSONObject();
	    putValue(json, "C", 1);
	    putValue(json, "I", sDate);
	    sendResult(json);
	    finish();
	}
	
	public void getDeviceId() {
		Log.i(TAG, "getDeviceId");
		String hardwareId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (hardwareId == null) {
	    	hardwareId = "Emulator";
	    }
	    JSONObject json = new JSONObject();
	    putValue(json, "C", 1);
	    putValue(json, "I", hardwareId);
	    sendResult(json);
	    finish();
	}

	public void getDeviceInfo() {
		Log.i(TAG, "getDeviceInfo");
		String smodel = (Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BRAND + ")").replace("\\", "\\\\").replace("\"", "\\\"");
		if (WebSqlBridge.isSqliteEnabled()) {
			smodel += " (SQLite)";
		} else {
			smodel += " (WebSQL)";
		}
		String hardwareId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (hardwareId == null) {
	    	hardwareId = "Emulator";
	    }
	    String sos = "Android";
	    String version = Build.VERSION.RELEASE;
	    
	    JSONObject json = new JSONObject();
	    putValue(json, "C", 1);
	    putValue(json, "M", smodel);
	    putValue(json, "I", hardwareId);
	    putValue(json, "O", sos);
	    putValue(json, "V", version);
	    sendResult(json);
	    finish();
	}
	
	public void getNetwork() {
		Log.i(TAG, "getNetwork");		

		NetworkInfo info = ConnectivityChecker.getNetworkInfo(getActivity());
		int state = -1;
		int type = 0;
		if (info != null) {
			state = info.isConnected()?1:0;
			type = info.getType();
		}
	    JSONObject json = new JSONObject();
	    putValue(json, "C", state);
	    putValue(json, "T", type);
	    sendResult(json);
	    finish();
	}
	
	public void openUrl() {
		Log.i(TAG, "openUrl");
		
		String url = getParams().getString("U", null);
		Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getActivity().startActivity(resultIntent);
		finish();
	}
	
	public void playSound() {
		Log.i(TAG, "playSound");
		
		String soundName = getParams().getString("S", "").toLowerCase();
		
		Integer soundId = -1;
		if (soundIds.containsKey(soundName)) {
			soundId = soundIds.get(soundName);
		}
		if (soundId != -1) {
			AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	        float volume = (float)mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / mgr.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	        soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
		finish();
	}	
	
	private void copyStreamToFile(final InputStream inputStream, final File file) throws IOException {
        try (inputStream; OutputStream outputStream = new FileOutputStream(file)) {
            StreamUtils.copy(inputStream, outputStream);
        }
    }

	private String getDisplayName(Uri uri) {
		String displayName = "default_name";
		try (Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}
		} catch (Exception exception) {
			Log.e(TAG, "Name file can't be recovered", exception);
		}

		return displayName;
	}

	// Compare persisted uri with the given source
	// Returns null if the uri wasn't persisted
	private Uri findPersistedUri(Uri sourceUri) throws UnsupportedEncodingException {
		for (UriPermission uriPermission : getActivity().getContentResolver().getPersistedUriPermissions()) {
			String decodedUriPermission = URLDecoder.decode(uriPermission.getUri().toString(), StandardCharsets.UTF_8.name());
			if (sourceUri.toString().equals(decodedUriPermission)) {
				return uriPermission.getUri();
			}
		}
		return null;
	}

	public void sendFile() {
		Log.i(TAG, "sendMyFile" );
		String url = getParams().getString("U", null);
		String hash = getParams().getString("N", "test.txt");
		String path = getParams().getString("P", "");
		String label = getParams().getString("L", "");
		String id = getParams().getString("I", "");
		String fidname = getParams().getString("F", "");
		String operation = getParams().getString("O", "W" );

		File temp_file = null;
		Uri uriPersisted = null;
		try {
			Context context = getActivity().getApplicationContext();
			File filesDirectory = context.getExternalFilesDir(null);

			// Search for the persisted uri permission
			uriPersisted = findPersistedUri(Uri.parse(hash));
			if (uriPersisted != null) {
				// Use it only if it has been persisted
				temp_file = new File(filesDirectory, "/" + getDisplayName(uriPersisted));
				if (!temp_file.exists()) temp_file.createNewFile();
				copyStreamToFile(getActivity().getContentResolver().openInputStream(uriPersisted), temp_file);
				getActivity().getContentResolver().releasePersistableUriPermission(uriPersisted, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				Log.w(TAG, "sendFile() : uriPersisted is null");
			}
		} catch (IOException ioException) {
			Log.e(TAG, "sendFile() : Error when the temporary file is created", ioException);
			if (temp_file != null) temp_file.delete();
			if (uriPersisted != null) getActivity().getContentResolver().releasePersistableUriPermission(uriPersisted, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		if (url != null && temp_file != null && temp_file.exists()) {
			FileSender filesender = new FileSender(getActivity(), url, this);
			filesender.setLabel(label);
			filesender.setPath(path);
			filesender.setFile(temp_file);
			filesender.setId(id);
			filesender.setOperation(operation);
			filesender.setFieldName(fidname);
			filesender.send();
		} else {
			sendStatus(-1);
			finish();
		}
	}

	public void sendTextMessage() {
		Log.i(TAG, "sendTextMessage");

		String number = getParams().getString("N", null);
		String msg = getParams().getString("M", "");
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));   
		intent.putExtra("sms_body", msg);
		getActivity().startActivity(intent);
		finish();
	}
}
