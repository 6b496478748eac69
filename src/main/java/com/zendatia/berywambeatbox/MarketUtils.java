/*
 * Builds and opens app store links for whichever store market names. A link of the form
 * details?id=package is cut down to the package, which is then placed after the Amazon prefix or
 * appended to market. openUri tries a link and then its fallback with ACTION_VIEW, and shows a
 * toast when no activity can open either.
 */
package com.zendatia.berywambeatbox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the links of the store that this build is for.
 */
final class MarketUtils {

    static final String GOOGLE_PLAY = "market://";
    static final String AMAZON = "amzn://apps/";
    private static final String APP_LINK = "details?id=";

    /**
     * The store that this build is for: GOOGLE_PLAY, AMAZON, or the start of another store's
     * links to an app, which the app's package ends.
     */
    static String market = GOOGLE_PLAY;

    private MarketUtils() {
    }

    static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    static boolean isAlternateMarket() {
        // True for any value of market other than the two constants.
        return !GOOGLE_PLAY.equals(market) && !isAmazonMarket();
    }

    /**
     * The package of the app that a details?id= link names; empty when it names none.
     */
    private static String extractPackage(String link) {
        if (link == null || !link.startsWith(APP_LINK)) {
            return "";
        }
        String pkg = link.substring(APP_LINK.length());
        // Example: details?id=com.example.app&hl=en gives com.example.app; a link that starts any
        // other way, such as one with a scheme in front, gives an empty string.
        int end = pkg.indexOf('&');
        return end >= 0 ? pkg.substring(0, end) : pkg;
    }

    /**
     * What follows amzn://apps/ in the Amazon store's link to the app that the link names; empty
     * when it names none.
     */
    static String extractItemId(String link) {
        String pkg = extractPackage(link);
        return pkg.length() > 0 ? "android?p=" + pkg : "";
    }

    /**
     * The other store's link to the app that the link names; null when it names none.
     */
    static String getAlternateMarketUri(Context context, String link) {
        String pkg = extractPackage(link);
        // The package is appended to market as it stands, so market must end where the package
        // belongs.
        return pkg.length() > 0 ? market + pkg : null;
    }

    /**
     * Views uri, else fallbackUri, else shows that no store link could be opened.
     */
    static void openUri(Context context, String uri, String fallbackUri) {
        // The fallback is tried only when the first link finds no activity.
        if (!view(context, uri) && !view(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a Context that isn't an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
