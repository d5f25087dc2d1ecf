/*
 * Item with a group, a rank and a value that sorts by rank alone; group and value take no part in
 * compareTo, and clone makes a field-by-field copy through Object.clone.
 */
package com.elralor.asuite.avantx;

public class RankedItem implements Comparable, Cloneable {
    int group;
    int rank;
    int value;

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int compareRank(RankedItem other) {
        if (this.rank < other.rank)
            return -1;
        else if (this.rank > other.rank)
            return 1;
        else
            return 0;
    }

    @Override
    public int compareTo(Object other) {
        return compareRank((RankedItem) other);
    }

    public RankedItem() {
        this.group = 0;
        this.rank = 0;
        this.value = 0;
    }

    /**
     * group and rank keep only their low 8 bits, so 300 becomes 44.
     */
    public RankedItem(int group, int rank, int value) {
        this.group = (group & 255);
        this.rank = (rank & 255);
        this.value = value;
    }
}
