/*
 * Holds a main menu entry's label, given to the constructor.
 */
package ru.solrato.ds.taxi;

public class Item_main_menu {
	String Label = "";

	Item_main_menu(String LabelItem) {
		Label = LabelItem;
	}
}
