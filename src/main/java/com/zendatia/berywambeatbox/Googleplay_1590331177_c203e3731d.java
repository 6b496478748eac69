/*
 * Opens a store link read from a string resource in whichever market MarketUtils reports. When no
 * Amazon item id can be extracted, it shows a toast instead.
 */
package com.zendatia.berywambeatbox;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1590331177_c203e3731d {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1590331177_c203e3731d_sublink);
        if (MarketUtils.isAmazonMarket()) {
            String itemId = MarketUtils.extractItemId(link);
            if (itemId.length() > 0) {
                MarketUtils.openUri(context, "amzn://apps/"+itemId, "http://www.amazon.com/gp/mas/dl/"+itemId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            String uri = MarketUtils.getAlternateMarketUri(context, link);
            // A null or empty alternate URI opens nothing and shows no message.
            if (uri != null && !uri.equals("")) MarketUtils.openUri(context, uri, uri);
        } else {
            openGooglePlay(context, link);
        }
    }

    private static void openGooglePlay(Context context, String link) {
        // The web fallback depends on the link's prefix: details? and developer? links go under
        // the store's apps path over http, dev? links under that path over https, and any other
        // link under the store root.
        MarketUtils.openUri(context, "market://"+link, link.startsWith("details?") || link.startsWith("developer?") ? "http://play.google.com/store/apps/" + link : link.startsWith("dev?") ? "https://play.google.com/store/apps/"+link : "http://play.google.com/store/"+link);
    }

}
