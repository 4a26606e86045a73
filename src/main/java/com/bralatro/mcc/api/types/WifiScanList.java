/*
 * A CopyOnWriteArrayList of WifiScan entries ordered strongest signal first, with the connected
 * network at the front. It can be trimmed to its strongest entries and serialised as a JSON array
 * in list order.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class WifiScanList extends CopyOnWriteArrayList<WifiScan> {

    private static final long serialVersionUID = 5639491067341474238L;

    public WifiScanList () {

    }

    public WifiScanList(WifiScanList other) {
        for (WifiScan scan : other) {
            this.add(new WifiScan(scan));
        }
    }

    // Keeps the list sorted by signal, strongest first; a connected scan goes in at the front
    public void addWifiScan(WifiScan ws) {
        try {
            boolean bInserted = false;
            int nIndex = 0;

            // The copy-on-write iterator walks a snapshot, so inserting inside the loop is
            // allowed. E.g. with signals -40, -60, -80, a new -55 goes in at index 1; an equal
            // signal goes after the existing one, and an empty list just appends.
            for (WifiScan wifiScan : this) {
            if (ws.mIsConnected) {
                add(nIndex, ws);
                bInserted = true;
                break;
            } else if (wifiScan.mSignal < ws.mSignal) {
                    add(nIndex, ws);
                    bInserted = true;
                    break;
                }
                nIndex++;
            }

        if (!bInserted) add(ws);
        } catch (Exception ex) {
            //NOP
        }
    }

    /**
     * Drops entries from the tail, keeping the first nKeep, which are the strongest.
     */
    public void prune(int nKeep) {
        try {
            while (size() > nKeep) remove(size() - 1);
        } catch (Exception ex) {
            //NOP
        }
    }

    @Override
    public synchronized String toString() {
        return "";
    }

    public synchronized JSONArray toJsonArray() {
        JSONArray nJArray = new JSONArray();
        for (WifiScan wifiScan : this) nJArray.put(wifiScan.toJsonObject());
        return nJArray;
    }
}
