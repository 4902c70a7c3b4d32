/*
 * Applies a language chosen in preferences to the whole app. On start it reads the "lang"
 * preference and, unless it is "default", makes that locale the JVM default and pushes it into the
 * base context's resources. The same step runs again after every system configuration change,
 * which would otherwise bring back the system locale. A preference listener repeats it whenever
 * any preference is written. On a device whose country is not "RU", it also seeds "lang_street"
 * with "en" the first time it finds that preference empty.
 */
package ru.solrato.ds.taxi;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class TMainClassApp extends Application {

 private SharedPreferences preferences;
 
 private String lang;
 private Locale locale;
 
 @Override
 public void onCreate() {
   super.onCreate();
   preferences = PreferenceManager.getDefaultSharedPreferences(this);
   // The listener already exists here because the field initializer built it. Keeping it in a
   // field holds a strong reference, since SharedPreferences keeps registered listeners only
   // weakly.
   preferences.registerOnSharedPreferenceChangeListener(listenerChange);

   lang = preferences.getString("lang", "default");
   
   // This runs only while "lang_street" is still empty, so the seeding happens once. The listener
   // registered above is notified of this commit.
   if (preferences.getString("lang_street", "").equals("") && !this.getResources().getConfiguration().locale.getCountry().equals("RU")) {
	   preferences.edit().putString("lang_street", "en").commit();
   }
   
   // "default" leaves the system locale as it is.
   if (lang.equals("default")) {
     return;
   };
   
   //Настраиваем язык приложения
   locale = new Locale(lang);
   Locale.setDefault(locale);
   Configuration config = new Configuration();
   config.locale = locale;
   getBaseContext().getResources().updateConfiguration(config, null);
   
 }
 
 //Если меняются конфигурационные настройки системы
 public void onConfigurationChanged(Configuration newConfig) {
   // The system just replaced the configuration, so the language last read from preferences is set
   // again; "default" keeps the system's own.
   super.onConfigurationChanged(newConfig);
   try {
     if (lang.equals("default")) return;
     //Настраиваем язык приложения
     locale = new Locale(lang);
     Locale.setDefault(locale);
     Configuration config = new Configuration();
     config.locale = locale;
     getBaseContext().getResources().updateConfiguration(config, null);
   } catch (Exception e) {
     Log.d("iTaxi",e.getMessage());
   }
 }
 
 
 private SharedPreferences.OnSharedPreferenceChangeListener listenerChange =
         new SharedPreferences.OnSharedPreferenceChangeListener() {
           public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
             String key){

               // This fires for every key, not only "lang", so any preference write re-reads the
               // language and applies it again.
               Log.d("iTaxi","Изменили настройки "+key);
               //Если изменили язык
			   lang = preferences.getString("lang", "default");
			   // Resources.getSystem() carries the device configuration, which the app-level
			   // updates below do not change.
			   if (lang.equals("default")) {
			     // Back to the system's language
			     locale = Resources.getSystem().getConfiguration().locale;
               } else locale = new Locale(lang);
               Locale.setDefault(locale);
               Configuration config = new Configuration();
               config.locale = locale;
               getBaseContext().getResources().updateConfiguration(config, null);
          }
     }; 
}
