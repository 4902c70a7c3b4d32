/*
 * Backs a list view with one row per EquipItem, showing its Name and a Switch set from
 * EquipActive. The list is kept by reference, so changes the caller makes show up after
 * notifyDataSetChanged, and item ids are just positions.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class TAdapterEquip extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<EquipItem> ListEquip;

    TAdapterEquip(Context context, ArrayList<EquipItem> _ListEquip) {
        ctx = context;
        ListEquip=_ListEquip;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return ListEquip.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return ListEquip.get(position);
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
        if (view == null) {
            // A row is inflated only when no recycled view is passed in; otherwise the recycled
            // row's name and switch are overwritten.
            view = lInflater.inflate(R.layout.add_item_equip, parent, false);
        }

        EquipItem equip = getEquip(position);

        // заполняем Название
        ((TextView) view.findViewById(R.id.EquipName)).setText(equip.Name);

        // заполняем
        Switch EquipEnable=(Switch) view.findViewById(R.id.EquipEnable);
        // The switch is only set here. No listener is attached, so this adapter writes no taps
        // back to EquipItem.
        EquipEnable.setChecked(equip.EquipActive);

        return view;
    }

    // оборудование по позиции
    EquipItem getEquip(int position) {
        return ((EquipItem) getItem(position));
    }


}
