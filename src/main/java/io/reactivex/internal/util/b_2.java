package io.reactivex.internal.util;

import io.util.LogUtils;

public final class b_2<T> {


    int b;


    int a;

    int c;


    T[] d;


    public b_2() {
        int capacity = LogUtils.nextPowerOfTwo(16);
        a = capacity - 1;
        c = (int)(capacity * 0.75f);
        d = (T[])new Object[capacity];
    }

    public boolean a(T value) {
        T[] k = d;
        int mask = this.a;

        int idx = c(value.hashCode()) & mask;
        T o = k[idx];
        if (o != null) {
            if (o.equals(value)) {
                return false;
            }
            for (;;) {
                idx = (idx + 1) & mask;
                o = k[idx];
                if (o == null) {
                    break;
                }
                if (o.equals(value)) {
                    return false;
                }
            }
        }
        k[idx] = value;

        int s = ++b;
        if (s >= c) {
            T[] keys = this.d;
            int capacity = keys.length;
            int newCapacity = capacity << 1;
            int newMask = newCapacity - 1;

            @SuppressWarnings("unchecked")
            T[] newKeys = (T[])new Object[newCapacity];
            for (int i = capacity; i-- != 0;) {
                if (keys[i] == null) {
                    continue;
                }
                int pos = c(keys[i].hashCode()) & newMask;
                if (newKeys[pos] != null) {
                    for (;;) {
                        pos = (pos + 1) & newMask;
                        if (newKeys[pos] == null) {
                            break;
                        }
                    }
                }
                newKeys[pos] = keys[i];
            }
            this.a = newMask;
            this.c = (int)(newCapacity * 0.75f);
            this.d = newKeys;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public Object[] b() {
        return d;
    }

    public boolean d(T value) {
        T[] k = d;
        int mask = this.a;

        int idx = c(value.hashCode()) & mask;
        T o = k[idx];
        if (o != null) {
            if (o.equals(value)) {
                e(idx, k, mask);
                return true;
            }
            for (;;) {
                idx = (idx + 1) & mask;
                o = k[idx];
                if (o == null) {
                    break;
                }
                if (o.equals(value)) {
                    e(idx, k, mask);
                    return true;
                }
            }
        }

        return false;
    }

    boolean e(int pos, T[] k, final int mask) {
        --b;

        for (;;) {
            int last = pos;
            pos = (pos + 1) & mask;
            for (;;) {
                T curr = k[pos];
                if (curr == null) {
                    k[last] = null;
                    return true;
                }
                int slot = c(curr.hashCode()) & mask;

                if (last <= pos ? last >= slot || slot > pos : last >= slot && slot > pos) {
                    k[last] = curr;
                    break;
                }
                pos = (pos + 1) & mask;
            }
        }
    }



    static int c(int x) {
        final int h = x * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}
