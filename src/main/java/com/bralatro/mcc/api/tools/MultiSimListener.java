/*
 * Wraps a caller-supplied PhoneStateListener so that its callbacks are tied to one subscription.
 * The constructor writes the subscription id into the superclass's private mSubId field by
 * reflection. If that field is missing or inaccessible, the error is ignored and the binding is
 * simply not set. Each overridden callback only forwards to the external listener when one is
 * present, so the wrapper keeps no event state of its own.
 */
package com.bralatro.mcc.api.tools;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import java.lang.reflect.Field;
import java.util.List;

public class MultiSimListener extends PhoneStateListener {

	private PhoneStateListener mExternalListener;
	/**
	 * These are local copies of the id and are never read in this class.
	 */
	private int mSubId;
	private String simMccMnc;
	private int mSubscriptionId;
	private Field subscriptionField;

	public MultiSimListener(int subscriptionId, PhoneStateListener externalListener) {
		mExternalListener = externalListener;
		mSubscriptionId = subscriptionId;
		mSubId = mSubscriptionId;
		// getSuperclass resolves from the runtime class, so for an instance of a subclass it would
		// find and set this class's own mSubId instead of the platform field.
		try {
			// Bind the listener to the subscription through the hidden superclass field
			subscriptionField = this.getClass().getSuperclass().getDeclaredField("mSubId");
			subscriptionField.setAccessible(true);
			subscriptionField.set(this, subscriptionId);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {

		}
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		// With a null external listener, every callback here does nothing.
		if (mExternalListener != null) {
			mExternalListener.onSignalStrengthsChanged(signalStrength);
		}
	}

	@Override
	public void onCellLocationChanged(CellLocation cellLocation) {
		if (mExternalListener != null) {
			mExternalListener.onCellLocationChanged(cellLocation);
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if (mExternalListener != null) {
			mExternalListener.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		if (mExternalListener != null) {
			mExternalListener.onServiceStateChanged(serviceState);
		}
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		if (mExternalListener != null) {
			mExternalListener.onDataConnectionStateChanged(state, networkType);
		}
	}

	/**
	 * Forwards network cell information changes to the external listener
	 * on API level 17 and above.
	 *
	 * @param cellInfo
	 *            List of CellInfo in range at the time of the event.
	 */
	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		if (mExternalListener != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			mExternalListener.onCellInfoChanged(cellInfo);
		}
	}
}
