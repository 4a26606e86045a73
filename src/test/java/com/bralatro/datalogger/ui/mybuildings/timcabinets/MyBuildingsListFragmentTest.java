package com.bralatro.datalogger.ui.mybuildings.timcabinets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MyBuildingsListFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aCabinetIsChosenNearThePhoneSurveyedAndReceivedByTheServer() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // the cabinet-survey build's grid, as a notification opens it
        RuntimeEnvironment.getApplication().getApplicationInfo().theme = R.style.TimCabinetSurveyTheme;
        RuntimeEnvironment.getApplication().setTheme(R.style.TimCabinetSurveyTheme);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        Phone.tapText(grid, "Cabinet Survey");
        Phone.until(() -> Phone.shownFragment(grid) instanceof MyBuildingsListFragment, 10_000);

        // New Survey: the phone finds its place, a few metres from the second cabinet on the list
        Phone.tap(grid, R.id.newBuildingButton);
        Phone.moveTo(MyBuildingsCabinetListFragment.CABINET_LATLON[2] + 0.0001, MyBuildingsCabinetListFragment.CABINET_LATLON[3], 10);
        String id = MyBuildingsCabinetListFragment.CABINET_IDS[1];
        String name = MyBuildingsCabinetListFragment.CABINET_NAMES[1];
        Phone.until(() -> dialogMessage().contains("nearest cabinet"), 40_000);
        String message = dialogMessage();
        assertTrue(message, message.contains("ID: " + id) && message.contains("Distance: 11 m"));

        // the user picks it from the list instead
        Phone.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Phone.until(() -> Phone.shownFragment(grid) instanceof MyBuildingsCabinetListFragment, 10_000);
        Phone.tapText(grid, name + " (" + id + ")");
        Phone.until(() -> Phone.shownFragment(grid) instanceof MyBuildingsFloorListFragment, 10_000);

        // its one floor: start, a tag whose colon the survey turns into a dash, record, finish the floor
        Phone.tapText(grid, String.format(grid.getString(R.string.building_route_tracker_floor), 0));
        Phone.tapInDialog(R.id.building_route_tracker_popup_Yes);
        Phone.until(() -> Phone.shownFragment(grid) instanceof MyBuildingsSurveyFragment, 10_000);
        Phone.passTime(10_000);
        Phone.tap(grid, R.id.newTagButton);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).setText("door:left");
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.passTime(10_000);
        Phone.tap(grid, R.id.stopSurveyButton);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Phone.until(() -> Phone.shownFragment(grid) instanceof MyBuildingsFloorListFragment, 10_000);

        // finish: submitted
        Phone.tap(grid, R.id.finishRecordingButton);
        Phone.tapInDialog(R.id.building_route_tracker_popup_Yes);
        Phone.until(() -> mServer.get().getUploads("drivetestcollectionhandler.ashx").size() > 0, 30_000);

        StandInServer.Upload upload = mServer.get().getUploads("drivetestcollectionhandler.ashx").get(0);
        Element drivetest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(upload.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement()
                .getElementsByTagName("drivetest").item(0);
        assertEquals("building_cabinet", drivetest.getAttribute("type"));
        assertEquals(id + ": " + name, drivetest.getAttribute("name"));
        NodeList points = drivetest.getElementsByTagName("point");
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < points.getLength(); i++) {
            tags.add(((Element) points.item(i)).getAttribute("tag"));
        }
        assertTrue(tags.toString(), tags.contains("Floor 0") && tags.contains("Floor 0:door-left"));
    }

    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText().toString() : "";
    }
}
