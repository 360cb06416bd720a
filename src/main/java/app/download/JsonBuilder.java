package app.download;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {

	private final JSONObject json = new JSONObject();

	/**
	 * Add a field to the json
	 *
	 * @param <T>   Generic type
	 * @param key   Key of the field
	 * @param value Value
	 * @return Self
	 */
	public <T> JsonBuilder put(String key, T value) {
		// A rejected value, such as a null key, is only logged, and the builder still returns
		// itself so chained calls continue.
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Return the built json
	 *
	 * @return Json object
	 */
	public JSONObject getJson() {
		// This is the live object, so later put calls still change it.
		return json;
	}

}
