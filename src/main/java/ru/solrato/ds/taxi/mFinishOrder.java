/*
 * Runs the end-of-trip screen: it shows the car, fare and driver from the launch extras, takes a
 * rating and comment, and sends them as a "FeedBackOrder" request. Each time it resumes it starts
 * two background downloads, a static route map and the driver photo. If the extras carry a payment
 * link, it opens that link in a viewer once. The feedback button closes the screen after sending.
 */
package ru.solrato.ds.taxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class mFinishOrder extends Activity {

	String UUID_ID="";
	String URLWebMoney="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_finish_order);

		setTitle("Оценка и оплата");


		Intent intent = getIntent();
		Bundle ParamLaunch = intent.getExtras();
		// The order UUID is kept because the feedback request needs it after onCreate has
		// returned.
		UUID_ID = ParamLaunch.getString("UUID_ID");

		((TextView) findViewById(R.id.marka)).setText(ParamLaunch.getString("tmarka"));
		((TextView) findViewById(R.id.model)).setText(ParamLaunch.getString("tmodel"));
		((TextView) findViewById(R.id.money)).setText(ParamLaunch.getString("extra"));
		((TextView) findViewById(R.id.pname)).setText(ParamLaunch.getString("pname"));

		Button button = (Button) findViewById(R.id.add_card_button);
		button.setTag(1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					RatingBar RatingBarFeedBack = (RatingBar) findViewById(R.id.feedback_rating);
					EditText feedback_comment = (EditText) findViewById(R.id.feedback_comment);
					// No handler is passed, so nothing here waits for the reply; the form closes
					// right after the request starts.
					TaskOrderUnit AddOrderUnit = new TaskOrderUnit(mFinishOrder.this, null );
					AddOrderUnit.execute("FeedBackOrder", UUID_ID, ""+RatingBarFeedBack.getProgress(), feedback_comment.getText().toString());
				} catch (Exception e) {
					Log.e("iTaxi", "Ошибка "+e.getMessage());
				}
				//Отзыв отправлен, закрываем эту форму
				finish();
			}
		});

		//Если есть ссылка на WebMoney
		URLWebMoney = ParamLaunch.getString("URLWebMoney", "");

	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.d("iTaxi", "onPause");
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			ImageView RouteMap = (ImageView) findViewById(R.id.route_map);
			ImageView driver_photo = (ImageView) findViewById(R.id.driver_photo);
			// The argument is not used; the task builds its own map URL from the view size and the
			// "route" extra.
			new DownloadImageTask(RouteMap).execute("");

			//Загружаем фото водителя
			new DownloadDriverPhotoTask(driver_photo, this).execute("https://photos.example/GetPhotoDriver/?APPID=" + getResources().getString(R.string.APPID) + "&UUID=" + getIntent().getExtras().getString("puuid"));

			if ( !URLWebMoney.equals("")) {
				Uri address = Uri.parse(URLWebMoney);
				Intent openlink = new Intent(Intent.ACTION_VIEW, address);
				startActivity(openlink);
				// Clearing the link means that returning from the browser, which calls onResume
				// again, does not open it a second time.
				URLWebMoney = "";
			}

		} catch (Exception e) {
			Log.e("iTaxi", e.getMessage());
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Builds a static-map URL whose aspect ratio matches the ImageView and decodes the
		 * response into a bitmap, or gives null if loading or decoding fails.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = "";
			urldisplay = urls[0];
			//Ждём, пока у картинки появится размер
			while(bmImage.getHeight()==0){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Width is fixed at 640 and height is scaled with integer math, for example a 1080x540
			// view gives 640*540/1080 = 320, so size=640x320; the "route" extra is added after the
			// path style.
			urldisplay = "https://maps.googleapis.com/maps/api/staticmap?size=640x"+640*bmImage.getHeight()/bmImage.getWidth()+"&path=color:0x0f2DBAE4|weight:5"+getIntent().getExtras().getString("route");
			Log.d("iTaxi", urldisplay);
			Bitmap bitmap = null;
			try {
				// Spaces are not allowed in a URL, so each is replaced with %20 before opening the
				// stream.
				urldisplay = urldisplay.replace(" ", "%20");
				Log.d("iTaxi", "StartLoad: " + urldisplay);
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				if (bitmap !=null)
					Log.d("iTaxi", "FinishLoad: "+urldisplay);
				else
					Log.d("iTaxi", "FinishLoad ERROR ");
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			try {
				// Runs on the UI thread; a null result clears the map image.
				bmImage.setImageBitmap(result);
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
		}
	}

	private class DownloadDriverPhotoTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String APPID="";

		public DownloadDriverPhotoTask(ImageView bmImage, Context ctx) {
			this.bmImage = bmImage;
			APPID = ctx.getResources().getString(R.string.APPID);
		}

		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];

			Bitmap bitmap = null;
			try {
				urldisplay = urldisplay.replace(" ", "%20");
				Log.d("iTaxi", "StartLoad: " + urldisplay);
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				if (bitmap !=null)
					Log.d("iTaxi", "FinishLoad: "+urldisplay);
				else
					Log.d("iTaxi", "FinishLoad ERROR ");
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			try {
				// Unlike the map task, a failed download leaves the current image in place.
				if (result!=null)
					bmImage.setImageBitmap(result);
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			}
		}
	}
}
