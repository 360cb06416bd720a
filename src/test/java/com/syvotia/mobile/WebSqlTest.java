/*
 * Drives the DatabaseModule bridge's WebSQL transactions step by step. The test calls transaction
 * and executeSql as the page would. nextScript waits for each script the bridge evaluates, and
 * answer returns that script's value, which the bridge needs before it moves on. Three
 * transactions in turn create and fill a table, fail and roll back, then read the table to prove
 * the rollback.
 */
package com.syvotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.WebSqlBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Job 4: the page's WebSQL runs on the app database; the test plays the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class WebSqlTest {
    private ShadowWebView web;
    /**
     * The last script already returned by nextScript; a script counts as new only if it differs
     * from this one.
     */
    private String seen;

    /** Runs the UI thread one task at a time until the bridge evaluates a script in the page. */
    private String nextScript() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Work arrives from other threads, so an idle looper is waited on in 10 ms sleeps for up
        // to 10 seconds; null means nothing new was evaluated in that time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            // Compares references, not text, so a repeat of the same script text still counts as
            // new if it is a different String object.
            if (web.getLastEvaluatedJavascript() != seen) {
                seen = web.getLastEvaluatedJavascript();
                return seen;
            }
        }
        return null;
    }

    /** The script just evaluated returns value to the bridge. */
    private void answer(String value) {
        // Completes the pending evaluateJavascript callback; until this runs, the bridge does not
        // evaluate the next script.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private static String tx(String name) {
        return "{\"callback\":\"" + name + "\",\"successCallback\":\"ok\",\"errorCallback\":\"ko\",\"isReadWrite\":true}";
    }

    private static String sql(String statement, String args, String callback, String errorCallback) {
        // Statement text is pasted in without escaping, so it must contain no double quotes;
        // "null" as a callback name means no script is expected for that statement.
        return "{\"statement\":\"" + statement + "\",\"arguments\":" + args
            + ",\"callback\":\"" + callback + "\",\"errorCallback\":\"" + errorCallback + "\"}";
    }

    @Test
    public void statementsRunInTransactionsAndAFailureRollsBack() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        web = shadowOf(BridgeTestSupport.webView(a));
        WebSqlBridge db = (WebSqlBridge) web.getJavascriptInterface("DatabaseModule");
        assertNotNull(db);

        db.transaction(tx("t1"));
        assertEquals("javascript:t1();", nextScript());
        // The CREATE has no callback, so the next script comes from the INSERT.
        db.executeSql(sql("CREATE TABLE item (id INTEGER PRIMARY KEY, name TEXT)", "[]", "null", "null"));
        db.executeSql(sql("INSERT INTO item (name) VALUES (?)", "[\"ann\"]", "c1", "null"));
        answer("null");
        // The insert reports insertId 1 for the first row and affectedRows 0 as the bridge fills
        // it.
        assertEquals("javascript:c1({\"insertId\":1,\"affectedRows\":0,\"rows\":[]});", nextScript());
        answer("null");
        assertEquals("javascript:ok();", nextScript());
        answer("null");

        // a failing statement whose error callback returns true rolls the whole transaction back
        db.transaction(tx("t2"));
        assertEquals("javascript:t2();", nextScript());
        db.executeSql(sql("INSERT INTO item (name) VALUES (?)", "[\"bob\"]", "null", "null"));
        db.executeSql(sql("INSERT INTO nothing VALUES (1)", "[]", "c2", "e2"));
        answer("null");
        // The insert into a missing table calls its error callback e2, not c2.
        assertEquals("javascript:e2();", nextScript());
        // Returning "true" from the error callback makes the bridge roll back and call the
        // transaction's error callback ko.
        answer("true");
        assertEquals("javascript:ko();", nextScript());
        answer("null");

        db.transaction(tx("t3"));
        assertEquals("javascript:t3();", nextScript());
        db.executeSql(sql("SELECT name FROM item", "[]", "c3", "null"));
        answer("null");
        // Only ann is listed, so bob's insert from the failed transaction was undone.
        assertEquals("javascript:c3({\"insertId\":0,\"affectedRows\":1,\"rows\":[{\"name\":\"ann\"}]});", nextScript());
        answer("null");
        assertEquals("javascript:ok();", nextScript());
        answer("null");
    }
}
