package io.reactivex.internal.util;

import io.reactivex.functions.Predicate;

public class a_2<T> {

    int c;

    final Object[] a;
    Object[] b;

    public a_2(int capacityHint) {
        this.a = new Object[capacityHint + 1];
        this.b = a;
    }

    // Each chunk holds four elements; its slot 4 links to the next chunk.
    public void a(T value) {
        int s = c;
        if (s == 4) {
            Object[] next = new Object[5];
            b[4] = next;
            b = next;
            s = 0;
        }
        b[s] = value;
        c = s + 1;
    }

    public void b(a_3<? super T> consumer) {
        Object[] array = a;

        while (array != null) {
            for (int i = 0; i < 4; i++) {
                Object o = array[i];
                if (o == null) {
                    break;
                }
                if (consumer.test((T) o)) {
                    return;
                }
            }
            array = (Object[]) array[4];
        }
    }

    public interface a_3<T> extends Predicate<T> {
        @Override
        boolean test(T t);
    }

    public void c(T value) {
        a[0] = value;
    }
}
