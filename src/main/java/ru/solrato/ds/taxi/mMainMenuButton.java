/*
 * Adapter that shows a list of MainButtonInfo items as rows with a title, a label and an image,
 * reusing recycled row views where it can. The checked-change listener reads the position from a
 * button's Integer tag and writes the checked state into that item's box field.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class mMainMenuButton extends BaseAdapter {

	Context ctx;
	LayoutInflater lInflater;
	ArrayList<MainButtonInfo> objects;

	mMainMenuButton(Context context, ArrayList<MainButtonInfo> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The position is the id, so ids are stable only while the list order stays the same.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The row is inflated only when there is no recycled view; a reused view has all three
			// fields set again below, so stale values do not carry over.
			view = lInflater.inflate(R.layout.main_item_button, parent, false);
		}
		MainButtonInfo p = getButtonInfo(position);

		((TextView) view.findViewById(R.id.EquipName)).setText(p.Title);
		((TextView) view.findViewById(R.id.EquipParam)).setText(p.Label);
		((ImageView) view.findViewById(R.id.EquipImage)).setImageResource(p.image);
		return view;
	}

	// пункт по позиции
	MainButtonInfo getButtonInfo(int position) {
		return ((MainButtonInfo) getItem(position));
	}

	CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			// The button's tag must hold its row position as an Integer; any other tag fails the
			// cast.
			getButtonInfo((Integer) buttonView.getTag()).box = isChecked;
		}
	};
}
