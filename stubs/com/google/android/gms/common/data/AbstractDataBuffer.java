/*
 * Stand-in for Google Play services' AbstractDataBuffer: the loaded items, readable until closed.
 */
package com.google.android.gms.common.data;

import java.util.List;

/**
 * Not Iterable, unlike Play services' buffers; loop with getCount() and get().
 */
public abstract class AbstractDataBuffer<T> {
    private final List<T> mItems;
    private boolean mClosed;

    protected AbstractDataBuffer(List<T> items) {
        mItems = items;
    }

    public int getCount() {
        return mClosed ? 0 : mItems.size();
    }

    public T get(int position) {
        if (mClosed) {
            throw new IllegalStateException("Buffer is closed");
        }
        return mItems.get(position);
    }

    public void close() {
        mClosed = true;
    }
}
