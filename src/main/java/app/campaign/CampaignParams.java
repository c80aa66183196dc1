package app.campaign;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The campaign values of the install referrer (utm_*), stored when the install broadcast arrives
 * and sent with the sign-up. A value that was never received reads as null.
 */
public class CampaignParams {
    private static final String[] KEYS = {"utm_source", "utm_medium", "utm_campaign", "utm_content", "utm_term"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("campaignParams", Context.MODE_PRIVATE);
    }

    /**
     * The broadcast's "referrer" extra is a query string, e.g. "utm_source=a&utm_medium=b".
     */
    public static void storeReferrer(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        Uri query = Uri.parse("?" + referrer);
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : KEYS) {
            String value = query.getQueryParameter(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        editor.apply();
    }

    public static String getUtmSource(Context context) {
        return prefs(context).getString("utm_source", null);
    }

    public static String getUtmMedium(Context context) {
        return prefs(context).getString("utm_medium", null);
    }

    public static String getUtmCampaign(Context context) {
        return prefs(context).getString("utm_campaign", null);
    }

    public static String getUtmContent(Context context) {
        return prefs(context).getString("utm_content", null);
    }

    public static String getUtmTerm(Context context) {
        return prefs(context).getString("utm_term", null);
    }

    /**
     * Appends the stored values to the url as query parameters.
     */
    public static String appendToUrl(Context context, String url) {
        StringBuilder builder = new StringBuilder(url);
        for (String key : KEYS) {
            String value = prefs(context).getString(key, null);
            if (value != null) {
                builder.append(builder.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(Uri.encode(value));
            }
        }
        return builder.toString();
    }
}
