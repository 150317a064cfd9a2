package com.fenvafen.biketourplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;

    @Before
    public void start() {
        SupportLibReflectionUtil.REPLIES.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    JSONObject send(String json) throws Exception {
        int before = SupportLibReflectionUtil.REPLIES.size();
        SupportLibReflectionUtil.postMessage(activity.webView, json);
        shadowOf(Looper.getMainLooper()).idle();
        return SupportLibReflectionUtil.REPLIES.size() == before ? null
                : new JSONObject(SupportLibReflectionUtil.REPLIES.get(SupportLibReflectionUtil.REPLIES.size() - 1));
    }

    @Test
    public void statusAnswersWithMapAndVersion() throws Exception {
        assertEquals("https://maps-app.example/app/", activity.webView.getUrl());
        JSONObject reply = send("{\"id\":\"1\",\"action\":\"status\"}");
        assertEquals("2.1.4", reply.getJSONObject("result").getString("version"));
        assertTrue(reply.getJSONObject("result").has("map"));
    }
}
