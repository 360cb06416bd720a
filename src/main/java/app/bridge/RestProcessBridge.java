/*
 * Turns a page's /Process call into one JSON fetch over several URLs and answers the page when the
 * fetch task calls back. processRequest reads and checks the page parameters, readFields builds
 * the form fields and puts file data in place of media names, and a JsonFetchTask runs the
 * requests with them. The task's callback goes to reply, which passes every answer through
 * saveImages before the page gets it. Any parse or read failure stops before the task is created,
 * answers -2 and finishes the call.
 */
package app.bridge;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.JsonFetchTask;
import app.download.MediaHelper;
import com.syvotia.mobile.PxoActivity;
import core.ActivityResultListener;
import plugin.ActionPlugin;
import plugin.PageContext;

/**
 * Sends the page's REST requests: "U" the URLs (JSON array), "M" the Volley method (GET by default),
 * "H" the headers and "P" the fields, both as [{"N": name, "V": value}]. A field of type "M" sends
 * the media file named by "V" as a data URI. The answers come back in "R"; every image data URI
 * in them is saved to the media folder and replaced by the saved file name.
 */
public class RestProcessBridge extends ActionPlugin implements ActivityResultListener {
    private static final String TAG = RestProcessBridge.class.getSimpleName();
    /**
     * The field types a page may give in "T"; readFields treats only "M" specially, and any other
     * type sends "V" as it is.
     */
    public static final List<String> ITEM_TYPES = Collections.unmodifiableList(Arrays.asList("S", "M"));

    public RestProcessBridge(final PxoActivity activity) {
        super(activity);
        // Page calls to the /Process path reach processRequest through this action name.
        this.registerAction("/Process", "processRequest");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This bridge starts no activity
    }

    public void processRequest() {
        final PageContext request = this.getParams();
        final String headers = request.getString("H", null);
        final String fields = request.getString("P", null);
        final List<String> urls = new ArrayList<>();
        final Map<String, String> headerMap = new HashMap<>();
        final Map<String, String> params = new HashMap<>();
        try {
            // The field list is checked for its N and V keys before the URLs are parsed, so a
            // malformed list stops the call before any request is built.
            if (!MediaHelper.isValidJsonArray(fields, true, "N", "V")) {
                throw new JSONException("Invalid fields " + fields);
            }
            // A missing "U" parses as an empty array, so the task then gets no URLs at all.
            final JSONArray urlArray = new JSONArray(request.getString("U", "[]"));
            for (int i = 0; i < urlArray.length(); i++) {
                urls.add(urlArray.getString(i));
            }
            // Headers are optional; an absent or empty "H" leaves the map empty rather than
            // failing the call.
            if (headers != null && !headers.isEmpty()) {
                headerMap.putAll(MediaHelper.parseStringMap(headers, "N", "V"));
            }
            // readFields can throw IOException while reading a media file, and that ends in the
            // same -2 answer as a parse error.
            params.putAll(this.readFields(fields));
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.toString());
            // -2 tells the page its request parameters could not be read; finish ends the call
            // here because no task will reply.
            this.sendStatus(-2);
            this.finish();
            return;
        }
        // The method comes from "M" as a Volley Request.Method constant, GET when absent; one task
        // carries the same headers and fields for all the URLs.
        final JsonFetchTask task = new JsonFetchTask(results -> this.reply(request, results), this.getActivity(),
                request.getInt("M", Request.Method.GET), headerMap, params);
        task.addUrls(urls);
        task.execute();
    }

    private Map<String, String> readFields(final String fields) throws JSONException, IOException {
        final Map<String, String> params = new HashMap<>();
        // A null or empty field list yields no fields.
        final JSONArray array = new JSONArray(fields == null || fields.isEmpty() ? "[]" : fields);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject field = array.getJSONObject(i);
            // optString gives "" for a missing V, so a plain field without a value is still sent,
            // as an empty string.
            String value = field.optString("V");
            // Only a media field with a file name is replaced by the file's data; a media field
            // with an empty value keeps that empty value.
            if ("M".equals(field.optString("T")) && !value.isEmpty()) {
                value = MediaHelper.readMediaBase64(field);
            }
            // A null value from readMediaBase64 leaves the field out instead of sending it.
            if (value != null) {
                // A field without N throws JSONException here and fails the whole call; a repeated
                // name keeps the last value.
                params.put(field.getString("N"), value);
            }
        }
        return params;
    }

    private void reply(final PageContext request, final List<JSONObject> results) {
        final JSONArray answers = new JSONArray();
        for (final JSONObject result : results) {
            // Answers keep the order of the results list.
            answers.put(this.saveImages(result));
        }
        final JSONObject json = new JSONObject();
        // C 1 marks a completed call; a call whose parameters could not be read was answered -2
        // earlier instead.
        this.putValue(json, "C", 1);
        this.putValue(json, "R", answers);
        this.replyResult(request, json);
        // Finishing after the reply ends the call, as the error path in processRequest does.
        this.finish();
    }

    /**
     * Saves every image data URI found in the value (at any depth) and puts the saved name in its place.
     */
    private Object saveImages(final Object value) {
        // Objects and arrays are changed in place and returned, so the result object passed in is
        // itself rewritten.
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            for (final Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // Each value is put back in its processed form; for a value that is not an image
                // this is the same object, stored again.
                this.putValue(object, key, this.saveImages(object.opt(key)));
            }
        } else if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                try {
                    // put at an existing index replaces that element; a JSONException is only
                    // logged, so one bad element does not stop the rest.
                    array.put(i, this.saveImages(array.opt(i)));
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        } else if (value instanceof String && MediaHelper.DATA_URI_PATTERN.matcher((String) value).find()) {
            try {
                // A matching value becomes the name saveBase64Image returns; on IOException the
                // error is logged and the return below keeps the original data URI.
                return MediaHelper.saveBase64Image((String) value);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return value;
    }
}
