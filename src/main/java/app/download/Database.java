package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sqlite database service
 */
public class Database {

    private final SQLiteDatabase writableDb;
    private final SQLiteDatabase readableDb;
    /**
     * Set by beginTransaction and cleared by endTransaction; execute may only run between the two.
     */
    private SQLiteDatabase current;

    public Database(Context context) {
        // Copying runs before the helper opens the file, so the bundled database is in place
        // first.
        new DatabaseCopier(context, "database.db").copyDatabase();
        SQLiteOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
        writableDb = dbOpenHelper.getWritableDatabase();
        // Write-ahead logging lets reads proceed while a write transaction is open.
        writableDb.enableWriteAheadLogging();
        readableDb = dbOpenHelper.getReadableDatabase();
        readableDb.enableWriteAheadLogging();
    }

    /**
     * Create a SQLiteStatement and bind params
     *
     * @param query  Statement to compile
     * @param params Statement parameters
     * @return The SQL statement ready to execute
     */
    private SQLiteStatement bindStatement(String query, List<Object> params) {
        // Indexes are 1-based. Any type other than Long, Integer, Double or String, such as
        // Boolean or Float, is bound as NULL.
        SQLiteStatement statement = current.compileStatement(query);
        // Bind params on statement
        for (int i = 1; i <= params.size(); i++) {
            Object param = params.get(i - 1);
            Class<?> clazz = param.getClass();
            if (clazz == Long.class) {
                statement.bindLong(i, (Long) param);
            } else if (clazz == Integer.class) {
                statement.bindLong(i, (Integer) param);
            } else if (clazz == Double.class) {
                statement.bindDouble(i, (Double) param);
            } else if (clazz == String.class) {
                statement.bindString(i, (String) param);
            } else {
                statement.bindNull(i);
            }
        }
        return statement;
    }

    /**
     * Perform a query on the database
     *
     * @param query  SQL Query
     * @param params Parameters to use in query
     * @return The result of the query
     */
    private QueryResult query(String query, List<Object> params) {
        // Only strings stay as bound arguments. Nulls become NULL and other values are written
        // into the SQL text. For example, "a=? AND b=?" with [5, "x"] becomes "a=5 AND b=?" with
        // args ["x"].
        List<String> in = new ArrayList<>();
        if (!params.isEmpty()) {
            // Pre split query on ? to know where to insert values
            String[] pieces = query.split("\\?");
            StringBuilder inlinedQuery = new StringBuilder();
            inlinedQuery.append(pieces[0]);
            int i = 1;
            for (Object param : params) {
                if (param == null) {
                    // Escape null values
                    inlinedQuery.append("NULL");
                } else if (param instanceof String) {
                    // Escape strings
                    inlinedQuery.append('?');
                    in.add((String) param);
                } else {
                    inlinedQuery.append(param);
                }
                if (i < pieces.length) {
                    // Access next part of query
                    inlinedQuery.append(pieces[i]);
                    i++;
                }
            }
            if (i < pieces.length) {
                // Add last part of query
                inlinedQuery.append(pieces[i]);
            }
            // Build final query
            query = inlinedQuery.toString();
        }
        // Perform query
        try (Cursor cursor = current
                .rawQuery(query, in
                        .toArray(new String[in.size()]))) {
            List<Map<String, Object>> rs = new ArrayList<>();
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                // Build a row as a map with value of the curren result set row
                Map<String, Object> row = new HashMap<>();
                // Extract values for the row
                for (int i = 0; i < columns.length; i++) {
                    // Blobs and unknown types fall through to null.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            // Blobs are not supported
                        case Cursor.FIELD_TYPE_NULL:
                        default:
                            // Null values
                            row.put(columns[i], null);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            // Floating numbers
                            row.put(columns[i], cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            // Integral values
                            row.put(columns[i], cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            // Strings
                            row.put(columns[i], cursor.getString(i));
                    }
                }
                rs.add(row);
            }
            // For a select, affectedRows holds the number of returned rows and insertId is 0.
            return new QueryResult(0, rs.size(), rs);
        }
    }

    /**
     * Start a database transaction
     */
    public void beginTransaction(boolean writable) {
        if (writable) {
            this.current = writableDb;
        } else {
            this.current = readableDb;
        }
        // A second call before endTransaction replaces current, so it is not nested with the
        // first.
        this.current.beginTransaction();
    }

    /**
     * End the current database transaction
     */
    public void endTransaction(boolean success) {
        if (success) {
            this.current.setTransactionSuccessful();
        }
        this.current.endTransaction();
        // Cleared so that no statement can run outside a transaction.
        this.current = null;
    }

    /**
     * Execute a SQL statement
     *
     * @param query  SQL Statement
     * @param params Parameters for statement
     * @return Result of execution
     */
    public QueryResult execute(String query, List<Object> params) {
        // Get operation
        String op = query.trim().substring(0, 3).toUpperCase(Locale.ROOT);
        // The operation is taken from the first three letters after trimming, case-insensitively.
        // A query shorter than three characters throws. A query starting with WITH is sent to
        // execute and returns no rows.
        if (op.equals("SEL")) {
            return query(query, params);
        }
        // Init statement
        SQLiteStatement statement = bindStatement(query, params);
        try {
            if (op.equals("INS")) {
                // Insert query
                long id = statement.executeInsert();
                // executeInsert returns -1 when no row was inserted.
                return new QueryResult(id, 0, new ArrayList<>());
            } else if (op.equals("UPD")
                    || op.equals("DEL")) {
                // Update or delete query
                int count = statement.executeUpdateDelete();
                return new QueryResult(0, count, new ArrayList<>());
            } else {
                // Other query
                statement.execute();
                return new QueryResult(0, 0, new ArrayList<>());
            }
        } finally {
            statement.close();
        }
    }

}
