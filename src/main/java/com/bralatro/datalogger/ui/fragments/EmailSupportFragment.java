package com.bralatro.datalogger.ui.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Opens the user's email app with a message to support, holding the app, handset and operator
 * details and whatever location and downloaded data the grid passed in, then takes itself off the
 * back stack so Back from the email app returns to the grid.
 */
public class EmailSupportFragment extends Fragment {

    private static final String TAG = "EmailSupportFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String title = args.getString(GridActivityExtensions.EXTRA_TITLE_STRING);
        Location location = args.getParcelable(GridActivityExtensions.EXTRA_LOCATION);
        String downloadedData = args.getString(GridActivityExtensions.EXTRA_DOWNLOADED_DATA);

        StringBuilder body = new StringBuilder();
        body.append("\n\n");
        body.append("App: ").append(BralatroTools.getAppName(getActivity(), "MCC"))
                .append(" ").append(MccServiceSettings.getAppVersionNumber(getActivity())).append("\n");
        body.append("Operator: ").append(MccServiceSettings.getOperatorName())
                .append(" (").append(MccServiceSettings.getAppOperator()).append(")\n");
        body.append("Handset: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append("\n");
        if (location != null) {
            body.append("Location: ").append(location.getLatitude()).append(", ").append(location.getLongitude())
                    .append(" (").append((int) location.getAccuracy()).append(" m)\n");
        }
        if (downloadedData != null) {
            body.append("\n").append(downloadedData).append("\n");
        }

        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.email_support_address)));
        email.putExtra(Intent.EXTRA_SUBJECT, title);
        email.putExtra(Intent.EXTRA_TEXT, body.toString());
        BralatroTools.log(TAG, "Composing support email to " + getString(R.string.email_support_address));
        // The chooser itself tells the user when no email app is installed.
        startActivity(Intent.createChooser(email, title));

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }
}
