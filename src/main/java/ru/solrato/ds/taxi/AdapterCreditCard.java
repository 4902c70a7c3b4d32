/*
 * Feeds a list view with credit card rows: each row is inflated from item_credit_card or reused,
 * its text is set from the card's TextInfo as HTML, and its icon is chosen from the card's Type.
 * The list passed to the constructor is kept by reference and read on every call.
 */
package ru.solrato.ds.taxi;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// ****************************************************
// Вся магия в этом адаптере, который связывает данные и отображение
public class AdapterCreditCard extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<ItemClientCard> ItemClientCardList=null;
    Handler  handler=null; 
    
	// Заполним Адаптер при его создании
    AdapterCreditCard(Context context, ArrayList<ItemClientCard> ItemClientCardList1) {
		ctx = context;
		// Присоеденим данные к нашему адаптеру
		ItemClientCardList = ItemClientCardList1;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    } 
	
    // кол-во элементов
    @Override
    public int getCount() {  
    	return ItemClientCardList.size(); 
	}
 
	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return ItemClientCardList.get(position);
	}
 
	// id по позиции
	@Override
	public long getItemId(int position) { 
		// The position serves as the id, so ids follow the row order rather than the card.
		return position;
	}
 
	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old contents, so both views are looked up again and overwritten
		// for every position.
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.item_credit_card, parent, false); 
		}
 
		
		ImageView type_card_image = (ImageView) view.findViewById(R.id.type_card_image);
		TextView text_creditcard = (TextView) view.findViewById(R.id.text_creditcard);
	
		
		
		// заполняем переменные данными из адаптера
		ItemClientCard p = getClientCard(position); 
		
		text_creditcard.setText(Html.fromHtml(p.TextInfo));
		
		// Type is matched exactly and case-sensitively: "VISA" gets the visa image, while "visa"
		// or any other value falls through to other_card.
		if(p.Type.equals("MASTERCARD"))
		{
			type_card_image.setImageResource(R.drawable.master);
		} else if(p.Type.equals("VISA"))
		{
			type_card_image.setImageResource(R.drawable.visa);
		} else {
			type_card_image.setImageResource(R.drawable.other_card);
		}
		 
		
		return view;
	}
	
	
	// Получить объект по определенному индексу
	ItemClientCard getClientCard(int position) {
		return ((ItemClientCard) getItem(position));
	}
	 
	 
}
