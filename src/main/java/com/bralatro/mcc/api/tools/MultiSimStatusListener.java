/*
 * Caches the latest cell location, cell info list and data connection state for one subscription
 * so callers can poll them later through the getters. It binds to the subscription the same way as
 * the forwarding listener, writing the id into the superclass field by reflection and ignoring
 * failures. Until the matching callback fires, the getters return null or 0.
 */
package com.bralatro.mcc.api.tools;

import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import java.lang.reflect.Field;
import java.util.List;

public class MultiSimStatusListener extends PhoneStateListener {

	private CellLocation lastCellLocation;
	private List<CellInfo> lastCellInfo;
	/**
	 * Holds the raw state value from the single-argument callback, and is 0 before any event
	 * arrives.
	 */
	private int lastDataConnectionStateChanged;
	private int mSubId;
	private String simMccMnc;
	private int mSubscriptionId;
	private Field subscriptionField;

	public MultiSimStatusListener(int subscriptionId) {
		mSubscriptionId = subscriptionId;
		mSubId = mSubscriptionId;
		try {
			// Bind the listener to the subscription through the hidden superclass field
			subscriptionField = this.getClass().getSuperclass().getDeclaredField("mSubId");
			subscriptionField.setAccessible(true);
			subscriptionField.set(this, subscriptionId);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {

		}
	}

	@Override
	public void onCellLocationChanged(CellLocation cellLocation) {
		lastCellLocation = cellLocation;
	}

	/**
	 * Stores the latest network cell information.
	 *
	 * @param cellInfo
	 *            List of CellInfo in range at the time of the event.
	 */
	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		lastCellInfo = cellInfo;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		lastDataConnectionStateChanged = state;
	}

	public CellLocation getLastCellLocation() {
		return lastCellLocation;
	}

	public List<CellInfo> getLastCellInfo() {
		return lastCellInfo;
	}

	public int getLastDataConnectionState() {
		return lastDataConnectionStateChanged;
	}
}
