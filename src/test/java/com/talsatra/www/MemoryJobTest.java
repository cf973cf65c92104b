package com.talsatra.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AiMemoryBridge;

@RunWith(RobolectricTestRunner.class)
public class MemoryJobTest {
    private static AiMemoryBridge startedBridge() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().memoryBridge;
    }

    @Test
    public void pageSavesLoadsAndClearsEntries() throws Exception {
        AiMemoryBridge memory = startedBridge();
        JSONObject saved = new JSONObject(memory.postMessage("{\"action\":\"save\",\"userId\":\"u1\",\"entries\":["
                + "{\"id\":\"a\",\"title\":\"ab\"},"
                + "{\"id\":\"b\",\"category\":\"x\",\"title\":\"t\",\"detailMd\":\"d\",\"pinned\":true}]}"));
        assertTrue(saved.getBoolean("ok"));

        JSONObject state = new JSONObject(memory.postMessage("{\"action\":\"load\",\"userId\":\"u1\"}"));
        JSONArray entries = state.getJSONArray("entries");
        assertEquals(2, entries.length());
        // pinned first; 偏好\nab\n is 10 bytes, x\nt\nd is 5
        assertEquals("b", entries.getJSONObject(0).getString("id"));
        assertEquals("偏好", entries.getJSONObject(1).getString("category"));
        assertEquals(15, state.getLong("usedBytes"));

        memory.postMessage("{\"action\":\"save\",\"userId\":\"u1\",\"entries\":[]}");
        JSONObject cleared = new JSONObject(memory.load("u1"));
        assertEquals(0, cleared.getJSONArray("entries").length());
        assertEquals(0, cleared.getLong("usedBytes"));
    }

    @Test
    public void saveWithoutUserIdIsRefused() throws Exception {
        JSONObject answer = new JSONObject(startedBridge().save("{\"entries\":[{\"id\":\"a\"}]}"));
        assertFalse(answer.getBoolean("ok"));
        assertEquals("bad_user", answer.getString("code"));
    }

    @Test
    public void laterSaveReplacesStateRowAndEntries() throws Exception {
        AiMemoryBridge memory = startedBridge();
        memory.save("{\"userId\":\"u1\",\"cloudRevision\":1,\"entries\":[{\"id\":\"a\",\"title\":\"old\"}]}");
        JSONObject state = new JSONObject(memory.save("{\"userId\":\"u1\",\"cloudRevision\":2,"
                + "\"entries\":[{\"id\":\"c\",\"title\":\"new\"}]}")).getJSONObject("state");

        assertEquals(2, state.getLong("cloudRevision"));
        assertEquals(1, state.getJSONArray("entries").length());
        assertEquals("new", state.getJSONArray("entries").getJSONObject(0).getString("title"));
        assertEquals(1, DatabaseUtils.queryNumEntries(memory.dbHelper.getReadableDatabase(), "memory_state"));
    }
}
