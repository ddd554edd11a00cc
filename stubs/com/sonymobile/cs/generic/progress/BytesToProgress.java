// Stand-in for the maker's generic library: turns byte counts into progress work units.
package com.sonymobile.cs.generic.progress;

/**
 * One work unit is a started kibibyte.
 */
public final class BytesToProgress {

    private BytesToProgress() {
    }

    /**
     * @param pBytes a number of bytes
     * @return the work units, at most Integer.MAX_VALUE
     */
    public static int bytesToWorkUnits(long pBytes) {
        return (int) Math.min(Integer.MAX_VALUE, (pBytes + 1023) / 1024);
    }
}
