/*
 * Holds one place (name, address, coordinates, a distance and extra string fields) and converts it
 * to and from a byte array with DataOutputStream and DataInputStream. toByteArray writes a version
 * int, the fixed fields, then a counted list of key/value pairs. fromByteArray reads the same
 * order and skips the version, so the two methods must change together.
 */
package com.bralatro.datalogger.ui.poi;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;

public class PointOfInterest {
	
	public String mName = "";
	public String mAddress = "";
	
	public double mLat = 0;
	public double mLon = 0;
	
	public long mDistance = 0;
	
	/**
	 * Filled only through setAdditionalField, which drops pairs with a null or empty name or
	 * value, or by fromByteArray.
	 */
	private HashMap<String, String> mAdditionalFields;
	
	public PointOfInterest() {
		mAdditionalFields = new HashMap<String, String>();
	}
	
	/**
	 * fromByteArray creates the extra-field map itself, so nothing else is needed here; null or
	 * empty bytes leave the default fields and an empty map.
	 */
	public PointOfInterest(byte[] bytes) {
		fromByteArray(bytes);
	}
	
	public void setAdditionalField(String name, String value) {
		if (name != null && name.length() > 0 && value != null && value.length() > 0) {
			mAdditionalFields.put(name, value);
		}
	}
	
	public String getAdditionalField(String name) {
		if (name != null && name.length() > 0 && mAdditionalFields.containsKey(name)) {
			return mAdditionalFields.get(name);
		} else {
			return null;
		}
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setAddress(String address) {
		mAddress = address;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public void setLat(double lat) {
		mLat = lat;
	}
	
	public double getLat() {
		return mLat;
	}
	
	public void setLon(double lon) {
		mLon = lon;
	}
	
	public double getLon() {
		return mLon;
	}
	
	public void setDistance(long meters) {
		mDistance = meters;
	}
	
	public long getDistance() {
		return mDistance;
	}
	
	@Override
	public String toString() {
		String s = "POI: name=" + mName + " address=" + mAddress + " distance=" + mDistance + " lat=" + mLat + " lon=" + mLon;
		// Extra fields appear in HashMap iteration order, not in the order they were set.
		Object[] keys = mAdditionalFields.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			String value = mAdditionalFields.get(key);
			s += " " + key + "=" + value;
		}
		return s;
	}
	
	public byte[] toByteArray() {
		try {
			final int VERSION = 1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(VERSION); //Must be the first to identify the version
			// writeUTF throws on null, so a null name or address is stored as "" and comes back as
			// "".
			dos.writeUTF(mName != null ? mName : "");
			dos.writeUTF(mAddress != null ? mAddress : "");
			dos.writeDouble(mLat);
			dos.writeDouble(mLon);
			dos.writeLong(mDistance);
			
			dos.writeInt(mAdditionalFields.size());
			for (String key : mAdditionalFields.keySet()) {
				dos.writeUTF(key);
				dos.writeUTF(mAdditionalFields.get(key));
			}
			
			dos.close();
			bos.close();
			
			// Any failure, such as a string over writeUTF's 65535-byte limit, is logged and the
			// method returns null.
			return bos.toByteArray();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}
	
	public void fromByteArray(byte[] bytes) {
		try {
			mAdditionalFields = new HashMap<String, String>();
			if (bytes != null && bytes.length != 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bis);
				// Read only to move past it; every version is parsed the same way.
				dis.readInt(); // version
				mName = dis.readUTF();
				mAddress = dis.readUTF();
				mLat = dis.readDouble();
				mLon = dis.readDouble();
				mDistance = dis.readLong();
				
				int mapEntries = dis.readInt();
				for (int i = 0; i < mapEntries; i++) {
					String key = dis.readUTF();
					String value = dis.readUTF();
					mAdditionalFields.put(key, value);
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
}
