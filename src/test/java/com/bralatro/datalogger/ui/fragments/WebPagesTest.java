package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.NetworkWebView;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkWebView.class})
public class WebPagesTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    /** The page the shown web screen has loaded, once the server has served it. */
    private String loadedPage(Activity activity, String served) throws Exception {
        Phone.until(() -> mServer.get().getPagesServed().stream().anyMatch(page -> page.startsWith(served)), 10_000);
        assertTrue(Phone.shownFragment(activity) instanceof WebViewFragment);
        return shadowOf((WebView) Phone.shownFragment(activity).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void theQuestionnaireFaqAboutAndLiveStatusLoadTheirPages() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // home: Get in touch, the questionnaire (the app's server, its operator 382 and the screen's size)
        Phone.tapListEntry(home, R.id.recyclerViewSections, 1);
        Phone.newGpsFix();
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        String questionnaire = loadedPage(home, "127.0.0.1:18080/mcccollect/questionnaire.ashx");
        assertTrue(questionnaire, questionnaire.startsWith("http://127.0.0.1:18080/mcccollect/questionnaire.ashx?app_platform=android&deviceID="));
        assertTrue(questionnaire, questionnaire.contains("&app_operator=382&"));

        // the operator grid: About's FAQs and About (fixed outside hosts, served here), then the live status
        mServer.get().offerVersion("1.0.0");
        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.tap(grid, R.id.footerButtonRight);
        Phone.tapAdapterText(grid, grid.getString(R.string.icon_faqs));
        assertEquals("https://downloads.example/app/faq", loadedPage(grid, "downloads.example/app/faq"));
        Phone.back(grid);
        Phone.tapAdapterText(grid, String.format(grid.getString(R.string.icon_about), grid.getString(grid.getApplicationInfo().labelRes)));
        assertEquals("http://www.app-help.example/about.html", loadedPage(grid, "www.app-help.example/about.html"));
        Phone.back(grid);
        Phone.back(grid);

        // six minutes on, the last fix is stale: the tile waits for a fix, which comes with the
        // phone on Hampstead Heath, and the page is for that place
        Phone.passTime(6 * 60_000);
        Phone.tap(grid, R.id.section4);
        Phone.tapAdapterText(grid, grid.getString(R.string.icon_live_status_checker));
        Phone.moveTo(51.5608, -0.1632, 10);
        String status = loadedPage(grid, "127.0.0.1:18080/mcccollect/mynetworkstatus.aspx");
        assertTrue(status, status.startsWith("http://127.0.0.1:18080/mcccollect/mynetworkstatus.aspx?operatorid=1&registrationid="
                + mServer.get().getRegistrations().values().iterator().next() + "&"));
        assertTrue(status, status.contains("&lat=51.5608&lon=-0.1632&"));
        // the page is the status of the phone's place: its coverage area (coverage.txt)
        String page = new String(new java.net.URL(status).openStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Hampstead Heath"));
    }
}
