/*
 * Shows the taxi order's optional requirements and car class so the user can pick them, and hands
 * the choice back to the calling screen. The requirement list is first filled from the local
 * order-history store, and a "GetEquip" request is started at once. When the handler gets the
 * reply it rebuilds the list, saves it locally and marks the requirements that came in the launch
 * extras as active. Tapping a row flips its active flag, and three dialogs edit the child-seat,
 * animal and coupon items. Back packs the chosen car class and the Ext_ID of every active
 * requirement into the result.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class mAddOptEquip extends Activity {

	/**
	 * Adapter that draws EquipList; each handler that changes an item's flags calls
	 * notifyDataSetChanged on it so the row redraws.
	 */
	TAdapterEquip EquipAdapter;
	/**
	 * The requirements shown in the list; the handler clears and refills it, so an item object
	 * lives only until the next server reply.
	 */
	ArrayList<EquipItem> EquipList = new ArrayList<EquipItem>();
	/**
	 * Ext_IDs taken from the launch extras; UpdateSelRequirements applies them again after each
	 * refill, because refilled items start out inactive.
	 */
	ArrayList<String> OrderRequirements = null;
	AdapterView.OnItemClickListener ClickEquipItem = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position from the ListView indexes EquipList directly, which holds because the
			// adapter is built on this same list.
			EquipItem EquipItem = EquipList.get(position);
			Log.d("iTaxi", "Equip: "+EquipItem.Name+" "+EquipItem.EquipActive);
			if (EquipItem.EquipActive) EquipItem.EquipActive = false; else EquipItem.EquipActive = true;
			EquipAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Ids passed to onCreateDialog to choose which dialog it builds.
	 */
	final int      DIALOG_child_chair = 1;
	final int      DIALOG_animal_transport = 2;
	final int      DIALOG_coupon = 3;
	/**
	 * The position in this array is the value kept in ParamEquip2, so 0 always means no child
	 * seat.
	 */
	String[] child_chair_list = { "Не нужно", "0-1 года", "1-4 лет", "4-7 лет", "7-10 лет" };
	/**
	 * Points at the text field of whichever comment dialog was built last; each dialog is removed
	 * when it closes, so the next one builds afresh and this field follows it.
	 */
	EditText add_comment_equip = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_equipment);

		setTitle(R.string.wishes);

		DBHistoryOrder HistoryOrder = new DBHistoryOrder(this);
		// Fills the list from the local store so rows show up before the server replies.
		HistoryOrder.LoadRequirements(EquipList);

		EquipAdapter = new TAdapterEquip(this,EquipList);
		ListView lvMain = (ListView) findViewById(R.id.list_street_db);
		lvMain.setAdapter(EquipAdapter);
		lvMain.setOnItemClickListener(ClickEquipItem);

		ToggleButton TB;
		TB = (ToggleButton) findViewById(R.id.CarClassEconom);
		TB.setOnClickListener(ClassCarClickListener);
		TB = (ToggleButton) findViewById(R.id.CarClassComfort);
		TB.setOnClickListener(ClassCarClickListener);
		TB = (ToggleButton) findViewById(R.id.CarClassBusiness);
		TB.setOnClickListener(ClassCarClickListener);

		Intent intent = getIntent();
		if (intent!=null) {
			Bundle ParamLaunch = intent.getExtras();
			//Отображаем в интерфейсе установку класса автомобиля
			((ToggleButton) findViewById(R.id.CarClassEconom)).setChecked(ParamLaunch.getBoolean("CarClassEconom"));
			((ToggleButton) findViewById(R.id.CarClassComfort)).setChecked(ParamLaunch.getBoolean("CarClassComfort"));
			((ToggleButton) findViewById(R.id.CarClassBusiness)).setChecked(ParamLaunch.getBoolean("CarClassBusiness"));
			//Получаем требования
			TaskOrderUnit AddOrderUnit = new TaskOrderUnit(this, handler );
			// The three car-class flags go to the request as the strings "true" or "false"; the
			// reply comes back through the handler.
			AddOrderUnit.execute("GetEquip", ""+ParamLaunch.getBoolean("CarClassEconom"), ""+ParamLaunch.getBoolean("CarClassComfort"), ""+ParamLaunch.getBoolean("CarClassBusiness") );
			OrderRequirements = ParamLaunch.getStringArrayList("Requirements");
			// Marks the launch selection against the cached items right away; the handler marks it
			// again once the server list arrives.
			UpdateSelRequirements();
			EquipAdapter.notifyDataSetChanged();
			Log.d("iTaxi", "Start3");
		} else {
			TaskOrderUnit AddOrderUnit = new TaskOrderUnit(this, handler );
			// Without launch extras all three car classes are sent as "True".
			AddOrderUnit.execute("GetEquip", "True", "True", "True" );
		}

	} //onCreate

	/**
	 * Sets EquipActive on each list item whose Ext_ID is in OrderRequirements. It only turns flags
	 * on and never off, and it skips IDs that match nothing in the list.
	 */
	private void UpdateSelRequirements() {
		if (OrderRequirements == null) return;
		//Микруем все требования и помечаем их какие отмечены галочкой
		for (int i = 0; i < OrderRequirements.size(); i++){
			EquipItem equipItem = GetEquipExt_ID(OrderRequirements.get(i));
			if (equipItem!=null)
				equipItem.EquipActive = true;
		}
	}

	/**
	 * Linear search by Ext_ID that returns the first match, or null when none matches.
	 */
	EquipItem GetEquipExt_ID(String Ext_ID) {
		//Ищим среди требовнаий требование с таким внешним ID
		for (int i = 0; i < EquipList.size(); i++){
			EquipItem EquipItem = EquipList.get(i);
			if (EquipItem.Ext_ID.equals(Ext_ID)) return EquipItem;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		Intent mIntent = new Intent();
		Bundle mBundle = new Bundle();

		ToggleButton TB;
		TB = (ToggleButton) findViewById(R.id.CarClassEconom);
		mBundle.putBoolean("CarClassEconom", TB.isChecked());
		TB = (ToggleButton) findViewById(R.id.CarClassComfort);
		mBundle.putBoolean("CarClassComfort", TB.isChecked());
		TB = (ToggleButton) findViewById(R.id.CarClassBusiness);
		mBundle.putBoolean("CarClassBusiness", TB.isChecked());
		//Подготавливаем список требований для передачи назад.
		ArrayList<String> Requirements = new ArrayList<String>();
		// Only active items are returned, so an empty list means nothing was chosen.
		for (int i = 0; i < EquipList.size(); i++){
			EquipItem EquipItem = EquipList.get(i);
			if (EquipItem.EquipActive)
				Requirements.add(EquipItem.Ext_ID);
		}
		mBundle.putStringArrayList("Requirements", Requirements);
		mIntent.putExtras(mBundle);
		// Result code 4 is what the caller gets with the car-class flags and the "Requirements"
		// list.
		setResult(4, mIntent);
		finish();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only messages with arg1 3 are looked at, and of those only a "GetEquip" reply with
			// arg2 10 is parsed.
			if ( message.arg1==3 ) {
				Bundle data = message.getData();
				if (data==null) return;
				if ( data.getString("ActionName").equals("GetEquip") && message.arg2==10) {
					//Получили список требований
					Log.d("iTaxi", "GetEquip");
					Log.d("iTaxi", data.getString("MessageText"));
					try {
						// MessageText must be a JSON array of objects that each have ID, Ext_ID,
						// Name and SysName; a missing key throws JSONException, which is logged,
						// and the items added so far stay in the list.
						JSONArray jarray = new JSONArray(data.getString("MessageText"));
						EquipList.clear();
						for (int i =0; i<jarray.length();i++){
							EquipItem equipItem = new EquipItem();
							equipItem.ID = jarray.getJSONObject(i).getString("ID");
							equipItem.Ext_ID = jarray.getJSONObject(i).getString("Ext_ID");
							equipItem.Name = jarray.getJSONObject(i).getString("Name");
							equipItem.SysName = jarray.getJSONObject(i).getString("SysName");
							EquipList.add(equipItem);
							Log.d("iTaxi", "Add:" + equipItem.Name + " Ext_ID:"+ equipItem.Ext_ID);
						}
						//Сохраняем в локальной БД для истории заказов
						DBHistoryOrder HistoryOrder = new DBHistoryOrder(mAddOptEquip.this);
						// The refilled list is saved locally so the next launch starts with it.
						HistoryOrder.SaveRequirements(EquipList);
						// New items start inactive, so this brings back the selection from the
						// launch extras; flags the user changed before the reply are not carried
						// over.
						UpdateSelRequirements();
						EquipAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						Log.e("iTaxi", e.getMessage());
					} //try
				} //if
			} //if
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Makes the three toggles act like a radio group: all are cleared and then the clicked one is
	 * checked, so clicking the one already checked leaves it checked.
	 */
	View.OnClickListener ClassCarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((ToggleButton) findViewById(R.id.CarClassEconom)).setChecked(false);
			((ToggleButton) findViewById(R.id.CarClassComfort)).setChecked(false);
			((ToggleButton) findViewById(R.id.CarClassBusiness)).setChecked(false);
			((ToggleButton) v).setChecked(true);
		}
	};

	CompoundButton.OnCheckedChangeListener ChangeCarClass = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			((ToggleButton) findViewById(R.id.CarClassEconom)).setChecked(false);
			((ToggleButton) findViewById(R.id.CarClassComfort)).setChecked(false);
			((ToggleButton) findViewById(R.id.CarClassBusiness)).setChecked(false);
			buttonView.setChecked(true);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		EquipItem EquipItemUnit;
		switch (id) {
			case DIALOG_child_chair:
				final AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle( R.string.child_chair );

				// GetEquipUnit looks up the item by NameEquip; ParamEquip2 preselects the stored
				// age range, for example 2 for "1-4 лет".
				EquipItemUnit = GetEquipUnit("child_chair");
				adb.setSingleChoiceItems( child_chair_list, EquipItemUnit.ParamEquip2, ClickChildChair);
				return adb.create();
			case DIALOG_animal_transport:
				final AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
				adb2.setTitle(null);
				LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_form, null);
				add_comment_equip = (EditText)view.findViewById(R.id.add_comment_equip);

				// The comment field starts with the ParamEquip text saved for this item.
				EquipItemUnit = GetEquipUnit("animal_transport");
				add_comment_equip.setText(EquipItemUnit.ParamEquip);

				adb2.setTitle("Комментарий");
				adb2.setView(view);
				adb2.setPositiveButton("Применить", CloseDialogAddComment_animal_transport);
				adb2.setNegativeButton("Отмена", CloseDialogAddComment_animal_transport);
				return adb2.create();
			case DIALOG_coupon:
				final AlertDialog.Builder adb3 = new AlertDialog.Builder(this);
				adb3.setTitle(null);
				LinearLayout view3 = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_form, null);
				add_comment_equip = (EditText)view3.findViewById(R.id.add_comment_equip);

				EquipItemUnit = GetEquipUnit("coupon");
				add_comment_equip.setText(EquipItemUnit.ParamEquip);

				adb3.setTitle("Номер купона или дисконтной карты");
				adb3.setView(view3);
				adb3.setPositiveButton("Применить", CloseDialogAddComment_coupon);
				adb3.setNegativeButton("Отмена", CloseDialogAddComment_coupon);
				return adb3.create();
		}
		return null;
	}

	/**
	 * Called when an age row is tapped. It saves the position in ParamEquip2; position 0 turns the
	 * item off and sets "Не нужно", and 1 to 4 turn it on and copy the row text. For example,
	 * tapping "7-10 лет" stores 4 and that label. Removing the dialog makes onCreateDialog build
	 * it again next time with the new preselection.
	 */
	DialogInterface.OnClickListener ClickChildChair = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListView lv = ((AlertDialog)dialog).getListView();

			EquipItem EquipItemUnit = GetEquipUnit("child_chair");
			EquipItemUnit.ParamEquip2 = lv.getCheckedItemPosition();

			switch (lv.getCheckedItemPosition()) {
				case 0:
					EquipItemUnit.EquipActive = false;
					EquipItemUnit.ParamEquip = "Не нужно";
					break;
				case 1:
					EquipItemUnit.EquipActive = true;
					EquipItemUnit.ParamEquip = child_chair_list[lv.getCheckedItemPosition()];
					break;
				case 2:
					EquipItemUnit.EquipActive = true;
					EquipItemUnit.ParamEquip = child_chair_list[lv.getCheckedItemPosition()];
					break;
				case 3:
					EquipItemUnit.EquipActive = true;
					EquipItemUnit.ParamEquip = child_chair_list[lv.getCheckedItemPosition()];
					break;
				case 4:
					EquipItemUnit.EquipActive = true;
					EquipItemUnit.ParamEquip = child_chair_list[lv.getCheckedItemPosition()];
					break;
			}

			EquipAdapter.notifyDataSetChanged();
			removeDialog(DIALOG_child_chair);
		}
	};
	DialogInterface.OnClickListener CloseDialogAddComment_animal_transport = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EquipItem EquipItemUnit = GetEquipUnit("animal_transport");
			// -1 is DialogInterface.BUTTON_POSITIVE: Apply turns the item on and stores the typed
			// text, while Cancel turns it off and keeps the old text.
			if ( which == -1  ) {
				EquipItemUnit.EquipActive = true;
				EquipItemUnit.ParamEquip = add_comment_equip.getText().toString();
			} else {
				EquipItemUnit.EquipActive = false;
			}
			EquipAdapter.notifyDataSetChanged();
			removeDialog(DIALOG_animal_transport);
		}
	};

	DialogInterface.OnClickListener CloseDialogAddComment_coupon = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			EquipItem EquipItemUnit = GetEquipUnit("coupon");
			// Same rule as the animal dialog: Apply (-1) turns the coupon item on with the typed
			// number, and Cancel turns it off.
			if ( which == -1  ) {
				EquipItemUnit.EquipActive = true;
				EquipItemUnit.ParamEquip = add_comment_equip.getText().toString();
			} else {
				EquipItemUnit.EquipActive = false;
			}
			EquipAdapter.notifyDataSetChanged();
			removeDialog(DIALOG_coupon);
		}
	};

	/**
	 * Finds an item by NameEquip, not Ext_ID, and returns the first match, or null when none
	 * matches.
	 */
	EquipItem GetEquipUnit(String EquipName) {
		//Ищем требование по его системному имени
		for (int i = 0; i < EquipList.size(); i++){
			EquipItem EquipItemUnit = EquipList.get(i);
			if (EquipItemUnit.NameEquip.equals(EquipName)) return EquipItemUnit;
		}
		return null;
	}

	//Стандартные функции формы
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
		// The action-bar home arrow closes the screen without setting a result, unlike Back, which
		// returns the choices.
		if (id == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
} //Class
