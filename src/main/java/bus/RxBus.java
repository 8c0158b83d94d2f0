/*
 * Keeps one lazily made bus that fans any posted object out to subscribers by class, and groups
 * their Disposables by an owner key. A screen subscribes, registers the Disposable under itself,
 * and later calls unregister with the same key to dispose the whole group.
 */
package bus;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's one event bus. Events may be posted from any thread; subscribers receive them on the
 * main thread. Subscriptions are kept per key so a screen can drop all of its own at once.
 */
public class RxBus {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built bus.
     */
    private static volatile RxBus instance;

    /**
     * toSerialized lets several threads call onNext at once; a PublishSubject gives late
     * subscribers none of the earlier events.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private final Map<Object, CompositeDisposable> subscriptions = new HashMap<>();

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Disposable subscribe(Class<T> type, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return bus.ofType(type).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError);
    }

    public synchronized void register(Object key, Disposable disposable) {
        CompositeDisposable group = subscriptions.get(key);
        if (group == null) {
            group = new CompositeDisposable();
            subscriptions.put(key, group);
        }
        group.add(disposable);
    }

    /**
     * Removing the group before disposing it means a later register with the same key starts a
     * fresh group.
     */
    public synchronized void unregister(Object key) {
        CompositeDisposable group = subscriptions.remove(key);
        if (group != null) {
            group.dispose();
        }
    }
}
