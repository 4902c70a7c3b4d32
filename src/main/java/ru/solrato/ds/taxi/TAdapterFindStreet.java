/*
 * Adapter for street search results. Each element of the Object list is cast to TBuildingInfo and
 * shown as the street name plus a place line built from the locality and the region.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TAdapterFindStreet extends BaseAdapter{
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Object> objects;

    TAdapterFindStreet(Context context, ArrayList<Object> products) {
        ctx = context;
        objects = products;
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
        if (view == null) {
            view = lInflater.inflate(R.layout.item_popup_street_info, parent, false);
        }

        // Every element must be a TBuildingInfo, or this cast throws.
        TBuildingInfo p = getBuildingInfo(position);

        // заполняем Название
        ((TextView) view.findViewById(R.id.text_view_street_item)).setText(p.ThoroughfareName);

        // заполняем Место
        String OtherStreetInfo=p.LocalityName;

        // If LocalityName is empty, AdminRegion is shown alone. If both are set, "Kazan" and
        // "Tatarstan" give "Kazan-Tatarstan". If only LocalityName is set, it is shown alone. The
        // calls need non-null fields, which the TBuildingInfo defaults provide.
        if (OtherStreetInfo.equals("")) OtherStreetInfo=p.AdminRegion;
             else
            if (!p.AdminRegion.equals("")) OtherStreetInfo=p.LocalityName+"-"+p.AdminRegion;

        ((TextView) view.findViewById(R.id.text_view_admin_region)).setText(OtherStreetInfo);


        return view;
    }

    // адрес по позиции
    TBuildingInfo getBuildingInfo(int position) {
        return ((TBuildingInfo) getItem(position));
    }


}
