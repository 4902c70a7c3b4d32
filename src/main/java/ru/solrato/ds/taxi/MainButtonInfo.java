/*
 * Plain holder for a button's title, label, image value and box flag, all set by the
 * package-private constructor.
 */
package ru.solrato.ds.taxi;

public class MainButtonInfo {

	String Title;
	String Label;
	int image;
	boolean box;

	MainButtonInfo(String _title, String _label, int _image, boolean _box) {
		Title = _title;
		Label = _label;
		image = _image;
		box = _box;
	}

}
