/*
 * Adapter for past orders. It fills each row from a TItemHistoryOrder and loads two images per
 * order on demand. getView shows the time, car make and model, and price as HTML, then starts at
 * most one route-map download and one driver-photo download per item, each guarded by the item's
 * start flag. Each AsyncTask decodes its bitmap off the UI thread, stores it in the item and calls
 * notifyDataSetChanged, so later getView calls draw the cached bitmap instead of fetching it
 * again. A failed load leaves the bitmap null with the flag still set, so it is not retried.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class TAdapterHistoryOrder extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Object> objects;
    Handler handler=null;

    TAdapterHistoryOrder(Context context, ArrayList<Object> products, Handler _handler) {
        ctx = context;
        objects = products;
        handler=_handler;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }


    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Elements must be TItemHistoryOrder, or this cast throws.
        TItemHistoryOrder ItemHistoryOrder = (TItemHistoryOrder) getItem(position);

        if (view == null) {
            view = lInflater.inflate(R.layout.item_history_order_n1, parent, false);
        }
        ImageView RouteMap;
        ImageView driver_photo;
        TextView Param;
        RouteMap=(ImageView) view.findViewById(R.id.route_map);
        driver_photo=(ImageView) view.findViewById(R.id.driver_photo);


        Param = (TextView) view.findViewById(R.id.time_order);
        Param.setText(Html.fromHtml(ItemHistoryOrder.tp));

        Param = (TextView) view.findViewById(R.id.marka_model);
        Param.setText(Html.fromHtml(ItemHistoryOrder.tmarka+" "+ItemHistoryOrder.tmodel));

        Param = (TextView) view.findViewById(R.id.money);
        Param.setText(Html.fromHtml(ItemHistoryOrder.money));

        // Set on every call, so a recycled row's old map is replaced, or cleared while MainRoute
        // is still null.
        RouteMap.setImageBitmap(ItemHistoryOrder.MainRoute);

        // Waits until the ImageView has a width, because the request size comes from its aspect
        // ratio. Before layout the width is 0, so the load starts on a later getView.
        if ((ItemHistoryOrder.MainRoute==null)&&(RouteMap.getWidth()!=0)&&(ItemHistoryOrder.StartLoadMainRoute==0)) {
            // Keeps the view's aspect ratio at a fixed width of 640, using integer division. A
            // 320x160 view gives h = 640*160/320 = 320, so the request asks for size 640x320.
            int h=640*RouteMap.getHeight()/RouteMap.getWidth();
            // route is appended verbatim after the path style, so it must already be in the map
            // service's path format.
            new DownloadImageTask(RouteMap, ItemHistoryOrder).execute("https://maps.googleapis.com/maps/api/staticmap?size=640x"+h+"&path=color:0x0f2DBAE4|weight:5"+ItemHistoryOrder.route);
            ItemHistoryOrder.StartLoadMainRoute=1;//не допустить двойной загрузки
        };

        if ((ItemHistoryOrder.DriverPhoto==null)&&(RouteMap.getWidth()!=0)&&(ItemHistoryOrder.StartDriverPhoto==0)) {
            // The photo request carries the APPID string resource and the order's puuid, and it is
            // guarded by its own start flag.
            new DownloadDriverPhotoTask(driver_photo, ItemHistoryOrder, ctx).execute("https://server2.taxi-service.example/GetPhotoDriver/?APPID="+ctx.getResources().getString(R.string.APPID)+"&UUID="+ItemHistoryOrder.puuid);
            ItemHistoryOrder.StartDriverPhoto=1;//не допустить двойной загрузки
        };

        // The profile drawable is shown until the photo arrives, and stays if the load fails.
        if (ItemHistoryOrder.DriverPhoto==null)
        driver_photo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.profile));
            else
                driver_photo.setImageBitmap(ItemHistoryOrder.DriverPhoto);

        return view;
    }

    /**
     * Loads the route map for one item into the ImageView captured when the task was created.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        TItemHistoryOrder ItemHistoryOrder;

        public DownloadImageTask(ImageView bmImage, TItemHistoryOrder _ItemHistoryOrder) {
            this.bmImage = bmImage;
            ItemHistoryOrder=_ItemHistoryOrder;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // Only spaces are escaped; every other character is sent as it is.
                urldisplay=urldisplay.replace(" ","%20");
                Log.d("iTaxi","StartLoad: "+urldisplay);
                InputStream in = new URL(urldisplay).openStream();
                // decodeStream returns null for data it can't decode. That case is logged as an
                // error and returned, just like a failed connection.
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap!=null)
                    Log.d("iTaxi","FinishLoad: "+urldisplay);
                else
                    Log.d("iTaxi","FinishLoad ERROR ");
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                bmImage.setImageBitmap(result);
                ItemHistoryOrder.MainRoute=(result);
                // Triggers another round of getView, which now finds MainRoute set, or finds it
                // still null with the flag set.
                notifyDataSetChanged();
            } catch (Exception ex) { Log.e("iTaxi",ex.getMessage()); };//Ошибка получения маршрута
        }
    }
    /**
     * Same flow as DownloadImageTask, but the result is stored in DriverPhoto.
     */
    private class DownloadDriverPhotoTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String APPID="";
        TItemHistoryOrder ItemHistoryOrder;

        public DownloadDriverPhotoTask(ImageView bmImage, TItemHistoryOrder _ItemHistoryOrder, Context ctx) {
            this.bmImage = bmImage;
            ItemHistoryOrder=_ItemHistoryOrder;
            this.APPID = ctx.getResources().getString(R.string.APPID);
        }


        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                urldisplay=urldisplay.replace(" ","%20");
                Log.d("iTaxi","StartLoad: "+urldisplay);
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap!=null)
                    Log.d("iTaxi","FinishLoad: "+urldisplay);
                else
                    Log.d("iTaxi","FinishLoad ERROR ");
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            try {
                bmImage.setImageBitmap(result);
                ItemHistoryOrder.DriverPhoto=(result);
                notifyDataSetChanged();
            } catch (Exception ex) { Log.e("iTaxi",ex.getMessage()); };//Ошибка получения фото водителя
        }
    }

}
