/*
 * Shows a map image for a latitude/longitude pair by fetching a Google Static Maps picture in the
 * background and placing the decoded bitmap into this image view. setValue finds the map view in
 * the root layout and hides it for the 0,0 pair. Otherwise it reads the Maps key from the app's
 * manifest meta-data, builds the request URL and hands a StaticMapLookup to the TaskRunner. The
 * callback either shows the bitmap or paints a failure background. StaticMapLookup does the
 * network read and returns null when offline or on an I/O error.
 */
package com.syvonex.engage.view.widget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.syvonex.engage.R;
import com.syvonex.engage.core.TaskRunner;
import com.syvonex.engage.utils.NetworkHelperImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public class StaticMapView extends AppCompatImageView {

    /**
     * Looked up by id in the root view on each setValue call, so it can be a different instance
     * than this one; visibility is toggled on it, while the bitmap is set on this view.
     */
    StaticMapView mapView;

	TaskRunner taskRunner = new TaskRunner();



	public StaticMapView(Context context) {
		super(context);
	}

	public StaticMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setValue(final Double latitude, final Double longitude) {

		final View view = this.getRootView();
		mapView = view.findViewById(R.id.img_gps_static_map);

		// The exact pair 0,0 counts as no location: the image is cleared and the map view hidden
		// before any request is made.
		if (latitude == 0 && longitude == 0) {
			setImageBitmap(null);
			this.mapView
                    .setVisibility(View.GONE);
			return;
		} else {
			this.mapView
                    .setVisibility(View.VISIBLE);
		}

		String apiKey = "";

		try {

			ApplicationInfo applicationInfo = this.getContext().getPackageManager()
					.getApplicationInfo(this.getContext().getPackageName(), PackageManager.GET_META_DATA);

			// When the manifest has no meta-data, apiKey keeps its initial value; a missing
			// package only logs and falls through the same way.
			if(applicationInfo.metaData!=null){
				apiKey = applicationInfo.metaData.getString("com.google.android.geo.API_KEY");
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("StaticMapView","Failed to find package name : Exception : " + e.getMessage());
		}

		final String coordinates = "" + latitude + "," + longitude;
		// The same coordinates serve as the center and as a red marker, with zoom 15 and a 300x300
		// size fixed. Example: 52.1, 4.3 gives center=52.1,4.3 and markers=color:red|52.1,4.3,
		// with the bar sent as %7C.
		final String apiQuery = "https://maps.googleapis.com/maps/api/staticmap?center=" + coordinates + "&zoom=15&size=300x300&sensor=false&markers=color:red%7C" + coordinates + "&key=" + apiKey;

		// StaticMapLookup returns null both when there is no network and on an I/O error, so both
		// cases show the same failure background.
		taskRunner.executeAsync(new StaticMapLookup(apiQuery), (bitmap) -> {
			if(bitmap!=null){
				setImageBitmap(bitmap);
			} else {
				setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.static_map_failed_to_load_background));
				invalidate();
			}
		});
	}

	static class StaticMapLookup implements Callable<Bitmap> {

		private final String apiQuery;

		private StaticMapLookup(String apiQuery) {
			this.apiQuery = apiQuery;
		}

		@Override
		public Bitmap call() {
			if (NetworkHelperImpl.getInstance().isInternetAvailable()) {
				try {
					final InputStream in = new URL(apiQuery).openConnection().getInputStream();
					Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					return bm;
				} catch (IOException e) {
					Log.e("StaticMapView", "Failed requesting static map : Exception : " + e.getMessage());
				}
			}
			return null;
		}
	}
}
