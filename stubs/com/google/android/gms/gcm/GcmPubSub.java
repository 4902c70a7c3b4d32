// Заглушка GCM (GcmPubSub): push-сервис не воссоздаётся, подписка на тему ничего не делает.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
	public static GcmPubSub getInstance(Context context) {
		// Returns a new object per call, unlike real GcmPubSub's shared instance.
		return new GcmPubSub();
	}

	public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
	}
}
