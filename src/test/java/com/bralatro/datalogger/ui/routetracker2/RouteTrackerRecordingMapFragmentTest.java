package com.bralatro.datalogger.ui.routetracker2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.google.android.gms.maps.GoogleMap;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class RouteTrackerRecordingMapFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aWalkIsRecordedFixByFixStoredAndReceivedByTheServer() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        Phone.tapText(home, home.getString(R.string.icon_network_tests));
        Phone.tapText(home, home.getString(R.string.icon_route_tracker));
        Phone.until(() -> shown(home) instanceof RouteTrackerFragment, 10_000);
        Phone.tap(home, R.id.newRouteButton);
        Phone.tap(home, R.id.route_tracker_walk_button);
        Phone.tap(home, R.id.startRouteButton);
        Phone.until(() -> shown(home) instanceof RouteTrackerRecordingMapFragment, 10_000);

        // the user walks north along Whitehall; the phone gets a fix every ten seconds
        for (int i = 1; i <= 5; i++) {
            Phone.moveTo(51.5007 + i * 0.0004, -0.1262, 8);
            Phone.passTime(10_000);
        }
        GoogleMap map = Phone.map(home);
        assertTrue("markers " + map.getMarkers().size(), map.getMarkers().size() >= 5);

        Phone.tap(home, R.id.footerButtonStop);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> mServer.get().getUploads("drivetestcollectionhandler.ashx").size() > 0, 30_000);

        StandInServer.Upload upload = mServer.get().getUploads("drivetestcollectionhandler.ashx").get(0);
        Element drivetests = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(upload.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element drivetest = (Element) drivetests.getElementsByTagName("drivetest").item(0);
        assertEquals("route_walk", drivetest.getAttribute("type"));
        NodeList lats = drivetest.getElementsByTagName("lat");
        assertTrue("points " + lats.getLength(), lats.getLength() >= 5);
        double last = Double.parseDouble(lats.item(lats.getLength() - 1).getTextContent());
        assertEquals(51.5027, last, 0.0005);
    }
}
