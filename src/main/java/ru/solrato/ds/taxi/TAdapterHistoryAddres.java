/*
 * Adapter for saved addresses. Each row shows "street, house number" and the comment of a
 * TBuildingInfo. Tapping a row's edit icon posts a Message to the handler the caller supplied,
 * with arg1 2 and arg2 the row position taken from the icon's tag, so the handler's owner decides
 * what to do for that item.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class TAdapterHistoryAddres extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Object> objects;
    /**
     * Receives the edit-icon messages and must be non-null before any icon is tapped.
     */
    Handler handler=null;

    TAdapterHistoryAddres(Context context, ArrayList<Object> products, Handler _handler) {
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

    View.OnClickListener OnClick_item_history_button1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("iTaxi","Выбрали из списка "+v.getTag());
        }
    };

    View.OnClickListener OnClick_item_history_button2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("iTaxi","Показать меню "+v.getTag());
            // The message has what 0 and no data. The receiver tells it apart by arg1 2 and reads
            // the position from arg2.
            Message ResendMSG=new Message();
            ResendMSG.arg1=2;
            // The tag is the boxed position set in getView, unboxed here. A view without an
            // Integer tag would make this throw.
            ResendMSG.arg2=(int)v.getTag();//позиция в списке
            handler.sendMessage(ResendMSG);
        }
    };

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_history_addr, parent, false);
        }
        // кнопка в списке; позиция обновляется и для переиспользованных строк
        ImageView icon_edit_addrr=(ImageView) view.findViewById(R.id.icon_edit_addrr);
        icon_edit_addrr.setTag(Integer.valueOf(position));
        // One listener instance is shared by every row. It knows which row was tapped only through
        // the tag.
        icon_edit_addrr.setOnClickListener(OnClick_item_history_button2);

        TextView FullTextHistoryAddr=null;
        if (FullTextHistoryAddr==null) FullTextHistoryAddr=(TextView) view.findViewById(R.id.FullTextHistoryAddr);

        TextView CommentHistoryAddr=null;
        // Both views are looked up on every call. In the code below, ThoroughfareName "Lenina"
        // with PremiseNumber "5" shows "Lenina, 5", and Comment is shown as it is.
        if (CommentHistoryAddr==null) CommentHistoryAddr=(TextView) view.findViewById(R.id.CommentHistoryAddr);

        // адрес
        TBuildingInfo p = getBuildingInfo(position);

        // заполняем улицу и номер дома
        FullTextHistoryAddr.setText(p.ThoroughfareName+", "+p.PremiseNumber);
        // комментарий к адресу
        CommentHistoryAddr.setText(p.Comment);

        return view;
    }

    // адрес по позиции
    TBuildingInfo getBuildingInfo(int position) {
        return ((TBuildingInfo) getItem(position));
    }

}
