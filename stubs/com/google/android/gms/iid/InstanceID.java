// Заглушка GCM (InstanceID): push-сервис не воссоздаётся. Токен - отправитель и случайный
// идентификатор этого экземпляра приложения, один на процесс.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static InstanceID instance = null;
	private final String id = UUID.randomUUID().toString();

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) instance = new InstanceID();
		return instance;
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		// Built locally with no server call, unlike real InstanceID.
		return authorizedEntity + ":" + scope + ":" + id;
	}
}
