/*
 * Maps a result-return type id to a Contract that does two things: it checks whether a deep link's
 * declared outputs can be carried, and it pulls the result out of the returned intent. The id is a
 * plain index into CONTRACTS, so the list order fixes it: EXTRAS is 0 and URI_QUERY is 1. Callers
 * check isSupported before calling getContract. Both contracts share one output check and differ
 * only in the type codes they allow.
 */
package intents;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ways an app opened by a deep link can hand its result back, by type id.
 * Type 0: the result is in the extras of the returned intent.
 * Type 1: the result is in the query of the returned URI, so only text outputs ("S") fit.
 */
public final class IntentUtils {

    public interface Contract {
        /** Every output needs a name "N" and a type "T" this contract can carry. */
        boolean acceptsOutputs(JSONArray outputs);

        Bundle readResult(Intent intent);
    }

    private static final Contract EXTRAS = new Contract() {
        private final List<String> types = Arrays.asList("B", "D", "I", "S", "AB", "AD", "AI", "AS");

        @Override
        public boolean acceptsOutputs(final JSONArray outputs) {
            return IntentUtils.acceptsOutputs(outputs, this.types);
        }

        @Override
        public Bundle readResult(final Intent intent) {
            final Bundle extras = intent.getExtras();
            // An intent without extras gives an empty bundle, so callers never receive null.
            return extras != null ? extras : new Bundle();
        }
    };

    private static final Contract URI_QUERY = new Contract() {
        private final List<String> types = Collections.singletonList("S");

        @Override
        public boolean acceptsOutputs(final JSONArray outputs) {
            return IntentUtils.acceptsOutputs(outputs, this.types);
        }

        @Override
        public Bundle readResult(final Intent intent) {
            final Bundle bundle = new Bundle();
            final Uri uri = intent.getData();
            if (uri != null) {
                // Each name is read once with getQueryParameter, which yields the first decoded
                // value, so a repeated name keeps only its first value.
                for (final String name : uri.getQueryParameterNames()) {
                    bundle.putString(name, uri.getQueryParameter(name));
                }
            }
            return bundle;
        }
    };

    private static final List<Contract> CONTRACTS = Arrays.asList(EXTRAS, URI_QUERY);

    private IntentUtils() {
    }

    public static boolean isSupported(final int type) {
        // For example 1 is supported, but 2 and -1 are not; getContract with either of those would
        // throw IndexOutOfBoundsException.
        return type >= 0 && type < CONTRACTS.size();
    }

    public static Contract getContract(final int type) {
        return CONTRACTS.get(type);
    }

    private static boolean acceptsOutputs(final JSONArray outputs, final List<String> types) {
        for (int i = 0; i < outputs.length(); i++) {
            final JSONObject output = outputs.optJSONObject(i);
            // optString returns an empty string for a missing key, so a missing name or type also
            // fails. For example {"N":"x","T":"AI"} passes for type 0 but not for type 1, and an
            // empty array passes for both.
            if (output == null || output.optString("N").isEmpty() || !types.contains(output.optString("T"))) {
                return false;
            }
        }
        return true;
    }
}
