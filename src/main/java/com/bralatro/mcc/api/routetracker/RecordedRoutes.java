/*
 * Keeps every recorded route in one process-wide table keyed by route uid and stores that table as
 * a single serialized file in app-private storage. getInstance builds the instance once and loads
 * the file. add turns a Route into a RecordedRoute, saves and sends a local broadcast, and the
 * query methods filter route types by bitmask. Instance methods other than getRecordedRoute are
 * synchronized. Only add, deleteRecordedRoute and an explicit save write the file; setStatus and
 * clear change memory alone, so callers save afterwards to keep those changes.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class RecordedRoutes
{
    /**
     * Action of the local broadcast that add sends after storing a route.
     */
    public static final String RECORDED_ROUTES_UPDATED_ACTION = "com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION";
    /**
     * One file holds the whole serialized uid-to-route table.
     */
    private static final String RECORDED_ROUTES_FILENAME = "recorded_routes.ser";

    /**
     * Keyed by route uid; load replaces this table object wholesale.
     */
    private Hashtable<String, RecordedRoute> mRecordedRoutes;

    private static RecordedRoutes mInstance = null;

    protected RecordedRoutes()
    {
        mRecordedRoutes = new Hashtable();
    }

    /**
     * Synchronized on the class, so concurrent first calls create and load one instance; later
     * calls ignore the context.
     */
    public static final synchronized RecordedRoutes getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new RecordedRoutes();
            mInstance.load(context);
        }
        return mInstance;
    }

    public synchronized boolean isEmpty()
    {
        return mRecordedRoutes.isEmpty();
    }

    public synchronized int size()
    {
        return mRecordedRoutes.size();
    }

    /**
     * Counts routes whose type shares at least one bit with type: route type 2 matches a type of 3
     * but not 4. A type of 0 matches nothing and returns 0. Any exception during the walk is
     * swallowed and the count so far returned.
     */
    public synchronized int size(int type)
    {
        int size = 0;

        try
        {
            Enumeration<String> e = mRecordedRoutes.keys();
            while (e.hasMoreElements())
            {
                String uid = e.nextElement();
                RecordedRoute recordedRoute = mRecordedRoutes.get(uid);
                if ((recordedRoute.getType() & type) != 0)
                {
                    size++;
                }
            }
        }
        catch (Exception ex)
        {
        }

        return size;
    }

    public synchronized void clear(Context context)
    {
        clear(context, 0);
    }

    /**
     * A type of 0 removes every route; otherwise only routes sharing a type bit are removed. Each
     * removed route's private file, named "route_<uid>.ser.gz", is deleted as well. Exceptions are
     * swallowed, so a failure ends the removal partway.
     */
    public synchronized void clear(Context context, int type)
    {
        try
        {
            Enumeration<String> e = mRecordedRoutes.keys();
            while (e.hasMoreElements())
            {
                String uid = e.nextElement();
                RecordedRoute recordedRoute = mRecordedRoutes.get(uid);

                if (recordedRoute != null && (type == 0 || (recordedRoute.getType() & type) != 0))
                {
                    String routeName = "route_" + recordedRoute.getRouteUid() + ".ser.gz";
                    FileTools.deletePrivateFile(context, routeName);

                    mRecordedRoutes.remove(uid);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Removes only the table entry and rewrites the table file; the per-route file that clear
     * deletes is left in place.
     */
    public synchronized void deleteRecordedRoute(String routeUid, Context context)
    {
        try
        {
            mRecordedRoutes.remove(routeUid);
            save(context);
        }
        catch (Exception ex)
        {
        }
    }

    public RecordedRoute getRecordedRoute(String recordedRouteUid)
    {
        return mRecordedRoutes.get(recordedRouteUid);
    }

    public synchronized ArrayList<String> getSortedUids(boolean newestFirst)
    {
        return getSortedUids(newestFirst, 0);
    }

    /**
     * Here a type of 0 or less selects every route, unlike size(type). The result is built by
     * insertion sort on start time, with sortOrder kept as a parallel list of the same keys. On
     * error the exception is logged and the uids placed so far are returned.
     */
    public synchronized ArrayList<String> getSortedUids(boolean newestFirst, int type)
    {
        ArrayList<String> sortedUids = new ArrayList<String>();
        ArrayList<Long> sortOrder = new ArrayList<Long>();

        try
        {
            Enumeration<String> e = mRecordedRoutes.keys();
            while (e.hasMoreElements())
            {
                String uid = e.nextElement();
                RecordedRoute recordedRoute = mRecordedRoutes.get(uid);
                if (type <= 0 || (recordedRoute.getType() & type) != 0)
                {
                    long startTime = recordedRoute.getStartTime();

                    if (sortedUids.isEmpty())
                    {
                        sortedUids.add(uid);
                        sortOrder.add(startTime);
                    }
                    else
                    {
                        // Insertion sort by start time
                        boolean added = false;
                        for (int i = 0; i < sortedUids.size(); i++)
                        {
                            long test = sortOrder.get(i);
                            // Inserts before the first entry that is not later (newest first) or
                            // not earlier (oldest first): existing times 300,100 and a new 200
                            // with newest first give 300,200,100. Equal times put the new uid
                            // ahead of those already present.
                            if ((newestFirst && test <= startTime) || (!newestFirst && test >= startTime))
                            {
                                sortedUids.add(i, uid);
                                sortOrder.add(i, startTime);
                                added = true;
                                break;
                            }
                        }
                        // Nothing in the list follows it in the chosen order, so it goes at the
                        // end.
                        if (!added)
                        {
                            sortedUids.add(uid);
                            sortOrder.add(startTime);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            BralatroTools.logException(getClass().getName(), ex);
        }

        return sortedUids;
    }

    public synchronized boolean add(Context context, Route route)
    {
        return add(context, route, false, false);
    }

    public synchronized boolean add(Context context, Route route, boolean isDraft)
    {
        return add(context, route, isDraft, false);
    }

    /**
     * A null route returns false and leaves the table untouched. A route whose uid is already
     * stored replaces the old entry. The table is saved and the broadcast sent before returning
     * true.
     */
    public synchronized boolean add(Context context, Route route, boolean isDraft, boolean isUnfinished)
    {
        if (route != null)
        {
            String key = route.getUid();
            RecordedRoute recordedRoute = new RecordedRoute(route);
            recordedRoute.setIsDraft(isDraft);
            recordedRoute.setIsUnfinished(isUnfinished);


            mRecordedRoutes.put(key, recordedRoute);
            Log.v("routelog", "adding a recorded route, new id: "+key+" / total size:"+mRecordedRoutes.size());
            save(context);
            BralatroTools.sendLocalBroadcast(context, new Intent(RECORDED_ROUTES_UPDATED_ACTION));
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Changes state in memory only and returns true if at least one listed route existed with a
     * different state; unknown uids are skipped.
     */
    public synchronized boolean setStatus(int state, ArrayList<String> uids)
    {
        boolean changed = false;

        if (uids != null)
        {
            Iterator<String> it = uids.iterator();
            while (it.hasNext())
            {
                String uid = it.next();
                RecordedRoute recordedRoute = mRecordedRoutes.get(uid);
                if (recordedRoute != null && recordedRoute.getState() != state)
                {
                    recordedRoute.setState(state);
                    changed = true;
                }
            }
        }

        return changed;
    }

    public synchronized boolean setStatus(int state, String uid)
    {
        RecordedRoute recordedRoute = mRecordedRoutes.get(uid);
        if (recordedRoute != null)
        {
            if (recordedRoute.getState() != state)
            {
                recordedRoute.setState(state);
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the whole table on each call; failures are logged, not thrown, so callers can't tell
     * whether the file was written.
     */
    public synchronized void save(Context context)
    {
        try
        {
            FileTools.saveObjectToPrivateFile(context, RECORDED_ROUTES_FILENAME, mRecordedRoutes, true);
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Every failure path ends with an empty table: missing file, null object, an object of the
     * wrong class, or any other exception. The unchecked cast rejects only an object that isn't a
     * Hashtable; its entries are not checked here.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(Context context)
    {
        try
        {
            if (FileTools.privateFileExists(context, RECORDED_ROUTES_FILENAME))
            {
                Object o = FileTools.loadObjectFromPrivateFile(context, RECORDED_ROUTES_FILENAME);
                if (o == null)
                {
                    mRecordedRoutes = new Hashtable<String, RecordedRoute>();
                }
                else
                {
                    mRecordedRoutes = (Hashtable<String, RecordedRoute>) o;
                }
            }
            else
            {
                mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            }
        }
        catch (ClassCastException e)
        {
            mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            BralatroLogger.e(getClass().getName(), e.toString());
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
            mRecordedRoutes = new Hashtable<String, RecordedRoute>();
            BralatroLogger.e(getClass().getName(), e.toString());
        }
    }
}
