package ru.solrato.ds.taxi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// ****************************************************
// Вся магия в этом адаптере, который связывает данные и отображение
public class AdapterMainMenu extends BaseAdapter {
	/**
	 * Binds Item_main_menu entries to item_main_menu_icon rows; only Label is shown.
	 */
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Item_main_menu> objects;
    Handler  handler=null; 
    
	// Заполним Адаптер при его создании
    AdapterMainMenu(Context context, ArrayList<Item_main_menu> menuitem) {
    	Log.d("iTaxi","AM Create1");
		ctx = context;
		// Присоеденим данные к нашему адаптеру
		objects = menuitem;
    	Log.d("iTaxi","AM Create2");
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	Log.d("iTaxi","AM Create3");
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
		// The row id is the position itself.
		return position;
	}
 
	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// This is set only when a new row is inflated. For a recycled row it stays null and is
		// looked up below.
		TextView item_main_menu_label = null;
		Log.d("iTaxi","MM position:"+position);
		if (view == null) {
			view = lInflater.inflate(R.layout.item_main_menu_icon, parent, false); 
			
			// Находим в разметки ресурсы с иконками
			ImageView item_main_menu_icon = (ImageView) view.findViewById(R.id.item_main_menu_icon);
			// с надписью
			item_main_menu_label = (TextView) view.findViewById(R.id.item_main_menu_label);

			// Скрываем иконку и сохраним порядковый номер в её теге
			item_main_menu_icon.setVisibility(View.INVISIBLE);
			// The tag keeps the position at which the row was first inflated. A recycled row keeps
			// that old tag, so the tag need not equal the current position.
			item_main_menu_icon.setTag(Integer.valueOf(position));
		}
		
		// Это пункты меню
		if(item_main_menu_label==null)
			item_main_menu_label = (TextView) view.findViewById(R.id.item_main_menu_label);
		
		
		// заполняем переменные данными из адаптера 
		// position (извлечённой из пула метки)
		Item_main_menu p = (Item_main_menu)getItem(position); 
		
		// The text is set only when a TextView was found; otherwise the row keeps its previous
		// text.
		if(item_main_menu_label!=null)
		{
			item_main_menu_label.setText(p.Label);
		}
		 
		return view;
	}
}
