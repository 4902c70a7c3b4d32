/*
 * Callback through which a location source hands over each LbsInfo fix.
 */
package ru.solrato.ds.taxi;

public interface LbsLocationListener {

	public void onLocationChange(LbsInfo lbs);
}
