/*
 * Defers work: suppliers are collected first, and the first get() resolves each one and builds the
 * result set. The volatile fields and double-checked locking in get() make this happen once. Later
 * add calls resolve their supplier right away. Each element of the result is a supplier's returned
 * Set, stored whole rather than merged.
 */
package collect;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import supplier.SetSupplier;

class LazySetUnion implements SetSupplier {

    /**
     * Stays null until flush runs. get() and add() test it to decide whether suppliers are still
     * queued or already resolved.
     */
    private volatile Set materialized = null;
    /**
     * Holds suppliers until the first get(). After that it is set to null, so add must not reach
     * it then.
     */
    private volatile Set pending = Collections.newSetFromMap(new ConcurrentHashMap());

    /**
     * Every element must be a SetSupplier, or the cast in flush throws ClassCastException.
     */
    LazySetUnion(Collection set) {
        pending.addAll(set);
    }

    /**
     * The argument must be a Set at runtime, or the cast throws ClassCastException.
     */
    static LazySetUnion wrap(Collection set) {
        return new LazySetUnion((Set) set);
    }

    /**
     * Called only while holding the lock and only when materialized is null. It resolves every
     * pending supplier into a fresh concurrent set. Publishing materialized last means other
     * threads see either null or the finished set.
     */
    private synchronized void flush() {
        Set result = Collections.newSetFromMap(new ConcurrentHashMap());
        Iterator iter = pending.iterator();
        SetSupplier supplier = null;
        while (iter.hasNext()) {
            supplier = (SetSupplier) iter.next();
            result.add(supplier.get());
        }
        pending = null;
        materialized = result;
    }

    /**
     * Synchronized with flush, so a supplier cannot be queued into pending after flush has already
     * walked it.
     */
    synchronized void add(SetSupplier supplier) {
        if (materialized == null) {
            pending.add(supplier);
        } else {
            materialized.add(supplier.get());
        }
    }

    @Override
    public Set get() {
        // The check without the lock is the fast path once materialized is set. The second check
        // inside the lock stops two threads from both flushing.
        if (materialized == null) {
            synchronized (this) {
                if (materialized == null) {
                    flush();
                }
            }
        }
        // Callers get a read-only view, and later add calls still show up through it.
        return Collections.unmodifiableSet(materialized);
    }
}
