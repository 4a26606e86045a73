package host;

import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a phone's WebView does with loadUrl: it loads the page over HTTP (the phone's network), then
 * the page's relative src/href assets, and tells the app's WebViewClient on the main looper: page
 * started before the page's bytes arrive, page finished when the assets are in; for a page that cannot
 * be had, page started, the error (host lookup, timeout, connect) and page finished. A later
 * loadUrl or stopLoading drops what an earlier load has not yet reported.
 */
@Implements(WebView.class)
public class NetworkWebView extends ShadowWebView {

    private static final Pattern ASSET = Pattern.compile("(?:src|href)=\"([^\"#][^\"]*)\"", Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView mView;
    private volatile int mLoad;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        final int load = ++mLoad;
        final Handler main = new Handler(Looper.getMainLooper());
        Thread loader = new Thread(() -> {
            try {
                java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
                main.post(() -> {
                    if (load == mLoad) {
                        client().onPageStarted(mView, url, null);
                    }
                    started.countDown();
                });
                started.await();
                byte[] page = fetch(url);
                for (String asset : assets(new String(page, StandardCharsets.UTF_8))) {
                    try {
                        fetch(new URL(new URL(url), asset).toString());
                    } catch (IOException e) {
                        // a missing asset does not fail the page
                    }
                }
                main.post(() -> {
                    if (load == mLoad) {
                        client().onPageFinished(mView, url);
                    }
                });
            } catch (IOException | InterruptedException | RuntimeException e) {
                System.out.println("[phone] the WebView cannot load " + url + ": " + e);
                int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                        : e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_CONNECT;
                main.post(() -> {
                    if (load == mLoad) {
                        WebViewClient client = client();
                        client.onReceivedError(mView, mainFrameRequest(url), error(code, e.toString()));
                        client.onPageFinished(mView, url);
                    }
                });
            }
        }, "WebViewLoader");
        loader.setDaemon(true);
        loader.start();
    }

    @Implementation
    protected void stopLoading() {
        mLoad++;
    }

    /** The main-frame GET that the WebView reports an error for (WebViewClient hands it on to the old form). */
    private static WebResourceRequest mainFrameRequest(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        return client != null ? client : new WebViewClient();
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            connection.getResponseCode();
            InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
            try (InputStream body = in) {
                return body.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<String> assets(String html) {
        List<String> assets = new ArrayList<>();
        Matcher matcher = ASSET.matcher(html);
        while (matcher.find()) {
            String asset = matcher.group(1);
            if (!asset.startsWith("http") && !asset.startsWith("//") && !asset.startsWith("javascript:")) {
                assets.add(asset);
            }
        }
        return assets;
    }
}
