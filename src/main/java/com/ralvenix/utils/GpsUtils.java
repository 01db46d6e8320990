/*
 * Connects native game code to Android GPS and an embedded map view through one lazily created
 * instance. Static entry points called from native code post work to the UI thread. Instance
 * methods there start or stop GPS updates, filter the last known fix, and lay out, fill and move
 * the MapView. Each location update stores its accuracy and then calls the native locationChanged
 * hook. A route is drawn in two ordered steps: prepareMap turns the logged GPS points into
 * polylines, end points and bounds, and showMap paints those fields onto the map.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("NewApi")
public class GpsUtils implements LocationListener {
	
	/**
	 * The shared instance, created on the first getInstance call.
	 */
	private static GpsUtils instance = null;

	/**
	 * Accuracy in meters of the latest update, or -1 until onLocationChanged first runs.
	 */
	private static float _locationAccuracy = -1;
	
	/**
	 * Baseline for the 2 meter filter in getLastKnownLocation, which is the only method that
	 * changes it.
	 */
	Location lastKnownLocation = null;
	
	
	/**
	 * Container created by loadAndroidMap around mapView; stays null until that method runs.
	 */
	RelativeLayout lMapViewLayout = null;
	MapView mapView = null;
	
	/**
	 * boundsBuilder and the two lists below are built by prepareMap and read by showMap. All three
	 * are null when fewer than two points are logged.
	 */
	LatLngBounds.Builder boundsBuilder = null;
	
	/**
	 * After prepareMap builds a route, holds exactly the first and the last logged point.
	 */
	ArrayList<LatLng> mapMarkers = null;
	ArrayList<PolylineOptions> mapPolylines = null;
	
    /**
     * Gets the location service and builds a hybrid-type map view without zoom controls. The view
     * is not placed in any layout until loadAndroidMap runs.
     */
    private GpsUtils() {
    	
    	currentService = (LocationManager) Cocos2dxActivity.getContext().getSystemService(Context.LOCATION_SERVICE);

		GoogleMapOptions options = new GoogleMapOptions();
		options.zoomControlsEnabled(false);
		options.zOrderOnTop(false);
		options.mapType(GoogleMap.MAP_TYPE_HYBRID);
		mapView = new MapView(running.getContext(), options);
		
	}

	/** Returns the last GPS location only if it moved at least 2 meters since the previous one, otherwise null. */
	public Location getLastKnownLocation() {
		
        // A missing fix clears the baseline, so the next real fix only sets a new baseline and
        // returns null.
        Location locationProvided = currentService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (locationProvided == null) {
			lastKnownLocation = locationProvided;
			return null;
		}
		
		// The first fix after a reset becomes the baseline and is not reported.
		if (lastKnownLocation == null) {
			lastKnownLocation = locationProvided;
			return null;
		}
		else {
			// 2 meters filter
			if ( lastKnownLocation.distanceTo(locationProvided) < 2) {
				// The baseline is kept when a fix is skipped, so small moves add up. Two 1.5 m
				// steps in one direction are 3 m from the baseline on the second read, and that
				// fix is returned and becomes the new baseline.
				return null;
			}
			
			lastKnownLocation = locationProvided;
			
		}
		
        return lastKnownLocation;
	}
	
	
	public boolean isGPSEnabledInstance() {

		return currentService.isProviderEnabled(LocationManager.GPS_PROVIDER);

	}
	
	LocationListener currentListner;
	LocationManager currentService;
	
	public void beginMonitoringLocations() {
		// A minimum time and distance of zero ask for every GPS update. This object is the
		// listener, so updates arrive in onLocationChanged.
		currentService.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,this);

	}
	
	public void endMonitoringLocations() {
		currentService.removeUpdates(this);

	}
	
	/**
	 * Posted to the UI thread because this form of requestLocationUpdates delivers callbacks on
	 * the calling thread's Looper, which a native or worker thread may not have.
	 */
	public void startMonitoringLocations() {
		
		
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			public void run() {				
				GpsUtils.getInstance().beginMonitoringLocations();
			}
		});
		
	}

	
	/**
	 * Also posted to the UI thread, so a stop issued after a start is queued behind it.
	 */
	public void stopMonitoringLocations() {
		
		
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			public void run() {				
				GpsUtils.getInstance().endMonitoringLocations();
			}
		});
		
	}
	

    /**
     * Creates the instance on the first call. The inner check repeats the test after the class
     * lock is taken, so a thread that waited for the lock does not build a second instance.
     */
    public static GpsUtils getInstance() {

    	if (instance == null) {

    		synchronized (GpsUtils.class) {
    			
    			if (instance == null) {
    				
    				instance = new GpsUtils();
    				
    			}
    			
    		}
    	}

    	return instance;
    }
    
    /**
     * Implemented in native code. The call itself carries no location data; the accuracy is
     * available through getLocationAccuracy.
     */
    native static private void locationChanged();

	
	public static boolean GPSEnabled() {
		return getInstance().isGPSEnabledInstance();
	}
	
	public static void startRecievingLocationEvents() {
		
		getInstance().startMonitoringLocations();
		
	}
	
	public static void stopRecievingLocationEvents() {
		
		getInstance().stopMonitoringLocations();
		
	}
	
	/**
	 * Keeps the map attached but shrinks it with margins. The left and right margins are each half
	 * of (screen width minus 60), and the top and bottom margins are each half of (screen height
	 * minus 80). For a 1080 by 1920 screen that gives 510 and 920, which leaves a 60 by 80 pixel
	 * box.
	 */
	public static void hideMap() {
		
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				
				if (GpsUtils.getInstance().mapView != null) {
					
					RelativeLayout.LayoutParams lMapView = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					lMapView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    	
					
					int measuredWidth = 0;
					int measuredHeight = 0;
					Point size = new Point();
					WindowManager w = (WindowManager) running.getContext().getSystemService(Context.WINDOW_SERVICE);

					// getSize needs API 13; older releases use the Display width and height
					// getters instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
					{
					    w.getDefaultDisplay().getSize(size);
					    measuredWidth = size.x;
					    measuredHeight = size.y;
					}
					else
					{
					    Display d = w.getDefaultDisplay();
					    measuredWidth = d.getWidth();
					    measuredHeight = d.getHeight();
					}
					
					measuredWidth -= 60;
					measuredWidth = measuredWidth / 2;
					
					measuredHeight -= 80;
					measuredHeight = measuredHeight / 2;
					
					
					lMapView.setMargins(measuredWidth, measuredHeight, measuredWidth, measuredHeight);
			    	
					
			    	GpsUtils.getInstance().mapView.setLayoutParams(lMapView);
			    	
			    	
			    	// A new layout pass is requested on the parent only if loadAndroidMap has
			    	// created it.
			    	if (GpsUtils.getInstance().lMapViewLayout != null) {
			    		GpsUtils.getInstance().lMapViewLayout.requestLayout();
			    	}
					
				}
			}
		});
		
		
		
		
	}
	
	public static Location getLastLocation() {
		return getInstance().getLastKnownLocation();
	}
	
	/**
	 * Returns -1 until the first location update arrives.
	 */
	public static float getLocationAccuracy() {
		return _locationAccuracy;
	}
	
	/**
	 * Meant to be forwarded from the host activity's onCreate. If Play services are not available,
	 * it shows the platform error dialog and never touches the map.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(running.getContext());
	    if (resultCode == ConnectionResult.SUCCESS) {
	    	
	    	// When getMap returns null, loadAndroidMap attaches the view first, which also
	    	// replaces the activity's content view.
	    	if (mapView.getMap() == null)
	    		loadAndroidMap();

			mapView.onCreate(savedInstanceState);
	        mapView.getMap().addMarker(new MarkerOptions()
	                .position(new LatLng(0, 0))
	                .title("Marker"));
	    	
	    } else {
	    	
	        GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)running.getContext(), -1).show( );
	        	
	    }
		
		
	}
	
	
	/**
	 * MapView requires the activity lifecycle to be forwarded to it. This method and the two below
	 * do nothing while the view is null.
	 */
	public void onResume() {
		
			if (mapView != null)
				mapView.onResume();
		
	}
	
	public void onPause() {
		
			if (mapView != null)
				mapView.onPause();
	    
	}
	
	public void onDestroy() {
		
			if (mapView != null)
				mapView.onDestroy();
	    
	}
	
	//method to calculate distance in meters between two GPS coordinates
	public static float calculateDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {

		// The Location objects only carry coordinates; their provider strings are just labels.
		Location locationA = new Location("point A");
		locationA.setLatitude(startLatitude);
		locationA.setLongitude(startLongitude);

		Location locationB = new Location("point B");
		locationB.setLatitude(endLatitude);
		locationB.setLongitude(endLongitude);

		return locationA.distanceTo(locationB);

	}
	
	
	/**
	 * Initializes the Maps library so its factory classes can be used. It then wraps mapView in a
	 * transparent RelativeLayout using the same centered margins as hideMap and makes that layout
	 * the activity's whole content view. It is meant to run once, because addView throws when the
	 * view already has a parent.
	 */
	public void loadAndroidMap()
	{
		
		
		MapsInitializer.initialize(running.getContext());		
		
	    GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(running.getContext());
		
	    lMapViewLayout = new RelativeLayout(running.getContext());
	    lMapViewLayout.setLayoutParams(new RelativeLayout.LayoutParams
	    		   (RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		   RelativeLayout.LayoutParams.WRAP_CONTENT));

	    lMapViewLayout.setBackgroundColor(Color.TRANSPARENT);
	    
		int measuredWidth = 0;
		int measuredHeight = 0;
		Point size = new Point();
		WindowManager w = (WindowManager) running.getContext().getSystemService(Context.WINDOW_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		    w.getDefaultDisplay().getSize(size);
		    measuredWidth = size.x;
		    measuredHeight = size.y;
		}
		else
		{
		    Display d = w.getDefaultDisplay();
		    measuredWidth = d.getWidth();
		    measuredHeight = d.getHeight();
		}
		
		measuredWidth -= 60;
		measuredWidth = measuredWidth / 2;
		
		measuredHeight -= 80;
		measuredHeight = measuredHeight / 2;
		
		
	    RelativeLayout.LayoutParams lMapView = new RelativeLayout.LayoutParams(
	    		   RelativeLayout.LayoutParams.WRAP_CONTENT,
	    		   RelativeLayout.LayoutParams.WRAP_CONTENT);
	    
	    lMapView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    
	    lMapView.setMargins(measuredWidth, measuredHeight, measuredWidth, measuredHeight);
	    
	    mapView.setLayoutParams(lMapView);

	    
	    mapView.setId(running.MAP_VIEW_ID);
	    
	    lMapViewLayout.addView(mapView);
		
		((Activity)running.getContext()).setContentView(
		   lMapViewLayout,
		   new RelativeLayout.LayoutParams
		   (RelativeLayout.LayoutParams.FILL_PARENT,
		   RelativeLayout.LayoutParams.FILL_PARENT)); 
		
		
	}
	
	
	/**
	 * Maps a logged exercise type to a route color: 0 is yellow, 1 and 4 are red, 2 is green, 3 is
	 * a custom RGB color, and any other value is black.
	 */
	private int getColorOnType(final int type){

		int color = Color.BLACK;
	
		switch (type) {
		case 3:
			color = Color.rgb(48,182,233);
			break;
		case 1:
			color = Color.RED;
			break;
		case 4:
			color = Color.RED;
			break;
		case 0:
			color = Color.YELLOW;
			break;
		case 2:
			color = Color.GREEN;
			break;
		default:
			break;
		}
		
		return color;
		
	}
	
	/**
	 * Places the map using the given pixel margins, which are truncated from double to int. It
	 * then redraws from the fields prepareMap built: it clears the map, re-adds each polyline,
	 * fits the camera to the bounds, and puts start and finish images on the route's two ends.
	 */
	public void showMap(final double upPixels, final double downPixels, final double leftPixels, final double rightPixels, final int width, final int height, final int pixelPadding, final boolean isSmall) {
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(running.getContext());
	    if (resultCode == ConnectionResult.SUCCESS) {

	    	RelativeLayout.LayoutParams lMapView = new RelativeLayout.LayoutParams(
		    		   RelativeLayout.LayoutParams.WRAP_CONTENT,
		    		   RelativeLayout.LayoutParams.WRAP_CONTENT);

			
		    lMapView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    
		    lMapView.setMargins((int)leftPixels, (int)upPixels, (int)rightPixels, (int)downPixels);
		    
		    mapView.setLayoutParams(lMapView);
	    	
		    
		    // If getMap returns null, only the new margins are applied.
		    if (mapView.getMap() != null) {
		        
		        mapView.getMap().clear();

		        if (mapPolylines != null) {
		        	
		            Iterator<PolylineOptions> polyIter = mapPolylines.iterator();
		            
		            while (polyIter.hasNext()) {
		            	
		            	PolylineOptions option = polyIter.next();
		            	
			        	mapView.getMap().addPolyline(option);

			            
		            }
			    }
		        
		        // Fallback used when there are no bounds. In that case mapMarkers is null too, so
		        // the overlays that use this value are not drawn.
		        float distance = 100;
		        
		        if (boundsBuilder != null) {
		        	
		        	LatLngBounds bounds = boundsBuilder.build();
		        	
			        // This overload takes the pixel size explicitly, so the camera can move before
			        // the view has been laid out.
			        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, pixelPadding));
		            
			        // Length in meters of the bounds' diagonal, from the northeast corner to the
			        // southwest corner.
			        distance = calculateDistance(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
		        	
		        }
		       
		        // Whenever prepareMap builds a route it adds the first and last point, so this
		        // holds exactly when a route exists.
		        if (mapMarkers != null && mapMarkers.size() == 2) {
		        	
	        		Bitmap bitmap;
		        	if (isSmall) {
			        	bitmap = BitmapFactory.decodeResource(running.getContext().getResources(),
			                    R.drawable.mapstartsmall);
		        	}
		        	else {
			        	bitmap = BitmapFactory.decodeResource(running.getContext().getResources(),
			                    R.drawable.mapstart);
		        	}
		        	
		        	BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);
		        	
			        GroundOverlayOptions startOverlay = new GroundOverlayOptions()
			                .image(image)
			                .position(mapMarkers.get(0), distance/6)
			                .zIndex(5000);
			        mapView.getMap().addGroundOverlay(startOverlay);
		        	
		        	
		        	if (isSmall) {
			        	bitmap = BitmapFactory.decodeResource(running.getContext().getResources(),
			                    R.drawable.mapfinishsmall);
		        	}
		        	else {
			        	bitmap = BitmapFactory.decodeResource(running.getContext().getResources(),
			                    R.drawable.mapfinish);
		        	}

		        	BitmapDescriptor imageFinish = BitmapDescriptorFactory.fromBitmap(bitmap);
		        	
			        GroundOverlayOptions finishOverlay = new GroundOverlayOptions()
			                .image(imageFinish)
			                .position(mapMarkers.get(1), distance/6)
			                .zIndex(5000);
			        mapView.getMap().addGroundOverlay(finishOverlay);
		        }
		        
		    }

		    
	        mapView.invalidate();


	    } else {

	    	
	        GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)running.getContext(), -1).show( );

	        
	    }
		
		
		
	}
	

	/** Builds the route polylines (one per exercise type segment), the start/finish points and the bounds from the logged GPS points. */
	public void prepareMap() {

		// The fields are cleared first, so a log with fewer than two points leaves showMap nothing
		// to draw.
		mapMarkers = null;
		mapPolylines = null;
		boundsBuilder = null;

		if (GPSLog.getPointsArray() != null && GPSLog.getPointsArray().size() >= 2) {
			
			mapMarkers = new ArrayList<LatLng>();
			mapPolylines = new ArrayList<PolylineOptions>();
			boundsBuilder = new LatLngBounds.Builder();

			int previousIndex = 0;
			// Overwritten at index 0 before any comparison is made.
			int previousExerciseType = -10;
			
			for (int idx = 0; idx < GPSLog.getPointsArray().size() ; idx++) {
				
				GPSLog gpsLog = GPSLog.getPointsArray().get(idx);
				boundsBuilder.include(new LatLng(gpsLog.latitude, gpsLog.longitude));
				
				if (idx == 0) {
					previousExerciseType = gpsLog.type;
					mapMarkers.add(new LatLng(gpsLog.latitude, gpsLog.longitude));
				}
				else {
					
					// A segment closes when the type changes or the last point is reached. It
					// spans previousIndex to idx inclusive, so neighboring segments share their
					// boundary point and leave no gap. Its color comes from the type of the
					// segment being closed. For example, types 0,0,2,2 give a yellow line over
					// points 0 to 2 and a green line over points 2 to 3.
					if (previousExerciseType != gpsLog.type || (idx == (GPSLog.getPointsArray().size() - 1))) {
						
			            PolylineOptions polyLine = new PolylineOptions();

			            polyLine.color(getColorOnType(previousExerciseType));
			            polyLine.width(5);
			            
			            for (int i = previousIndex; i <= idx; i++) {
							GPSLog gpsPrevLog = GPSLog.getPointsArray().get(i);
							polyLine.add(new LatLng(gpsPrevLog.latitude, gpsPrevLog.longitude));
						}
			            
			            mapPolylines.add(polyLine);        

						previousIndex = idx;
						previousExerciseType = gpsLog.type;
						
					}
					
					if (idx == (GPSLog.getPointsArray().size() - 1)) {
						mapMarkers.add(new LatLng(gpsLog.latitude, gpsLog.longitude));
					}
					
				}

			}
	        
		}
	    
	}

	
	/**
	 * Runs both steps on the UI thread, in this order, because showMap draws from the fields that
	 * prepareMap has just rebuilt.
	 */
	public static void loadMap(final double upPixels, final double downPixels, final double leftPixels, final double rightPixels, final int width, final int height, final int pixelPadding, final boolean isSmall) {
		
		
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			public void run() {				
				GpsUtils.getInstance().prepareMap();
				GpsUtils.getInstance().showMap(upPixels, downPixels, leftPixels, rightPixels, width, height, pixelPadding, isSmall);

			}
		});
		
			    
	}

	
	
	/**
	 * Moves the map up by pixel pixels without changing its height: the top margin shrinks and the
	 * bottom margin grows by the same amount. With margins of 200 and 300 and pixel set to 50,
	 * they become 150 and 350; a negative value moves the map down. Expects the RelativeLayout
	 * params set by loadAndroidMap, hideMap or showMap.
	 */
	public void shiftMapPixelsAndroid(int pixel) {
		
		RelativeLayout.LayoutParams lMapView = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
		    
		lMapView.setMargins(
				lMapView.leftMargin,
				
				lMapView.topMargin - pixel,
				
				lMapView.rightMargin,
				lMapView.bottomMargin + pixel);
	    
	    mapView.setLayoutParams(lMapView);
	    mapView.invalidate();
		
	}
	
	/**
	 * Posts the shift to the UI thread, where view layout changes must be made.
	 */
	public static void shiftMapPixels(final int pixels) {
		

		
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			public void run() {				
				
				GpsUtils.getInstance().shiftMapPixelsAndroid(pixels);
					
				
			}
		});
		
			    
	}
	
	/**
	 * Stores only the accuracy of the fix, then notifies native code. getLastKnownLocation queries
	 * the LocationManager separately for the fix itself.
	 */
	@Override
	public void onLocationChanged(Location location) {

		_locationAccuracy = location.getAccuracy();
		GpsUtils.locationChanged();
	}


	/**
	 * Provider and status changes are ignored; GPSEnabled can be polled instead.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
