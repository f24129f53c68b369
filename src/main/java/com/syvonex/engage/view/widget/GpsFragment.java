/*
 * Shows a form location as a static map image plus an address line. The user can open it in Google
 * Maps or Street View, or pick a new point in MapPopupActivity. A point of (0, 0) means no
 * location; while it is unset and autoUpdate is on, the device's last known location fills it in.
 * Empty addresses are reverse geocoded through TaskRunner, and each change of coordinates or
 * address is reported to the Listener. initialize must run before the view is created, because
 * onCreateView loads the location only when a listener is set, and updateValues needs one.
 */
package com.syvonex.engage.view.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syvonex.engage.R;
import com.syvonex.engage.core.TaskRunner;
import com.syvonex.engage.utils.NetworkHelperImpl;
import com.syvonex.engage.utils.PermissionsHelper;
import com.syvonex.engage.utils.SnackbarHelper;
import com.syvonex.engage.view.MapPopupActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class GpsFragment extends Fragment {
    /**
     * Set only by initialize; onCreateView and both updateValues overloads depend on it.
     */
    private Listener listener = null;
    /**
     * When true, an unset location is replaced by the device's last known one.
     */
    private boolean autoUpdate = true;
    /**
     * Used as the pin label in the geo intent and passed to the map picker; it is never null after
     * initialize.
     */
    private String docRef = "";
    /**
     * Zero for both coordinates is treated as no location throughout the class.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private String address = "";
    private StaticMapView iv_static_map = null;
    private TextView tv_address = null;
    private ImageView iv_gps_btn = null;
    /**
     * When false, the GPS button is tinted and startMapActivity does nothing.
     */
    private boolean enabled = false;
    private boolean readonly = false;

    /**
     * Cached from the last successful location request so the map picker can open near the device
     * when no point is set.
     */
    private Location lastKnownLocation = null;
    private final TaskRunner taskRunner = new TaskRunner();

    public interface Listener {
        void onGpsLocationChanged(Double latitude, Double longitude, String address);
    }

    /**
     * Tags results from the two launchers so onActivityResultOperations can tell them apart; only
     * map edits change the location.
     */
    static final int ACTION_EDIT_LOCATION_ON_MAP = 108;
    static final int ACTION_VIEW_GOOGLE_MAPS = 109;
    public static final int PERMISSIONS_REQUEST_TO_ENABLE_LOCATION = 301;

    private ActivityResultLauncher<Intent> launcher_edit;
    private ActivityResultLauncher<Intent> launcher_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers are registered in onCreate because the Activity Result API requires
        // registration before the fragment is started.
        launcher_view = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(ACTION_VIEW_GOOGLE_MAPS,result.getResultCode(),result.getData())
        );
        launcher_edit = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultOperations(ACTION_EDIT_LOCATION_ON_MAP,result.getResultCode(),result.getData())
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read-only forms get a separate layout; both layouts must contain the map image, address
        // text and GPS button ids.
        final View view = inflater.inflate(readonly ? R.layout.gps_fragment_read_only : R.layout.gps_fragment, container, false);

        iv_static_map = view.findViewById(R.id.img_gps_static_map);
        tv_address = view.findViewById(R.id.txt_gps_address);
        iv_gps_btn = view.findViewById(R.id.img_gps);

        iv_static_map.setOnClickListener(v -> startGetDirections());
        tv_address.setOnClickListener(v-> startStreetView());
        iv_gps_btn.setOnClickListener(v -> startMapActivity(latitude, longitude, docRef));

        // Without a listener, initialize was not called, so nothing is loaded or drawn.
        if (listener != null) {
            setEnabled(enabled);
            requestLastKnownLocation();
        }

        return view;
    }

    public void initialize(Listener listener, String docRef, boolean autoUpdate, boolean readonly) {
        this.listener = listener;
        this.docRef = docRef == null ? "" : docRef;
        this.autoUpdate = autoUpdate;
        this.readonly = readonly;
    }

    /**
     * Before the view exists, the values are only stored and onCreateView loads them. Afterwards,
     * the location is reloaded and redrawn.
     */
    public void setValues(Double latitude, Double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        if (iv_gps_btn != null) {
            requestLastKnownLocation();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (iv_gps_btn == null)
            return;

        // A disabled button keeps its click listener; the enabled check in startMapActivity is
        // what blocks it.
        if (!enabled && getContext() != null) {
            iv_gps_btn.setColorFilter(ContextCompat.getColor(getContext(), R.color.disabled_image_tint));
        } else {
            iv_gps_btn.clearColorFilter();
            iv_gps_btn.setOnClickListener(view -> startMapActivity(latitude, longitude, docRef));
        }
    }

    /**
     * Both overloads report the full triple, so the listener always receives the unchanged parts
     * as well.
     */
    private void updateValues(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        listener.onGpsLocationChanged(this.latitude, this.longitude, this.address);
    }

    private void updateValues(String address) {
        this.address = address;
        listener.onGpsLocationChanged(this.latitude, this.longitude, this.address);
    }


    // intent to open streetView
    private void startStreetView() {
        // Does nothing while the point is unset.
        if (latitude != 0 || longitude != 0) {
            // Locale.ENGLISH forces a dot decimal separator in the URI; 48.8584 becomes
            // "48.858400".
            String url = String.format(Locale.ENGLISH, "google.streetview:cbll=%.6f,%.6f", latitude, longitude);
            startGoogleMaps(url);
        }
    }

    /* intent to open google maps */
    private void startGetDirections() {
        if (latitude != 0 || longitude != 0) {
            // docRef appears in parentheses after the coordinates as the pin label.
            String url = String.format(Locale.ENGLISH, "geo:0,0?q=%.6f,%.6f(%s)", latitude, longitude, docRef);
            startGoogleMaps(url);
        }
    }

    private void startGoogleMaps(String url) {
        if (getActivity() == null || getActivity().getPackageManager() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricted to the Google Maps package. If no such app can handle the intent, the in-app
        // map picker opens instead, which still requires enabled and location access.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

            launcher_view.launch(intent);

        } else {
            startMapActivity(latitude, longitude, docRef);
        }
    }

    private void startMapActivity(Double latitude, Double longitude, String docReference) {
        if (enabled && PermissionsHelper.getAccessToLocation(getContext(), this, PERMISSIONS_REQUEST_TO_ENABLE_LOCATION)) {
            // When the point is (0, 0) and a device location is cached, the picker opens on the
            // device's last known location.
            if ((latitude == 0 && longitude == 0) && lastKnownLocation != null) {
                latitude = lastKnownLocation.getLatitude();
                longitude = lastKnownLocation.getLongitude();
            }
            Intent intent = MapPopupActivity.createIntent(getActivity(), latitude, longitude, docReference);
            // The picked point comes back through onActivityResultOperations with
            // ACTION_EDIT_LOCATION_ON_MAP.
            launcher_edit.launch(intent);
        }
    }

    private void showLocationFields(Double latitude, Double longitude) {
        // The map image is updated even for an unset point; the address text and lookup are
        // skipped in that case.
        iv_static_map.setValue(latitude, longitude);
        if (latitude == 0 && longitude == 0) {
            return;
        }

        // Shows the current address, which may be empty, alongside the coordinates until a lookup
        // finishes.
        tv_address.setText(getString(R.string.address_latitude_and_longitude, this.address, latitude, longitude));
        if (this.address.isEmpty()) {
            // The callback receives the coordinates of this request, so its text matches the point
            // that was looked up.
            taskRunner.executeAsync(new AddressLookup(GpsFragment.this, latitude, longitude),
                                    new AddressLookupCallback(GpsFragment.this, latitude, longitude));
        }
    }

    public void onActivityResultOperations(int requestCode, int resultCode, Intent data){
        if ((requestCode == ACTION_EDIT_LOCATION_ON_MAP) && (resultCode == Activity.RESULT_OK)) {
            if (data != null) {
                // Missing extras default to 0.0, so a result without coordinates sets the location
                // back to unset.
                Double lat = data.getDoubleExtra("latitude", 0.0);
                Double lon = data.getDoubleExtra("longitude", 0.0);

                // Double.equals compares exact values, so re-picking the same point keeps the
                // address and skips a new lookup.
                if (!this.latitude.equals(lat) || !this.longitude.equals(lon)) {
                    this.address = ""; // blank out address while we geocode it again
                }
                // update UI fields
                showLocationFields(lat, lon);
                // Reports the new point first, possibly with an empty address; a finished lookup
                // reports again with the address.
                updateValues(lat, lon);
            }
        }
    }

    private void requestLastKnownLocation() {
        // Without an activity, neither the permission check nor the location client can run.
        if (getActivity() == null)
            return;

        // validate if user has permission; without it the stored point is still shown
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationFields(latitude, longitude);
            return;
        }

        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getActivity());
        // Binding the success listener to the activity removes it when that activity stops.
        client.getLastLocation().addOnSuccessListener(getActivity(), location -> {
            if (location != null) {
                /* only fill in the device location when no gps location is set yet */
                if (latitude == 0.0 && longitude == 0.0 && autoUpdate) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    updateValues(latitude, longitude);
                }

                // Cached whether or not it was used, so the map picker can start there later.
                lastKnownLocation = location;
            }
            // Runs even when a location was already set, or none is known, so the existing point
            // is drawn once the request returns.
            showLocationFields(latitude, longitude);
        }).addOnFailureListener(e -> showLocationFields(latitude, longitude));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. A denial for any request code shows the snackbar,
        // while a grant reloads only for PERMISSIONS_REQUEST_TO_ENABLE_LOCATION.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSIONS_REQUEST_TO_ENABLE_LOCATION) {
                requestLastKnownLocation();
            }
        } else {
            SnackbarHelper.showSnackbar(getView(), getString(R.string.permission_denied));
        }
    }

    /**
     * Reverse geocodes one point into up to three address lines. It returns "" when the fragment
     * is gone or has no context, when the internet is unavailable, when nothing is found, or when
     * the geocoder throws.
     */
    static class AddressLookup implements Callable<String> {
        /**
         * Held weakly so a pending lookup does not keep a destroyed fragment in memory.
         */
        private final WeakReference<GpsFragment> fragRef;
        private final Double latitude;
        private final Double longitude;

        private AddressLookup(GpsFragment gpsfrag, Double latitude, Double longitude) {
            this.fragRef = new WeakReference<>(gpsfrag);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String call() {
            GpsFragment gpsfrag = fragRef.get();
            if (gpsfrag == null || gpsfrag.getContext() == null)
                return "";

            if (!NetworkHelperImpl.getInstance().isInternetAvailable())
                return "";

            StringBuilder strAddress = new StringBuilder();
            Geocoder gcd = new Geocoder(gpsfrag.getContext(), Locale.getDefault());

            try {
                List<Address> addresses = gcd.getFromLocation(this.latitude, this.longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    // Fragments are tried from most to least specific, and the first three
                    // non-empty ones are kept, each ending in "\n". With no premises, the result
                    // is thoroughfare, sub-admin area and admin area, and the country is dropped.
                    int NUMBER_OF_ADDRESS_LINES = 3;
                    ArrayList<String> addressFragments = new ArrayList<>();
                    addressFragments.add(address.getPremises());
                    addressFragments.add(address.getThoroughfare());
                    addressFragments.add(address.getSubAdminArea());
                    addressFragments.add(address.getAdminArea());
                    addressFragments.add(address.getCountryName());
                    int addressLines = 0;
                    for (int ii = 0; ii < addressFragments.size() && addressLines < NUMBER_OF_ADDRESS_LINES; ii++) {
                        String nextAddressLine = addressFragments.get(ii);
                        if (nextAddressLine != null && !nextAddressLine.isEmpty()) {
                            strAddress.append(nextAddressLine);
                            strAddress.append("\n");
                            addressLines++;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("GpsFragment", "lookupAddressForLocation : exception : " + e.getMessage());
                return "";
            }
            return strAddress.toString();
        }
    }

    /**
     * Applies a finished lookup to the fragment, skipping it if the activity is gone or finishing.
     */
    static class AddressLookupCallback implements TaskRunner.Callback<String> {
        private final GpsFragment gpsFragment;
        private Double latitude = 0.0;
        private Double longitude = 0.0;

        private AddressLookupCallback(GpsFragment gpsFragment, Double latitude, Double longitude) {
            this.gpsFragment = gpsFragment;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void onComplete(String address) {
            // Asynchronously show the info
            if (this.gpsFragment == null || this.gpsFragment.getActivity() == null || this.gpsFragment.getActivity().isFinishing()) {
                return;
            }

            // The address is stored and reported even when empty, which leaves it blank so a later
            // showLocationFields looks it up again.
            this.gpsFragment.updateValues(address);
            if (!address.isEmpty()) {
                gpsFragment.tv_address.setText(gpsFragment.getString(R.string.address_latitude_and_longitude, address, latitude, longitude));
            } else {
                // Without an address, only the coordinates are shown.
                gpsFragment.tv_address.setText(gpsFragment.getString(R.string.latitude_and_longitude, latitude, longitude));
            }
        }
    }

}
