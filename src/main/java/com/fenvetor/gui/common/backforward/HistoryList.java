/*
 * Bounded history of entries with a cursor, currentID, that is -1 when the list is empty and
 * otherwise indexes the current entry. go() either moves the cursor to a known entry, or cuts
 * everything after the cursor, appends the new entry and evicts the oldest one when over the cap.
 */
package com.fenvetor.gui.common.backforward;

import java.util.LinkedList;

public class HistoryList {
    private LinkedList<IHistoryEntity> historyList = new LinkedList<IHistoryEntity>();
    private int maxEntities;
    private int currentID = -1;

    public HistoryList() {
        this(15);
    }

    public HistoryList(int maxEntities) {
        setMaxEntities(maxEntities);
    }

    public int getMaxEntities() {
        return maxEntities;
    }

    /**
     * Lowering the cap does not trim existing entries; each later go() evicts at most one.
     */
    public void setMaxEntities(int maxEntities) {
        if (maxEntities <= 0) {
            throw new IllegalArgumentException("Maximum number of entities should be more than 0.");
        }

        this.maxEntities = maxEntities;
    }

    public int size() {
        return historyList.size();
    }

    public IHistoryEntity getEntity(int id) {
        return historyList.get(id);
    }

    public IHistoryEntity getCurrent() {
        if (currentID < 0 || currentID >= size()) {
            return null;
        }

        return historyList.get(currentID);
    }

    public IHistoryEntity getNext() {
        if (currentID+1 >= size()) {
            return null;
        }

        return historyList.get(currentID+1);
    }

    public IHistoryEntity getPrev() {
        if (currentID - 1 < 0) {
            return null;
        }

        return historyList.get(currentID - 1);
    }

    public void clear() {
        historyList.clear();
        currentID = -1;
    }

    public boolean hasNext() {
        return (currentID+1) < size();
    }

    public boolean hasPrev() {
        return (currentID > 0 && currentID < size());
    }

    public IHistoryEntity back() {
        if (!hasPrev()) {
            return null;
        }

        currentID--;

        return historyList.get(currentID);
    }

    public IHistoryEntity forward() {
        if (!hasNext()) {
            return null;
        }

        currentID++;

        return historyList.get(currentID);
    }

    public void go(IHistoryEntity entity) {
        if (historyList.contains(entity)) {
            // Matching uses equals and takes the first equal entry; the list, including forward
            // entries, stays as it is.
            currentID = historyList.indexOf(entity);
            return;
        }

        // drop the forward history past the current entry
        int count = historyList.size() - currentID - 1;
        // E.g. with A,B,C and the cursor at 0, count is 2, so C and B are removed and D is
        // appended at cursor 1.
        while (count-- > 0) {
            historyList.removeLast();
        }

        historyList.addLast(entity);
        currentID = historyList.size() - 1;

        // With cap 3 and A,B,C at cursor 2, going to D gives B,C,D with the cursor on D at index
        // 2.
        if (historyList.size() > maxEntities) {
            historyList.removeFirst();
            currentID--;
        }
    }
}
