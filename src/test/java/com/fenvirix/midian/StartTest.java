/*
 * Checks MainActivity's two starts. With no stored uid, it opens LoginActivity and finishes
 * itself. After signIn, it loads the stored home page in its WebView and starts AssistService.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import service.AssistService;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void withoutUidTheLoginScreenOpens() {
        // No signIn is called here, so MainActivity starts without a uid.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInTheBrowserLoadsTheHomePageAndTheSocketLogsIn() {
        Harness.Member me = Harness.signIn();
        // Saved before MainActivity is built, so the WebView loads this URL on its first start.
        App.editor.putString("setting_homepage", "https://web.example/?app=home").commit();
        MainActivity main = Harness.main(me); // waits for the socket's login and the banner to hide
        assertFalse(main.isFinishing());
        assertEquals("https://web.example/?app=home", Shadows.shadowOf(MainActivity.webview).getLastLoadedUrl());
        assertEquals(AssistService.class.getName(), Shadows.shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
