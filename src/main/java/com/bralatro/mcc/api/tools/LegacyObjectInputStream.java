/*
 * Deserializes objects while renaming their class descriptors. Each descriptor read from the
 * stream is checked against a table of old-to-new fully qualified names, and a match has its
 * stored name replaced, so the object resolves to the new class. Names not in the table, and any
 * failure while renaming, leave the descriptor as it was read.
 */
package com.bralatro.mcc.api.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;

/**
 * Allow the legacy names to continue to work
 *
 */
public class LegacyObjectInputStream extends ObjectInputStream {
	
	/**
	 * Each row is {old name, new name}. Matching is exact and case-sensitive and the first
	 * matching row wins, so a repeated old name further down would never be used.
	 */
	public final static String[][] CLASS_MAPPING = {
		{"com.bralatro.datalogger.core.batterymanager.BatteryMonitor","com.bralatro.mcc.api.batterymonitor.BatteryMonitor"},
		{"com.bralatro.datalogger.core.batterymanager.DailyBatteryUsage","com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage"},
		{"com.bralatro.datalogger.core.registration.RegistrationDetails","com.bralatro.mcc.api.registration.RegistrationDetails"},
		{"com.bralatro.datalogger.core.types.DataCollection","com.bralatro.mcc.api.types.DataCollection"},
		{"com.bralatro.datalogger.core.types.NeighbouringCell","com.bralatro.mcc.api.types.NeighbouringCell"},
		{"com.bralatro.datalogger.core.types.NeighbouringCellList","com.bralatro.mcc.api.types.NeighbouringCellList"},
		{"com.bralatro.datalogger.core.types.AlertEvent","com.bralatro.mcc.api.types.AlertEvent"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblem","com.bralatro.mcc.api.reportedproblems.ReportedProblem"},
		{"com.bralatro.datalogger.core.reportedproblems.ReportedProblemMessage","com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoute","com.bralatro.mcc.api.routetracker.RecordedRoute"},
		{"com.bralatro.datalogger.core.routetracker.RecordedRoutePoint","com.bralatro.mcc.api.routetracker.RecordedRoutePoint"}
	};

	public LegacyObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
	
	@Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
       	// The name comes from the stream, so the descriptor must be read first. The base stream
       	// resolves the class from the returned descriptor's name, which is why renaming here takes
       	// effect.
       	ObjectStreamClass desc = super.readClassDescriptor();
       	
       	try {
       		String originalClassName = desc.getName();
       		
       		for (int i=0;i<CLASS_MAPPING.length;i++) {
       			if (originalClassName.equals(CLASS_MAPPING[i][0])) {
       				// Replace it
       				String newClassName = CLASS_MAPPING[i][1];
       				
   		        	// This overwrites the private name field of ObjectStreamClass (className
   		        	// on Android 5 and 6) by reflection. If neither field is there or it is
   		        	// inaccessible on this runtime, the exception is swallowed and the
   		        	// descriptor keeps the old name.
   		        	Field nameField;
   		        	try {
   		        		nameField = desc.getClass().getDeclaredField("name");
   		        	} catch (NoSuchFieldException e) {
   		        		nameField = desc.getClass().getDeclaredField("className");
   		        	}
   		        	nameField.setAccessible(true);
   		        	nameField.set(desc, newClassName);
   		        	// Returning here ends the scan at the first match, so at most one rename is
   		        	// applied per descriptor.
   		        	return desc;
       			}
       		}
       	} catch (Exception e) {}
       	
       	return desc;
    }

}
