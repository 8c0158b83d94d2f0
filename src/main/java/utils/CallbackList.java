/*
 * Stores each listener once and lets dispatch survive changes made during iteration. begin()
 * freezes a copy at the outermost level, and end() drops it when the nesting count returns to
 * zero. Every method locks on the list itself.
 */
package utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A listener list that may be changed while it is being walked: between begin() and end(),
 * iterator() walks a snapshot taken at begin(), and add/remove change only the live list. Passes
 * may nest.
 */
public class CallbackList<T> implements Iterable<T> {

    private final ArrayList<T> items = new ArrayList<>();
    private ArrayList<T> snapshot;
    private int depth;

    public synchronized void add(T item) {
        // An item already present (by equals) is not added again, so one remove always takes it
        // out.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public synchronized void remove(T item) {
        items.remove(item);
    }

    public synchronized void begin() {
        if (depth++ == 0) {
            snapshot = new ArrayList<>(items);
        }
    }

    public synchronized void end() {
        // An unmatched end() at depth 0 does nothing instead of driving the count negative.
        if (depth > 0 && --depth == 0) {
            snapshot = null;
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // Copies again, so the caller walks a private list; outside begin/end this is a copy of
        // the live items.
        return new ArrayList<>(snapshot != null ? snapshot : items).iterator();
    }
}
