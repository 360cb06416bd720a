/*
 * Reads and writes NFC NDEF data. toNdefMessages casts the parcelables that an intent delivers,
 * getPayloadValue parses the first record of the first message as UTF-8 JSON and returns one entry
 * as text, and writeTag either writes to an NDEF tag or formats a formattable tag with the
 * message. writeTag reports its outcome as an int code.
 */
package app.download;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NdefHelper {

	private static final String TAG = NdefHelper.class.getSimpleName();

	/**
	 * Cast parcelables to NDEF messages
	 */
	public static NdefMessage[] toNdefMessages(Parcelable[] messages) {
		// A null input gives null, not an empty array.
		if (messages != null) {
			NdefMessage[] result = new NdefMessage[messages.length];
			for (int i = 0; i < messages.length; i++) {
				// Any element that is not an NdefMessage raises ClassCastException.
				result[i] = (NdefMessage) messages[i];
			}
			return result;
		}
		return null;
	}
	
	public static String getPayloadValue(NdefMessage[] messages, String entry) {
		if (messages == null || messages.length == 0) {
			return null;
		}
		// Only the first record of the first message is examined.
		NdefRecord record = messages[0].getRecords()[0];
		if (record != null) {
			byte[] payload = record.getPayload();
			String payloadStr;
			try {
				payloadStr = new String(payload, "UTF-8");
				JSONObject json = new JSONObject(payloadStr);
				// A missing entry throws JSONException and yields null. Other values are converted
				// with toString, so {"id":42} with entry "id" gives "42".
				return json.get(entry).toString();
			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Write a message on a NFC tag
	 * 
	 * @param tag Tag to write on
	 * @param message Message to write on tag
	 * @return -1 if the message has been written, -4 if the tag is too small, 0 otherwise
	 */
	public static int writeTag(Tag tag, NdefMessage message) {
		// Get an instance of Ndef for the tag.
		Ndef ndef = Ndef.get(tag);
		// The code starts at -1, the success value, and is replaced only by the size or
		// writability checks.
		int result = -1;
	
		// Enable I/O
		if (ndef != null) {
			try {
				ndef.connect();
				if (ndef.isWritable()) {
					// The comparison is strict, so a message of exactly getMaxSize bytes is
					// rejected with -4.
					if (message.toByteArray().length < ndef.getMaxSize()) {
						ndef.writeNdefMessage(message);
					} else {
						Log.i(TAG, "Tag size is not enough : length = " + message.toByteArray().length + " > tag size =  " + ndef.getMaxSize());
						result = -4;
					}
				} else {
					result = 0;
				}
				ndef.close();
				return result;
			} catch (IOException e) {
				// After any exception, the finally block closes the connection and the method
				// falls through to return 0.
				Log.e(TAG, e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				try {
					if (ndef.isConnected()) {
						ndef.close();
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		} else {
			// A tag without NDEF support but able to be formatted gets the message written while
			// it is formatted, returning -1 on success.
			NdefFormatable format = NdefFormatable.get(tag);
			if (format != null) {
				try {
					format.connect();
					format.format(message);
					format.close();
					return result;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					try {
						if (format.isConnected()) {
							format.close();
						}
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			} else {
				Log.i(TAG, "ndef null");
				return 0;
			}
		}
	
		return 0;
	}

}
