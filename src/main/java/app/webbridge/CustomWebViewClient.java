package app.webbridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensatra.gw.mobile.MainActivity;

public class CustomWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public CustomWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Deeplink 처리
        if (url.startsWith("intent:")) {
            int intentIndex = url.indexOf("#Intent;");
            // An intent: link without a #Intent; fragment is not handled and loads normally.
            if (intentIndex < 0) return false;
            // The fallback name is the text between "intent:" and the fragment, so
            // "intent:pkg.name#Intent;end" gives "pkg.name".
            String packageName = url.substring(7, intentIndex);
            // a standard link (intent://host/path#Intent;scheme=...;package=...;end) names its app in package=
            int packageIndex = url.indexOf(";package=", intentIndex);
            if (packageIndex >= 0) {
                // The name ends at the next ';' or, if there is none, at the end of the URL, so
                // "...;package=pkg.name;end" gives "pkg.name".
                int packageEnd = url.indexOf(';', packageIndex + 1);
                packageName = url.substring(packageIndex + ";package=".length(), packageEnd < 0 ? url.length() : packageEnd);
            }

            try {
                Intent intent;
                intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // With no launch intent the store page opens instead. Without package=, the id
                    // is the fragment text up to ";end;".
                    int endIndex = url.indexOf(";end;");
                    if (endIndex < 0) endIndex = url.length();
                    String marketDetail = packageIndex >= 0 ? packageName : url.substring(intentIndex + "#Intent;".length(), endIndex);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketDetail));
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                // The same store fallback applies when the launch activity cannot be started.
                int endIndex = url.indexOf(";end;");
                if (endIndex < 0) endIndex = url.length();
                String marketDetail = packageIndex >= 0 ? packageName : url.substring(intentIndex + "#Intent;".length(), endIndex);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + marketDetail));
                activity.startActivity(goToMarket);
            }
            // Returning true keeps an intent: URL out of the WebView in every branch.
            return true;
        }

        // when user want to make a call
        else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
        // when user want to send SMS
        else if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
