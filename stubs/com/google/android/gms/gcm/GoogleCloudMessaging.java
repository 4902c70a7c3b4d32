// Заглушка GCM (GoogleCloudMessaging): только область токена, которую просит код.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
