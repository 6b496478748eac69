/*
 * Checks under Robolectric that Googleplay_1590331177_c203e3731d.runIntent opens a store link for
 * the app's package, or shows a toast when it cannot. Each test first uses opens() to register
 * which VIEW links the fake package manager can resolve. It then calls runIntent on a context and
 * reads the started intent back with opened(). MarketUtils.market is shared static state: tests
 * set it to pick the store scheme, and tearDown restores Google Play so the next test starts from
 * the default.
 */
package com.zendatia.berywambeatbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * The tests expect runIntent to append this package id to every store link prefix.
     */
    private static final String APP = "com.zendatia.berywambeatbox";
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as on a device: a link that nothing opens fails
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @After
    public void tearDown() {
        MarketUtils.market = MarketUtils.GOOGLE_PLAY;
    }

    /**
     * Registers a fake activity in package "store" for exactly this ACTION_VIEW link; with
     * checkActivities on, only links registered this way can be started.
     */
    private void opens(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Open";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    /**
     * Each call consumes one started intent; it returns null when runIntent started nothing.
     */
    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent.getDataString() : null;
    }

    @Test
    public void opensTheStoreLink() {
        opens("market://details?id=" + APP);
        new Googleplay_1590331177_c203e3731d().runIntent(activity);
        assertEquals("market://details?id=" + APP, opened());

        opens("http://play.google.com/store/apps/details?id=" + APP);
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP)), "store");
        new Googleplay_1590331177_c203e3731d().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + APP, opened());

        // Started from the application instead of an activity, the intent must carry
        // FLAG_ACTIVITY_NEW_TASK; masking the flags isolates that bit so other flags cannot break
        // the check.
        new Googleplay_1590331177_c203e3731d().runIntent(activity.getApplication());
        Intent fromApplication = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, fromApplication.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void opensTheAmazonAndAlternateStoreLinks() {
        MarketUtils.market = MarketUtils.AMAZON;
        opens("amzn://apps/android?p=" + APP);
        new Googleplay_1590331177_c203e3731d().runIntent(activity);
        assertEquals("amzn://apps/android?p=" + APP, opened());

        // A custom prefix also works: the expected link is this prefix followed by APP.
        MarketUtils.market = "appstore://details?id=";
        opens("appstore://details?id=" + APP);
        new Googleplay_1590331177_c203e3731d().runIntent(activity);
        assertEquals("appstore://details?id=" + APP, opened());
    }

    @Test
    public void showsAToastWhenNoAppIsNamedOrNothingOpensTheLink() {
        MarketUtils.market = MarketUtils.AMAZON;
        // getString returns the same fixed string for every id, and these Resources are reached
        // only through the wrapper's getApplicationContext; with them, runIntent is expected to
        // start nothing and show the unable_to_open_market_link toast.
        final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return "dev?id=1234";
            }
        };
        new Googleplay_1590331177_c203e3731d().runIntent(new ContextWrapper(activity) {
            @Override
            public ContextWrapper getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        });
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Clears the first toast so the next assertion cannot pass on its text.
        ShadowToast.reset();
        // The Amazon link was never registered with opens(), so with checkActivities on nothing
        // can open it and the same toast is expected.
        new Googleplay_1590331177_c203e3731d().runIntent(activity);
        assertNull(opened());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
