/*
 * Shows one finished order passed in through intent extras. The text fields are filled once in
 * onCreate, and two background tasks load images on every onResume. One task builds a Google
 * Static Maps request whose height follows the map view's aspect ratio and draws the order's
 * route. The other fetches the driver photo from a URL the activity builds from the APPID resource
 * and the puuid extra. Both decode the response into a Bitmap off the main thread and set it on
 * their ImageView in onPostExecute.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class FormDetailOrderInfo extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_order_detail_info);

		// The starting intent must carry extras, as FormHistoryOrders supplies; each key read here
		// is shown as-is.
		setTitle(getIntent().getExtras().getString("numzakaz"));
		
		((TextView)findViewById(R.id.money)).setText(getIntent().getExtras().getString("money"));
		((TextView)findViewById(R.id.typepay)).setText(getIntent().getExtras().getString("typepay"));
		((TextView)findViewById(R.id.marka)).setText(getIntent().getExtras().getString("tmarka"));
		((TextView)findViewById(R.id.model)).setText(getIntent().getExtras().getString("tmodel"));
		((TextView)findViewById(R.id.pname)).setText(getIntent().getExtras().getString("pname"));
		((TextView)findViewById(R.id.tp)).setText(getIntent().getExtras().getString("tp"));
		((TextView)findViewById(R.id.start)).setText(getIntent().getExtras().getString("start"));
		((TextView)findViewById(R.id.stop)).setText(getIntent().getExtras().getString("stop"));
		((TextView)findViewById(R.id.dci)).setText(getIntent().getExtras().getString("dci"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The downloads run here rather than in onCreate, so each return to the activity starts
		// both fetches again.
		ImageView RouteMap = (ImageView)  findViewById(R.id.route_map);
		ImageView driver_photo = (ImageView) findViewById(R.id.driver_photo);
		
		// The string argument is replaced inside doInBackground, so the empty string passed here
		// has no effect.
		new DownloadImageTask(RouteMap).execute("");
		new DownloadDriverPhotoTask(driver_photo, FormDetailOrderInfo.this).execute("https://photos.taxi-service.example/GetPhotoDriver/?APPID="+getResources().getString(R.string.APPID)+"&UUID="+getIntent().getExtras().getString("puuid"));
	}

	public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
            restoreActionBar();
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if(id == android.R.id.home) {
                    finish();
            }
            return super.onOptionsItemSelected(item);
    }
    
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>{
		ImageView bmImage;
		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			
			// wait until the view is laid out so the map can match its aspect ratio
			while(bmImage.getHeight() == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			// Width is fixed at 640 and the height is scaled with integer math: a view 1080 wide
			// and 540 high asks for 640x320. The route extra is appended right after the path
			// style, so it must hold the rest of the path value.
			urldisplay = "https://maps.googleapis.com/maps/api/staticmap?size=640x"+bmImage.getHeight()*640/bmImage.getWidth()+"&path=color:0x0f2DBAE4|weight:5"+getIntent().getExtras().getString("route");
			Log.d("iTaxi",urldisplay);
			
			Bitmap bitmap = null;
			try {
				// Only spaces are escaped; any other characters in the route go into the URL
				// unchanged.
				urldisplay = urldisplay.replace(" ", "%20");
				Log.d("iTaxi", "StartLoad: " + urldisplay);
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);

				if (bitmap != null) {
					Log.d("iTaxi", "FinishLoad: " + urldisplay);
				} else
					Log.d("iTaxi", "FinishLoad ERROR ");

			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
			// This is null when the request or decoding fails. onPostExecute still passes it on,
			// which clears whatever the ImageView showed.
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				bmImage.setImageBitmap(result);
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
		}
	}

    
    private class DownloadDriverPhotoTask extends AsyncTask<String, Void, Bitmap>{
		ImageView bmImage;
		String APPID ="";
		public DownloadDriverPhotoTask(ImageView bmImage, Context ctx) {
			this.bmImage = bmImage;
			// APPID is read from resources at construction, on the main thread; the URL this task
			// loads already includes it.
			APPID = ctx.getResources().getString(R.string.APPID);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			
			Bitmap bitmap = null;
			try {
				urldisplay = urldisplay.replace(" ", "%20");
				Log.d("iTaxi", "StartLoad: " + urldisplay);
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);

				if (bitmap != null) {
					Log.d("iTaxi", "FinishLoad: " + urldisplay);
				} else
					Log.d("iTaxi", "FinishLoad ERROR ");

			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// Unlike the map task, a failed load leaves the ImageView's current image in
				// place.
				if(result!=null)
					bmImage.setImageBitmap(result);
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
		}
	}
}
