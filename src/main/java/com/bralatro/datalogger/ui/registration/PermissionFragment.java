/*
 * Gates entry to the main app on the runtime permissions this app declares in its manifest. The
 * requested list is read from the package info and trimmed for debug mode and Android version.
 * That list is checked on view creation and on each Continue tap, and when everything is granted
 * startMainActivity opens ActivityMain and finishes the host. Otherwise the whole trimmed list is
 * requested, and any denial opens a dialog that exits, asks again, or sends the user to the system
 * app settings, whose return re-runs the check. The back key is left to the host's default
 * handling.
 */
package com.bralatro.datalogger.ui.registration;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.ActivityMain;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class PermissionFragment extends Fragment implements FragmentBackKeyHandler {

    /**
     * Permissions reported as not granted by the latest permission result; cleared and refilled on
     * each non-empty result and read only for its size.
     */
    private ArrayList<String> mDeniedPermissions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every view creation, so a recreated view starts with no remembered denials.
        mDeniedPermissions = new ArrayList<>();
        // When nothing is missing the main activity is launched at once; the layout below is still
        // inflated and returned after that call.
        if (allPermissionsGranted()) {
            startMainActivity();
        }
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_permission_request, container, false);

        CommonResources.applyCustomTypeface(layout);

        TextView title = (TextView) layout.findViewById(R.id.permission_title);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        TextView textView = (TextView) layout.findViewById(R.id.permission_textview);
        TextView textViewText = (TextView) layout.findViewById(R.id.permission_text);

        TextView privacyPolicyUrl = (TextView) layout.findViewById(R.id.privacy_policy_url);
        privacyPolicyUrl.setMovementMethod(LinkMovementMethod.getInstance());

        Button continueButton = (Button) layout.findViewById(R.id.continueButton);

        continueButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        // Continue re-checks before asking, so a user who granted everything in the meantime goes
        // straight on.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission();
            }
        });
        continueButton.setText(R.string.command_continue);

        return layout;
    }

    private LinkedList<String> getPermissionsList() {
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            // Copied into a LinkedList because Arrays.asList is fixed-size and the removals below
            // need a mutable list; remove(Object) drops the first match and does nothing when the
            // permission is absent.
            LinkedList<String> requestedPermissions = new LinkedList<String>(Arrays.asList(packageInfo.requestedPermissions));

            /**
             * Remove debug mode permissions
             */
            if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
                requestedPermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestedPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            /**
             * Remove background location and FOREGROUND_SERVICE on older devices
             */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Below API 28 both background location and FOREGROUND_SERVICE are dropped; on API
                // 28 exactly the branch below drops only background location; from API 29 on both
                // stay in the request.
                requestedPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                requestedPermissions.remove(Manifest.permission.FOREGROUND_SERVICE);
            }

            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                requestedPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }


            return requestedPermissions;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when no permission in the trimmed list reports PERMISSION_DENIED, which includes an
     * empty list; the first denied entry ends the scan.
     */
    private boolean allPermissionsGranted() {
        LinkedList<String> requestedPermissions = getPermissionsList();
        for (String p : requestedPermissions) {
            if (ActivityCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void requestPermission() {

        if (allPermissionsGranted()) {
            startMainActivity();
            return;
        }

        // The full list is requested, including permissions already granted; request code 1 is not
        // consulted when the result arrives.
        LinkedList<String> requestedPermissions = getPermissionsList();

        // Ask for all permissions the app requests
        requestPermissions(requestedPermissions.toArray(new String[requestedPermissions.size()]),
                1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults array means the request ended without answers, such as when the
        // system dialog was interrupted; then nothing changes and only a log line is written.
        if (grantResults.length != 0) {

            mDeniedPermissions.clear();

            // grantResults and permissions are parallel arrays, so index i pairs each result with
            // its name; results {GRANTED, DENIED} for {CAMERA, LOCATION} leave only LOCATION in
            // the list.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    mDeniedPermissions.add(permissions[i]);
                }
            }

            // A single denial is enough to show the settings dialog instead of continuing.
            if (mDeniedPermissions.size() == 0) {
                // Permission granted, jump to main activity
                startMainActivity();
            }
            else {
                // Permission denied
                sendToSettings();
            }
        }
        else {
            BralatroTools.log(getClass().getName(), "Grant results is 0");
        }
    }

    /**
     * Shows a three-way alert: exit the app, ask again, or open this app's system settings page.
     */
    private void sendToSettings() {

        AlertDialog.Builder builder = UITools.buildStandardAlert(getContext(),
                R.drawable.dialog_alert_icon,
                R.string.error_no_core_permission_title,
                R.string.error_no_core_app_permission_text);

        builder.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity.
                getActivity().finishAffinity();
            }
        }).setPositiveButton(R.string.grant_permissions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Re-entering requestPermission goes through the all-granted check again before
                // asking.
                requestPermission();
            }})
                .setNegativeButton(R.string.permissions_setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The package URI opens the details page for this app, and request code 2
                        // ties its return to onActivityResult.
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getContext().getPackageName(), null));
                        startActivityForResult(intent, 2);
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not consulted; the permissions are read again instead, and a still-missing
        // one shows the dialog again, so the user loops until all are granted or they exit.
        if (requestCode == 2) {

            // Check if permissions granted now
            if (allPermissionsGranted()) {
                startMainActivity();
            } else {
                sendToSettings();
            }
        }
    }

    public void startMainActivity() {
        BralatroTools.log(this.getClass().getName(), "Permissions all granted, jumping to main app");
        Intent intent = new Intent(getActivity(), ActivityMain.class);
        startActivity(intent);
        // Finishing the host means Back from ActivityMain does not return to this registration
        // flow.
        getActivity().finish();
    }

    @Override
    public boolean onBackKeyPressed() {
        // False tells RegistrationActivity.onBackPressed the key is not consumed, so its default
        // back handling runs.
        return false;
    }
}
