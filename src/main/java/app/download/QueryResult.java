package app.download;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a query on the database
 */
public class QueryResult {

    /**
     * Shared instance backed by an immutable empty list.
     */
    public static final QueryResult EMPTY = new QueryResult(0, 0, Collections.emptyList());

    // id of inserted row
    public final long insertId;
    // number of impacted rows
    public final int affectedRows;
    // Rows returned
    public final List<Map<String, Object>> rows;

    public QueryResult(long insertId, int affectedRows, List<Map<String, Object>> rows) {
        this.insertId = insertId;
        this.affectedRows = affectedRows;
        this.rows = rows;
    }

    /**
     * Serialize to JSON
     *
     * @return JSONObject object
     */
    public JSONObject toJson() {
        // Rows are converted before any field is added. A failing row therefore leaves the result
        // empty, {}.
        JSONObject result = new JSONObject();
        try {
            JSONArray rs = new JSONArray();
            for (Map<String, Object> row : rows) {
                JSONObject obj = new JSONObject(row);
                rs.put(obj);
            }
            result.put("insertId", insertId);
            result.put("affectedRows", affectedRows);
            result.put("rows", rs);
        } catch (Exception e) {
            // Ignored, the object built so far is returned
        }
        return result;
    }

}
