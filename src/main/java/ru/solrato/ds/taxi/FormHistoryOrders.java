/*
 * Lists the user's past orders from a JSON array cached in the default SharedPreferences under
 * "HistroyListOrders", and opens FormDetailOrderInfo for a tapped order. onCreate first draws
 * whatever is cached, then marks the list header as loading and starts TaskOrderUnit with
 * "GetHistoryOrdersN1". When the handler gets a completion for that action with arg2 of 10, it
 * stores the reply text as the new cache and rebuilds the list from it. The rebuild also updates
 * the header with the order count. HistoryListOrders is the list the adapter shows; it is changed
 * only on the main thread, and each change is followed by notifyDataSetChanged.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FormHistoryOrders extends Activity {
		
	/**
	 * The adapter and the activity share one list object. UpdateHistroyListOrders refills it in
	 * place instead of replacing it, so the adapter keeps seeing the current items.
	 */
	TAdapterHistoryOrder AdapterHistoryOrder = null;
	ArrayList<Object> HistoryListOrders = new ArrayList<Object>();
	/**
	 * Header row holding the progress bar and the status text; it is not selectable, and it shifts
	 * item positions by one.
	 */
	View ViewHeaderArchive = null;
	SharedPreferences sp  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.form_history_orders);
		
		setTitle(getString(R.string.InfoMessage28));
		
		AdapterHistoryOrder = new TAdapterHistoryOrder(this, HistoryListOrders, null);
        ListView lvMain = (ListView) findViewById(R.id.history_listView);
        ViewHeaderArchive = getLayoutInflater().inflate(R.layout.item_header_load_progress, null);
        // The header is added before setAdapter, as ListView requires on older platform versions.
        lvMain.addHeaderView(ViewHeaderArchive, null, false);
        lvMain.setAdapter(AdapterHistoryOrder);
        
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position is shifted by one because of the header view
                TItemHistoryOrder ItemHistoryOrder =(TItemHistoryOrder) HistoryListOrders.get(position-1);
                
    			// Every field of the tapped order is copied into extras under its own name;
    			// FormDetailOrderInfo reads its text fields, route and puuid by these keys.
    			Intent intent = new Intent(FormHistoryOrders.this, FormDetailOrderInfo.class);
    			intent.putExtra("tp",ItemHistoryOrder.tp);
    			intent.putExtra("money",ItemHistoryOrder.money);
    			intent.putExtra("os",ItemHistoryOrder.os);
    			intent.putExtra("typepay",ItemHistoryOrder.typepay);
    			intent.putExtra("start",ItemHistoryOrder.start);
    			intent.putExtra("stop",ItemHistoryOrder.stop);
    			intent.putExtra("numzakaz",ItemHistoryOrder.numzakaz);
    			intent.putExtra("dist",ItemHistoryOrder.dist);
    			intent.putExtra("puuid",ItemHistoryOrder.puuid);
    			intent.putExtra("pname",ItemHistoryOrder.pname);
    			intent.putExtra("tmodel",ItemHistoryOrder.tmodel);
    			intent.putExtra("tmarka",ItemHistoryOrder.tmarka);
    			intent.putExtra("tuuid",ItemHistoryOrder.tuuid);
    			intent.putExtra("route",ItemHistoryOrder.route);
    			intent.putExtra("dci",ItemHistoryOrder.dci);
    			startActivity(intent);
            }});
        
        // The cached list is drawn first so old orders appear at once. The loading state is set
        // afterwards because a successful update hides the progress bar; in the other order it
        // would overwrite the loading text.
        UpdateHistroyListOrders();
        ProgressBar progressBar_load = ((ProgressBar) ViewHeaderArchive.findViewById(R.id.progressBar_load));
		progressBar_load.setVisibility(View.VISIBLE);
		
		TextView header_info_load_text = ((TextView)ViewHeaderArchive.findViewById(R.id.header_info_load_text));
		header_info_load_text.setText(getString(R.string.InfoMessage39));
        
		// The request starts after the header shows the loading state. If the reply comes back
		// with any arg2 other than 10, only a toast is shown and the header keeps its loading
		// state.
		TaskOrderUnit AddOrderUnit = new TaskOrderUnit(this, handler);
		AddOrderUnit.execute("GetHistoryOrdersN1", "", "");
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
    
    private final Handler handler = new Handler() {	
		@Override
		public void handleMessage(Message message){
			if(message.arg1 == 3) { // Задача выполнена
				Bundle data=message.getData();
				if(data == null) return;
				Log.d("iTaxi", "Вх...=>"+data.getString("ActionName"));
				// Every completion must carry ActionName, since equals is called on whatever
				// getString returns.
				if(data.getString("ActionName").equals("GetHistoryOrdersN1")) {
					if(message.arg2 == 10) {
						Log.e("iTaxi", data.getString("MessageText"));
						// The reply is written to the cache before the rebuild, which reads it
						// back from SharedPreferences. If the reply isn't a JSON array, the list
						// keeps its previous items.
						SaveParameter("HistroyListOrders", data.getString("MessageText"));
						UpdateHistroyListOrders();	
					}
					else {
						Toast.makeText(FormHistoryOrders.this, "Handler Arg1:"+message.arg1+" Arg2:"+message.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
					}
				}
			}	
		}
    };
    
    /**
     * Rebuilds the list from the cached JSON array string. The list is cleared only after the
     * string parses as an array. Each element must have all fifteen keys; getString throws on a
     * missing one, and the rest of the loop and the header update are skipped, while the adapter
     * is still told of the change.
     */
    private void UpdateHistroyListOrders() {
    	// With no cache yet the default is an empty string, which JSONArray rejects. On first
    	// launch the list therefore stays empty and the header keeps its loading text until the
    	// server reply arrives.
    	String HistoryList = sp.getString("HistroyListOrders", "");
    	try {
			JSONArray jarray = new JSONArray(HistoryList);
			HistoryListOrders.clear();
			for(int i=0; i<jarray.length(); i++) {
				TItemHistoryOrder ItemHistoryOrder = new TItemHistoryOrder();
				ItemHistoryOrder.tp = jarray.getJSONObject(i).getString("tp");
				ItemHistoryOrder.money = jarray.getJSONObject(i).getString("money");
				ItemHistoryOrder.os = jarray.getJSONObject(i).getString("os");
				ItemHistoryOrder.typepay = jarray.getJSONObject(i).getString("typepay");
				ItemHistoryOrder.start = jarray.getJSONObject(i).getString("start");
				ItemHistoryOrder.stop = jarray.getJSONObject(i).getString("stop");
				ItemHistoryOrder.numzakaz = jarray.getJSONObject(i).getString("numzakaz");
				ItemHistoryOrder.dist = jarray.getJSONObject(i).getString("dist");
				ItemHistoryOrder.puuid = jarray.getJSONObject(i).getString("puuid");
				ItemHistoryOrder.pname = jarray.getJSONObject(i).getString("pname");
				ItemHistoryOrder.tmodel = jarray.getJSONObject(i).getString("tmodel");
				ItemHistoryOrder.tmarka = jarray.getJSONObject(i).getString("tmarka");
				ItemHistoryOrder.tuuid = jarray.getJSONObject(i).getString("tuuid");
				ItemHistoryOrder.route = jarray.getJSONObject(i).getString("route");
				ItemHistoryOrder.dci = jarray.getJSONObject(i).getString("dci");
				HistoryListOrders.add(ItemHistoryOrder);
			}
			
			AdapterHistoryOrder.notifyDataSetChanged();
			ProgressBar progressBar_load = ((ProgressBar) ViewHeaderArchive.findViewById(R.id.progressBar_load));
			progressBar_load.setVisibility(View.INVISIBLE);
			
			TextView header_info_load_text = ((TextView)ViewHeaderArchive.findViewById(R.id.header_info_load_text));
			// The count replaces the @P1 placeholder, so 12 parsed orders turn "@P1" into "12".
			header_info_load_text.setText(getString(R.string.InfoMessage40).replace("@P1", String.valueOf(HistoryListOrders.size())));
			
		} catch (JSONException e) {
			Log.e("iTaxi",e.getMessage());
			AdapterHistoryOrder.notifyDataSetChanged();
		}
    	
	}
    
    private void SaveParameter(String KEY, String Values) {
		SharedPreferences.Editor Val = sp.edit();
		Val.putString(KEY, Values);
		// commit writes synchronously and returns before UpdateHistroyListOrders reads the key, so
		// the rebuild sees the new value.
		Val.commit();
	}
}
