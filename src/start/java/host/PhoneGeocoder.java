package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder (Robolectric's own answers nothing for a Geocoder the app makes): it knows
 * the addresses the phone has been given (Phone.knowAddress) and answers a place with the nearest
 * of them within 1 km, as a phone's geocoding service answers with the address at a place.
 * Named in robolectric.properties (shadows).
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {

    private static final double NEAR_METRES = 1000;
    private static final List<Address> KNOWN = new ArrayList<>();

    /** The geocoding service knows this address at this place; the lines are its address lines. */
    public static synchronized void know(double latitude, double longitude, String... lines) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        KNOWN.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected synchronized List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> near = new ArrayList<>();
        List<Address> known;
        synchronized (PhoneGeocoder.class) {
            known = new ArrayList<>(KNOWN);
        }
        for (Address address : known) {
            float[] metres = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), metres);
            if (metres[0] <= NEAR_METRES) {
                near.add(address);
            }
        }
        near.sort((a, b) -> {
            float[] da = new float[1];
            float[] db = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), da);
            android.location.Location.distanceBetween(latitude, longitude, b.getLatitude(), b.getLongitude(), db);
            return Float.compare(da[0], db[0]);
        });
        return Collections.unmodifiableList(near.subList(0, Math.min(maxResults, near.size())));
    }

    @Resetter
    public static synchronized void reset() {
        KNOWN.clear();
    }
}
