/*
 * Shadows ContextImpl so that implicit service Intents are checked only when the application's
 * targetSdkVersion is 21 or higher.
 */
package ru.solrato.ds.taxi;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Хост как Android: неявный Intent сервиса запрещён только приложениям с targetSdkVersion 21 и
 * выше (Robolectric запрещает его всегда). Приложение целится в 19 и привязывает ScanTaxiService
 * по действию "ru.solrato.nataxi2.scan".
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowTarget19Context extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// With target 19 the check is skipped and any service Intent passes. At 21 or above,
		// Robolectric's own validation runs.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
