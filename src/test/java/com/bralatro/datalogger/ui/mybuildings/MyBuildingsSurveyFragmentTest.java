package com.bralatro.datalogger.ui.mybuildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MyBuildingsSurveyFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aHomeIsSurveyedFloorByFloorSavedAndReceivedByTheServer() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        com.bralatro.mcc.api.MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());

        // the operator grid, as a notification opens it: Network tests, My buildings, a new home
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        Phone.tapText(grid, grid.getString(R.string.icon_network_tests));
        Phone.tapText(grid, grid.getString(R.string.icon_my_buildings));
        Phone.until(() -> shown(grid) instanceof MyBuildingsListFragment, 10_000);
        Phone.tap(grid, R.id.newBuildingButton);
        Phone.tap(grid, R.id.typeHomeButton);
        ((EditText) grid.findViewById(R.id.building_name_text)).setText("Flat 4");
        Phone.tap(grid, R.id.continueToFloorsSelectorButton);
        Phone.until(() -> shown(grid) instanceof MyBuildingsFloorListFragment, 10_000);

        // two floors: each is chosen in the list, recorded for a while, then finished
        for (String floor : new String[] {grid.getString(R.string.building_route_tracker_ground_floor),
                String.format(grid.getString(R.string.building_route_tracker_floor), 1)}) {
            Phone.tapText(grid, floor);
            Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            Phone.until(() -> shown(grid) instanceof MyBuildingsSurveyFragment, 10_000);
            Phone.passTime(20_000);
            if (floor.equals(grid.getString(R.string.building_route_tracker_ground_floor))) {
                // the survey's speed test, against the server that Speedtest/Servers names
                Phone.tap(grid, R.id.performSpeedTestButton);
                TextView performed = grid.findViewById(R.id.speedTestsPerformedLabel);
                Phone.until(() -> "1".contentEquals(performed.getText()), 90_000);

                // a second one: the route's end pauses the survey, and the user leaves the app while
                // the test runs; back on the screen after it ended, the button is free again
                Phone.tap(grid, R.id.performSpeedTestButton);
                service.getRouteTrackerManager().pauseRecording(true);
                android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
                instrumentation.callActivityOnPause(grid);
                instrumentation.callActivityOnStop(grid);
                Phone.until(() -> !service.getRouteTrackerManager().getSpeedTestManager().isSpeedTestRunning(), 90_000);
                instrumentation.callActivityOnRestart(grid);
                instrumentation.callActivityOnStart(grid);
                instrumentation.callActivityOnResume(grid);
                assertTrue(grid.findViewById(R.id.performSpeedTestButton).isEnabled());
            }
            Phone.tap(grid, R.id.stopSurveyButton);
            Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
            Phone.until(() -> shown(grid) instanceof MyBuildingsFloorListFragment, 10_000);
        }

        // finished: saved and sent
        Phone.tap(grid, R.id.finishRecordingButton);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> mServer.get().getUploads("drivetestcollectionhandler.ashx").size() > 0, 30_000);

        StandInServer.Upload upload = mServer.get().getUploads("drivetestcollectionhandler.ashx").get(0);
        Element drivetest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(upload.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
                .getElementsByTagName("drivetest").item(0);
        assertEquals("building_home", drivetest.getAttribute("type"));
        assertEquals("Flat 4", drivetest.getAttribute("name"));
        NodeList points = drivetest.getElementsByTagName("point");
        boolean ground = false;
        boolean first = false;
        for (int i = 0; i < points.getLength(); i++) {
            String tag = ((Element) points.item(i)).getAttribute("tag");
            ground |= tag.equals(grid.getString(R.string.building_route_tracker_ground_floor));
            first |= tag.equals(String.format(grid.getString(R.string.building_route_tracker_floor), 1));
        }
        assertTrue("points " + points.getLength(), ground && first);

        // the speed test's point: download and upload measured, the ping in milliseconds
        Element speedtest = (Element) drivetest.getElementsByTagName("speedtest").item(0);
        assertTrue(number(speedtest, "download", "avg_speed") > 0 && number(speedtest, "upload", "avg_speed") > 0);
        assertTrue(number(speedtest, "download", "size") > 0 && number(speedtest, "upload", "size") > 0);
        long ping = number(speedtest, "ping", "speed");
        assertTrue("ping " + ping, ping >= 0 && ping < 10_000);
        assertTrue(mServer.get().getSpeedTestBytesOut() > 0 && mServer.get().getSpeedTestPings() > 1);
    }

    private static long number(Element speedtest, String stage, String name) {
        Element part = (Element) speedtest.getElementsByTagName(stage).item(0);
        return Long.parseLong(part.getElementsByTagName(name).item(0).getTextContent().trim());
    }
}
