/*
 * Shadows Activity so that showDialog, dismissDialog and removeDialog run the framework's own
 * Activity code instead of ShadowActivity's. Each override forwards to the real object through a
 * Robolectric reflector whose methods are marked Direct. The one-argument showDialog passes a null
 * Bundle to the two-argument one.
 */
package ru.solrato.ds.taxi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Хост как Android: управляемые диалоги showDialog работают по коду Activity. Robolectric
 * зовёт onPrepareDialog до создания окна диалога и только один раз, а форма времени подачи
 * ищет в нём свои поля при каждом показе.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// Direct calls the original Activity method rather than the shadowed one, so this call
		// does not loop back into the shadow.
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}

	/**
	 * Declares only the three Activity methods to reach. Robolectric implements this interface at
	 * runtime for the given activity.
	 */
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
