/*
 * Holds data for one equipment option: its text names and ids default to empty strings,
 * EquipActive to false, and the image ids and ParamEquip2 to zero.
 */
package ru.solrato.ds.taxi;

//************************************
//* Описание класса оборудования в таксоп
public class EquipItem {
	String NameEquip = "";
	String LabelEquip = "";
	String ParamEquip = "";
	Boolean EquipActive = false;
	int ImageEnable = 0;
	int ImageDisable = 0;
	int ParamEquip2 = 0;

	String ID = "";
	String Ext_ID = "";
	String Name = "";
	String SysName = "";
}
