/*
 * Drawer menu fragment that ties a ListView of seven rows to a DrawerLayout supplied later through
 * setUp. onAttach keeps the host activity as the callback. onCreateView builds the list and fills
 * it through UpdateUserInfo, and each row click closes the drawer before reporting the row
 * position. Until setUp runs, mDrawerLayout is null, so opening, closing and the home button do
 * nothing. Row labels are rebuilt from shared preferences each time UpdateUserInfo is called
 * again, for example after an organisation logs in or out.
 */
package ru.solrato.ds.taxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Главное меню в выдвижной панели. Пункты: 0 - кто вошёл, 1 - банковские карты, 2 - мой профиль,
 * 3 - история заказов, 4 - вход или выход организации, 5 - настройки, 6 - о программе.
 * Нажатие закрывает панель и передаёт номер пункта активности.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Активность, в которой лежит меню, получает номер выбранного пункта
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// NavigationDrawerCallbacks, so every host must implement it.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Кнопка "домой" в ActionBar открывает и закрывает меню
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position passed on is the raw list index, 0 to 6, matching the order
				// UpdateUserInfo adds rows in.
				closeDrawer();
				mCallbacks.onNavigationDrawerItemSelected(position);
			}
		});
		UpdateUserInfo();
		return mDrawerListView;
	}

	/**
	 * Панель открывается жестом и кнопкой "домой" в ActionBar
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Needs the activity's views to exist already; before this call mDrawerLayout stays null
		// and every drawer call is a no-op.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only when a drawer is attached; otherwise the home click falls through to
		// the default handling.
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			if (isDrawerOpen()) closeDrawer();
			else mDrawerLayout.openDrawer(mFragmentContainerView);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Пересобирает пункты из настроек: после входа или выхода меняются первый и пятый
	 */
	public void UpdateUserInfo() {
		// Uses mDrawerListView, so it may only be called after onCreateView has created the list.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Сотрудник организации виден как "ФИО, организация", частный клиент - по имени
		String UserInfo = sp.getString("client_name", "");
		// With org_name set, row 0 reads "<fio>, <org_name>"; with org_name empty, client_name is
		// shown as stored, possibly empty.
		if (!sp.getString("org_name", "").equals(""))
			UserInfo = sp.getString("fio", "") + ", " + sp.getString("org_name", "");

		ArrayList<Item_main_menu> MenuItems = new ArrayList<Item_main_menu>();
		MenuItems.add(new Item_main_menu(UserInfo));
		MenuItems.add(new Item_main_menu(getString(R.string.MainMenu1)));
		MenuItems.add(new Item_main_menu(getString(R.string.InfoMessage27)));
		MenuItems.add(new Item_main_menu(getString(R.string.InfoMessage28)));
		// Row 4 switches its label on uuid_org: an empty value means no organisation is logged in.
		if (sp.getString("uuid_org", "").equals(""))
			MenuItems.add(new Item_main_menu(getString(R.string.InfoMessage20)));
		else
			MenuItems.add(new Item_main_menu(getString(R.string.InfoMessage24)));
		MenuItems.add(new Item_main_menu(getString(R.string.MainMenu5)));
		MenuItems.add(new Item_main_menu(getString(R.string.AboutProgram)));
		// A new adapter replaces the old one on every call, so the rows always follow the current
		// preferences.
		mDrawerListView.setAdapter(new AdapterMainMenu(getActivity(), MenuItems));
	}
}
