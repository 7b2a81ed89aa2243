package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.obrorio.android.Offerwall;
import com.valreVel.androidPlayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offer wall: started from its intent, it loads its header and its offers from the server its extras name. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    private static Intent wallIntent(Application app) {
        return new Intent().setClassName(app, Offerwall.class.getName());
    }

    @Test
    public void wallLoadsHeaderAndOffersFromItsServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = wallIntent(app)
                .putExtra("sid", "s42")
                .putExtra("intentPrefix", "com.valreVel.offers")
                .putExtra("campaignCode", "c7")
                .putExtra("urlPrefix", "http://localhost:8089");
        Offerwall wall = OldStart.<Offerwall>activity(app, intent).get();
        WebView header = wall.findViewById(R.dimen.com_facebook_loginview_padding_top);
        WebView content = wall.findViewById(R.dimen.com_facebook_picker_divider_width);
        assertEquals("http://localhost:8089/mobile/header/?t=ow&vic=c7", shadowOf(header).getLastLoadedUrl());
        String offers = shadowOf(content).getLastLoadedUrl();
        assertTrue(offers, offers.startsWith("http://localhost:8089/dispatch/c7?sid=s42&tp_sdk_version=1.0&android_api_level="));
    }

    @Test
    public void wallWithoutExtrasOrSessionGoesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No extras at all: the wall closes at once.
        Offerwall bare = OldStart.<Offerwall>activity(app, wallIntent(app)).get();
        assertTrue(bare.isFinishing());
        // Extras without a session id: the result code says "sid is missing" (-202).
        Offerwall wall = OldStart.<Offerwall>activity(app, wallIntent(app).putExtra("intentPrefix", "p")).get();
        assertEquals(-202, shadowOf(wall).getResultCode());
    }
}
