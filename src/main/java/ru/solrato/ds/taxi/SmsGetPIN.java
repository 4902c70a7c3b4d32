/*
 * Broadcast receiver that joins the bodies of all parts of an incoming SMS, keeps only the digits
 * and posts them as a PIN to the handler given at construction.
 */
package ru.solrato.ds.taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Приёмник входящих SMS: цифры из текста сообщения - это PIN. Он уходит в обработчик формы
 * сообщением arg1=4 с PIN в "MessageText".
 */
public class SmsGetPIN extends BroadcastReceiver {
	private Handler handler = null;

	public SmsGetPIN(Handler _handler) {
		handler = _handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Сообщения из "pdus"; длинное SMS приходит частями
		SmsMessage[] Messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (Messages == null) return;
		String SMS = "";
		for (int i = 0; i < Messages.length; i++) {
			if (Messages[i] != null) SMS += Messages[i].getMessageBody();
		}
		// Every digit of every part is kept and joined: a body "PIN 12-34, 5 min" gives "12345".
		String PIN = SMS.replaceAll("[^0-9]", "");
		Log.d("iTaxi", "SMS PIN " + PIN);
		// A message with no digits is dropped, and nothing is posted.
		if (PIN.equals("")) return;

		Message msg = new Message();
		msg.arg1 = 4;
		Bundle bundle = new Bundle();
		bundle.putString("MessageText", PIN);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
