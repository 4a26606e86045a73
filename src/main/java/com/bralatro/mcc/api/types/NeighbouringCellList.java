package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * The neighbouring cells seen alongside the serving cell. As a CopyOnWriteArrayList, iteration
 * walks a snapshot, so the loops here do not throw when the list changes.
 */
public class NeighbouringCellList extends CopyOnWriteArrayList<NeighbouringCell> {

    private static final long serialVersionUID = -3470961205627396214L;

    public NeighbouringCellList() {

    }

    /**
     * Builds a new NeighbouringCell for every entry.
     */
    public NeighbouringCellList(NeighbouringCellList other) {
        for (NeighbouringCell cell : other) {
            this.add(new NeighbouringCell(cell));
        }
    }

    public synchronized JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (NeighbouringCell cell : this) jsonArray.put(cell.toJsonObject());
        return jsonArray;
    }
}
