/*
 * Groups points of interest under a type and a display label, with a flag for whether the group
 * starts open, and serializes the group by embedding each point's own byte array. toByteArray
 * writes version 2, the type and label, a count, then for each point a length prefix and its
 * bytes, and last the open flag. fromByteArray reads the same layout and reads the flag only when
 * the stored version is 2 or more.
 */
package com.bralatro.datalogger.ui.poi;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class PointOfInterestCollection {
	
	public ArrayList<PointOfInterest> mPointsOfInterest;
	public String mType = "";
	public String mTypeLabel = "";
	/**
	 * Stays true when loaded from bytes with a version below 2, since fromByteArray leaves it
	 * untouched then.
	 */
	public boolean initialStateOpen = true;
	
	public PointOfInterestCollection(String type, String typeLabel, boolean open) {
		mPointsOfInterest = new ArrayList<PointOfInterest>();
		mType = type != null ? type : "";
		mTypeLabel = typeLabel != null ? typeLabel : "";
		initialStateOpen = open;
	}
	
	/**
	 * fromByteArray creates the list; type and label stay "" if bytes are null or empty.
	 */
	public PointOfInterestCollection(byte[] bytes) {
		fromByteArray(bytes);
	}
	
	public int size() {
		return mPointsOfInterest.size();
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	
	public void setTypeLabel(String label) {
		mTypeLabel = label;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getTypeLabel() {
		return mTypeLabel;
	}
	
	public boolean isInitialStateOpen() {
		return initialStateOpen;
	}
	
	public void setIntialStateOpen(boolean open) {
		initialStateOpen = open;
	}
	
	public void addPointOfInterest(PointOfInterest poi) {
		mPointsOfInterest.add(poi);
	}
	
	public PointOfInterest getPointOfInterest(int index) {
		return mPointsOfInterest.get(index);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("POICollection: type=" + mType + " label=" + mTypeLabel + " initialStateOpen=" + initialStateOpen + "\n");
		for (PointOfInterest poi : mPointsOfInterest) {
			sb.append("   ");
			sb.append(poi.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	public byte[] toByteArray() {
		
		try {
			final int VERSION = 2;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(VERSION);
			
			dos.writeUTF(mType != null ? mType : "");
			dos.writeUTF(mTypeLabel != null ? mTypeLabel : "");
			
			dos.writeInt(mPointsOfInterest.size());
			for (PointOfInterest poi : mPointsOfInterest) {
				byte[] bytes = poi.toByteArray();
				// A point whose own serialization failed is written as length 0, so the count
				// still matches the entries that follow.
				if (bytes != null && bytes.length != 0) {
					dos.writeInt(bytes.length);
					dos.write(bytes);
				} else {
					dos.writeInt(0); //numBytes is 0
				}
			}
			
			//Added in version 2
			dos.writeBoolean(initialStateOpen);
			
			dos.close();
			bos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}
	
	public void fromByteArray(byte[] bytes) {
		try {
			mPointsOfInterest = new ArrayList<PointOfInterest>();
			if (bytes != null && bytes.length != 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bis);
				int version = dis.readInt();
				
				mType = dis.readUTF();
				mTypeLabel = dis.readUTF();
				
				mPointsOfInterest = new ArrayList<PointOfInterest>();
				int numPois = dis.readInt();
				for (int i = 0; i < numPois; i++) {
					int numBytes = dis.readInt();
					// Length-0 entries are skipped, so the loaded list can be shorter than
					// numPois; for example, three stored points with one empty entry load as two.
					if (numBytes > 0) {
						byte[] poiBytes = new byte[numBytes];
						dis.read(poiBytes);
						PointOfInterest poi = new PointOfInterest(poiBytes);
						mPointsOfInterest.add(poi);
					}
				}
				
				//Added in version 2
				if (version >= 2) {
					initialStateOpen = dis.readBoolean();
				}
			}
		} catch (Exception e) {
			// A failure mid-stream keeps the points already added and leaves initialStateOpen
			// unchanged.
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
}
