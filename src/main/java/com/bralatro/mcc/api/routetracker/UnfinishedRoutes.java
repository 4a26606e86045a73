/*
 * Keeps one shared, disk-backed map of Route objects keyed by each route's uid. The first
 * getInstance call builds the instance and fills the map from a private file. add and
 * deleteUnfinishedRoute write the whole map back after every change. Most methods synchronize on
 * the instance, so mutations, load and save do not interleave. load falls back to an empty map
 * when the file is missing, holds null, holds another type or cannot be read.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.util.Log;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Enumeration;
import java.util.Hashtable;

public class UnfinishedRoutes {
	/**
	 * load and save both use this private file name, so renaming it loses the routes saved before.
	 */
	private static final String UNFINISHED_ROUTES_FILENAME = "unfinished_routes.ser";
	private static UnfinishedRoutes mInstance = null;
	
	private Hashtable<String, Route> unfinishedRoutes = new Hashtable<String, Route>();
	
	/**
	 * Constructor
	 */
	protected UnfinishedRoutes() {}
	
	/**
	 * Static synchronized, so two threads cannot both create an instance; the context is only used
	 * on the first call, to load.
	 */
	public static final synchronized UnfinishedRoutes getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UnfinishedRoutes();
			mInstance.load(context);
		}
		
		return mInstance;
	}
	
	public synchronized boolean isEmpty() {
		return unfinishedRoutes.isEmpty();
	}
	
	public synchronized int size() {
		return unfinishedRoutes.size();
	}
	
	/**
	 * Walks every key and counts routes whose type equals ntype, e.g. types 1, 2, 1 with ntype 1
	 * give 2; any exception ends the walk and returns the count so far.
	 */
	public synchronized int size(int ntype) {
		int count = 0;
		try {
			Enumeration<String> keys = unfinishedRoutes.keys();
			while (keys.hasMoreElements()) {
				if (unfinishedRoutes.get(keys.nextElement()).getRouteType() == ntype) {
					count ++;
				}
			}
		}
		catch(Exception e) {
			// do nothing
		}
		return count;
	}
	
	public synchronized void deleteUnfinishedRoute(String id, Context context) {
		try {
			Log.v("kento", "finished test normally, deleting temp unfinished root: " + id);
			// Removing an id that is not present changes nothing, but the map is still saved.
			unfinishedRoutes.remove(id);
			save(context);
		} catch(Exception e) {
			Log.e("kento", "deleting route: " + e);
		}
	}
	
	public Route getUnfinishedRoute(String id) {
		return unfinishedRoutes.get(id);
	}
	
	/**
	 * Stored under the route's uid, so a second route with the same uid replaces the first; false
	 * is returned only for null.
	 */
	public synchronized boolean add(Context context, Route route) {
		if (route == null) {
			return false;
		}
		else {
			String newTempId = route.getUid();
			unfinishedRoutes.put(newTempId, route);
			Log.v("kento", "adding an unfinished root, new id: " + newTempId + " / total size:" + unfinishedRoutes.size());
			save(context);
			return true;
		}
	}
	
	/**
	 * Writes the entire map each time; a failure is logged and the in-memory map is kept.
	 */
	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, UNFINISHED_ROUTES_FILENAME, unfinishedRoutes, true);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, UNFINISHED_ROUTES_FILENAME)) {
				Object obj = FileTools.loadObjectFromPrivateFile(context, UNFINISHED_ROUTES_FILENAME);
				if (obj == null) {
					unfinishedRoutes = new Hashtable<String, Route>();
				}
				else {
					// The cast only checks that the object is a Hashtable; its key and value types
					// are not checked here.
					unfinishedRoutes = (Hashtable<String, Route>) obj;
				}
				
			}
			else {
				unfinishedRoutes = new Hashtable<String, Route>();
			}
		} catch(ClassCastException e) {
			unfinishedRoutes = new Hashtable<String, Route>();
			BralatroLogger.e(this.getClass().getName(), e.toString());
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			unfinishedRoutes = new Hashtable<String, Route>();
			BralatroLogger.e(this.getClass().getName(), e.toString());
		}
	}
}
