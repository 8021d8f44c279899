/*
 * Runs a map screen in one of two modes, chosen by whether the launching intent carries extras.
 * With extras, it reads a serialized location, drops a blue pin there and offers buttons to jump
 * to either point or draw a route. Without extras, it shows a progress dialog and subscribes to
 * network and GPS updates. The first fix from either provider sets myLocation, formats lat, lng
 * and acc strings and drops a red pin. Take-location saves a cropped screenshot as map.jpg and
 * returns the coordinates, accuracy and map type as result extras. Location updates are removed on
 * take, cancel, the back key and onDestroy.
 */
package com.lordetra.android.yakchat.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.api.constants.MediaConstants;
import com.lordetra.android.yakchat.api.constants.ProtocolConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GeoActivity extends MapActivity {

	/**
	 * Application context kept statically; the take-location handler uses it for the package name
	 * that names the image folder.
	 */
	private static Context mContext;
	private MapView mapView;	
	private LocationManager locationManager;
	private String lat;
	private String lng;
	private String acc;	
	/**
	 * Only the two type buttons change this, to 0 (map) or 2 (hybrid); it is returned as a string
	 * in the result, and the friend mode's map type from the message never updates it.
	 */
	private int mapType = 0;
	private GeoPoint myLocation;
	private GeoPoint friendLocation;
	private ProgressDialog progress;
	/**
	 * Static and set in onCreate, so getMapController returns null until an instance has been
	 * created.
	 */
	private static MapController mapController;
	private ProtocolConstants.MessageTypeLocation loc;
	static Button takeLocationButton;
	private Button cancelButton;
	private Button centreMapButton;	
	private Button youLocButton;
	private Button friendLocButton;
	private Button getRouteButton;
	/**
	 * Stays true: friend pins are drawn with itsFriend (blue) and the user's own pin with
	 * !itsFriend (red).
	 */
	private Boolean itsFriend = true;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		int width  = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		int res= Math.min(width, height);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);			
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		setContentView(R.layout.map_preview);		
		mContext = getApplicationContext();
					
		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.setZoom(17);
		
		takeLocationButton = (Button) findViewById(R.id.button_take_location);
		friendLocButton = (Button) findViewById(R.id.friend_loc);
		youLocButton = (Button) findViewById(R.id.you_loc);
		centreMapButton	= (Button) findViewById(R.id.centre_map);	
		cancelButton = (Button) findViewById(R.id.cancelbtn);
		getRouteButton = (Button) findViewById(R.id.getroutebtn);
		
		takeLocationButton.setOnClickListener(mTakeLocationListener);
		cancelButton.setOnClickListener(cancelClickListener);
		centreMapButton.setOnClickListener(centreMapClickListener);
		youLocButton.setOnClickListener(youLocClickListener);
		friendLocButton.setOnClickListener(friendLocClickListener);
		getRouteButton.setOnClickListener(getRouteClickListener);
		
		Bundle extras = getIntent().getExtras();
		
		// Extras mean a received location is being shown; no extras means the user is picking
		// their own location to send.
		if (extras != null) {			
			
			Log.v("YakChat", "HERE1");
			
			takeLocationButton.setVisibility(View.GONE);
			centreMapButton.setVisibility(View.GONE);			
			loc = (ProtocolConstants.MessageTypeLocation) extras.getSerializable("bk_map_location");
			// Commas are replaced so a locale decimal separator still parses, then degrees are
			// scaled to microdegrees and truncated, e.g. "51,5074" becomes 51.5074 and then
			// 51507400.
			friendLocation = new GeoPoint((int) (Double.parseDouble(loc.getLatitude().replace(',', '.')) * 1E6), (int) (Double.parseDouble(loc.getLongitude().replace(',', '.')) * 1E6));			
		    setMapTypeMarkerPos(loc.getMapType(), friendLocation, itsFriend);
		    		    
		} else {			
			
			Log.v("YakChat", "HERE2");
			
			getRouteButton.setVisibility(View.GONE);
			friendLocButton.setVisibility(View.GONE);
			youLocButton.setVisibility(View.GONE);
			// Cancelable dialog; whichever listener delivers the first fix dismisses it.
			progress = ProgressDialog.show(this, "", "Please wait, finding your location", true, true);
			
			setupListener();
		}
		
		Display display = getWindowManager().getDefaultDisplay();
		Button buttonTypeMap = (Button) findViewById(R.id.button_type_map);
		buttonTypeMap.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
	
				mapView.setSatellite(false);
				mapView.setStreetView(true);
				mapType = 0;
			}
	
		});
	
		Button buttonTypeHybrid = (Button) findViewById(R.id.button_type_hybrid);
		buttonTypeHybrid.setOnClickListener(new View.OnClickListener() {
	
			public void onClick(View v) {
	
				mapView.setSatellite(true);
				mapView.setStreetView(true);
				mapType = 2;
				
			}
	
		});
	}

	/**
	 * Centres on the point, applies the map type, then clears every overlay and adds one pin. Any
	 * earlier pin or route segments are removed.
	 */
	private void setMapTypeMarkerPos(int mapType, GeoPoint myLocation,
			Boolean itsFriend) {
			
			mapController.animateTo(myLocation);			
				
			// 0 = map, 1 = satellite, 2 = hybrid
			switch (mapType) {
			 case 0:					
				   mapView.setSatellite(false);
				   mapView.setStreetView(true);
			        break;
			 case 1:					
				   mapView.setSatellite(true);
				   mapView.setStreetView(false);
			        break;
			 case 2:						
				   mapView.setSatellite(true);
				   mapView.setStreetView(true);
			        break;
			 // Unknown types fall back to the plain map, like type 0.
			 default:				
				   mapView.setSatellite(false);
				   mapView.setStreetView(true);
				   break;
			}							    
			
			MapOverlay mapOverlay = new MapOverlay(myLocation, itsFriend);
			List<Overlay> listOfOverlays = mapView.getOverlays();			
			listOfOverlays.clear();
			listOfOverlays.add(mapOverlay);
								
			mapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public static MapController getMapController() {
		return mapController;
	}
	
	private LocationListener locationListenerGPS = new LocationListener() {
		
		public void onLocationChanged(Location location) {
			
			Log.v("YakChat", "GPS: HERE3");
		
			// Both listeners test the same field, so only the first fix from either provider is
			// used and later updates are ignored.
			if (myLocation == null) {
				Log.v("YakChat", "GPS: HERE4: " + location.getLatitude() + " : " +  location.getLongitude());
				myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
				// DecimalFormat uses the default locale, which may write a comma as the decimal
				// mark; the result extras replace commas for that reason. For example, latitude
				// 5.5 formats as "05.500000".
				acc = new DecimalFormat("#.000000").format(location.getAccuracy());
				lat = new DecimalFormat("00.000000").format(location.getLatitude());
				lng = new DecimalFormat("00.000000").format(location.getLongitude());
				// In this mode loc is null, so the plain map is used, and !itsFriend gives the red
				// pin.
				setMapTypeMarkerPos(loc == null ? 0 :loc.getMapType(), myLocation, !itsFriend);
				
				if (progress != null) {
					progress.dismiss();
				}
			}			
		}

		public void onProviderDisabled(String provider) {
		    Log.v("YakChat", "HERE5");
		}

		public void onProviderEnabled(String provider) {
			Log.v("YakChat", "HERE6");
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v("YakChat", "HERE7");
		}		
	};
	
	private LocationListener locationListenerNetwork = new LocationListener() {
	
		public void onLocationChanged(Location location) {
			
			Log.v("YakChat", "NETWORK: HERE3");
					
			if (myLocation == null) {
				Log.v("YakChat", "NETWORK: HERE4: " + location.getLatitude() + " : " +  location.getLongitude());
				myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
				acc = new DecimalFormat("#.000000").format(location.getAccuracy());
				lat = new DecimalFormat("00.000000").format(location.getLatitude());
				lng = new DecimalFormat("00.000000").format(location.getLongitude());
				setMapTypeMarkerPos(loc == null ? 0 :loc.getMapType(), myLocation, !itsFriend);
				
				if (progress != null) {
					progress.dismiss();
				}
			}			
		}

		public void onProviderDisabled(String provider) {
		    Log.v("YakChat", "HERE5");
		}

		public void onProviderEnabled(String provider) {
			Log.v("YakChat", "HERE6");
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v("YakChat", "HERE7");
		}		
	};

	private View.OnClickListener mTakeLocationListener = new View.OnClickListener() {					
		public void onClick(View v) {
			// Does nothing until a fix has filled all three strings.
			if (TextUtils.isEmpty(lat) ||TextUtils.isEmpty(lng) || TextUtils.isEmpty(acc)) return;
			 
			View rootView = v.getRootView();
		    // The root view's drawing cache serves as a screenshot of the whole window.
		    rootView.setDrawingCacheEnabled(true);
		    Bitmap bm = rootView.getDrawingCache();     	     
		    
	        File path = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());	        
	        File file = new File(path, "map.jpg");

	        if (!path.exists()) {
	        	path.mkdirs();
	        } 	        
	        Log.d("YakChat", "Writing MAP image to : " + file.getAbsolutePath());	        	        
	        int width = bm.getWidth();
	        int height = bm.getHeight();
	        int topy = MediaConstants.BITMAP_CUT_BY_Y;	        
	        // Keeps the rows from BITMAP_CUT_BY_Y down to the bottom, so the new bitmap is that
	        // many rows shorter than the capture.
	        Bitmap resizedBitmap = Bitmap.createBitmap(
	        		bm, 0, topy, width, height - topy, null, true);
	        
	        try
	        {
	        	FileOutputStream out = new FileOutputStream(file);
	        	// JPEG at quality 90; a write failure is only printed, and the coordinates are
	        	// still returned.
	        	resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	        	out.close();
	        }
	        catch (Exception e) {
	            e.printStackTrace();
	        }
	     
	        bm.recycle();
	        
	        Intent i = new Intent();
			Bundle b = new Bundle();
			
			// Dot decimals for the receiver, whatever the locale formatting produced.
			b.putString("dlat",lat.replace(',', '.'));
			b.putString("dlng",lng.replace(',', '.'));
			b.putString("mapType",String.valueOf(mapType));
			b.putString("acc",acc.replace(',', '.'));
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
			
			Log.d("YakChat", "Removing Location listeners now...");
			// Updates are removed before finishing, so no fix arrives after the result is set.
			locationManager.removeUpdates(locationListenerGPS);
			locationManager.removeUpdates(locationListenerNetwork);										
			finish(); 			
		}				
	};
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("YakChat", "Removing Location listeners now...");
			locationManager.removeUpdates(locationListenerNetwork);
			locationManager.removeUpdates(locationListenerGPS);
			GeoActivity.this.finish();
		}
	};
	
	View.OnClickListener centreMapClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 // With no fix yet, tapping subscribes to location updates again instead of moving the
			 // map.
			 if (myLocation != null) {
				 mapController.animateTo(myLocation);  
			 } else {
				 setupListener();
			 }
		}
	};
	
	View.OnClickListener youLocClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 if (myLocation != null) {
				 mapController.animateTo(myLocation);  
			 } else {
				 setupListener();
			 }
		}
	};
	
	View.OnClickListener friendLocClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 if (friendLocation != null) {
				 mapController.animateTo(friendLocation);  
			 }
		}
	};
	
	View.OnClickListener getRouteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			 // A route needs both points; in the received-location mode, myLocation exists only
			 // after the "you" button has triggered a subscription and a fix has arrived.
			 if (friendLocation != null && myLocation != null) {
				 doDrawPath(myLocation, friendLocation);
			 }
		}
	};

	/**
	 * Registers both network and GPS listeners with a 5000 ms minimum interval and a 10 m minimum
	 * distance; it can run again from the centre and "you" buttons while no fix exists.
	 */
	private void setupListener() {
		Log.v("YakChat", "HERE8");
		Location myloc = locationManager.getLastKnownLocation("gps");
		//coarse location
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListenerNetwork);
		//fine
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListenerGPS);
	}
	
	/**
	 * Draws one pushpin bitmap for a single point: blue when itsFriend is true, red otherwise.
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
		GeoPoint myLoc;
		Bitmap bmp;
		Canvas canvas ;
		Boolean showMess = false;
		Boolean itsFriend;
		
		MapOverlay(GeoPoint dot, boolean itsFriend) {
			myLoc = dot;
			this.itsFriend = itsFriend;
		}
		
		MapOverlay(GeoPoint dot, boolean itsFriend, boolean showMess) {
			myLoc = dot;
			this.itsFriend = itsFriend;
			this.showMess = showMess;
		}
		
		public boolean draw(Canvas canv, MapView mapView, boolean shadow, long when) {
			this.canvas = canv;
			super.draw(canvas, mapView, shadow);
			Point screenPts = new Point();
			// Converts the geographic point to screen pixels for the current zoom and pan, so the
			// pin follows the map.
			mapView.getProjection().toPixels(myLoc, screenPts);
			Paint mPaint = new Paint();
			mPaint.setStrokeWidth(1);
			mPaint.setARGB(255, 255, 255, 255);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setTextSize(16);
			mPaint.setColor(Color.RED);
	
			if (itsFriend) {
				bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.pushpin_blue);
				// The bitmap's top-left corner sits at the point's x and 20 pixels above its y.
				canvas.drawBitmap(bmp, screenPts.x, (screenPts.y-20), null);
			} else {
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.pushpin_red);
					canvas.drawBitmap(bmp, screenPts.x, (screenPts.y-20), null);
			}
			
			return true;
		}
	}
	
	/**
	 * Asks MapRoute for the route points through a listener. Unlike setMapTypeMarkerPos, it adds
	 * overlays without clearing, so each tap stacks another route and two more pins on the map.
	 */
	private void doDrawPath(GeoPoint gpSrc, GeoPoint gpDest) {
		
		Log.v("YakChat", "HERE9");
		
		MapRoute oRoute = new MapRoute(gpSrc, gpDest);
		oRoute.getPoints(new MapRoute.RouteListener() {
			
			// A failed lookup draws nothing and leaves the map unchanged.
			public void onError() {
			}
			
			public void onDetermined(ArrayList<GeoPoint> alPoint) {
				/*
				 * Handle Route points
				 */
				for(int i = 1; i < alPoint.size(); i++) {
					// Each consecutive pair of points becomes one segment (width 2, red), so 4
					// points give 3 segments.
					GeoPoint oPointA = alPoint.get(i - 1);
					GeoPoint oPointB = alPoint.get(i);
					MapRouteOverlay oRouteOverlay = new MapRouteOverlay(oPointA, oPointB, 2, Color.RED);
					mapView.getOverlays().add(oRouteOverlay);
				}
				
				// Pins are added after the segments so they draw on top of the route line.
				mapView.getOverlays().add(new MapOverlay(myLocation, !itsFriend));
				mapView.getOverlays().add(new MapOverlay(friendLocation, itsFriend));
				mapView.invalidate();				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key removes the listeners and then falls through to default handling, which
		// closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("YakChat", "Removing Location listeners now...(onKeyDown)");
			locationManager.removeUpdates(locationListenerNetwork);
			locationManager.removeUpdates(locationListenerGPS);
		}
		
		return super.onKeyDown(keyCode, event);
		}
	
	@Override
	protected void onDestroy() {
		// However the screen closes, the listeners go with it.
		locationManager.removeUpdates(locationListenerNetwork);
		locationManager.removeUpdates(locationListenerGPS);
		super.onDestroy();
	}
	
}
