/*
 * Holds one client card entry: an id, a type and text.
 */
package ru.solrato.ds.taxi;

public class ItemClientCard {
	String UUID = "";
    String Type = "";
    String TextInfo = "";
}
