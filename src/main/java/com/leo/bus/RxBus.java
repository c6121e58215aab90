/*
 * Process-wide event bus: post pushes any object into one shared subject and observe returns that
 * stream filtered to a class. Subscribers only receive events posted after they subscribe, and
 * subclasses of the requested class match too.
 */
package com.leo.bus;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed bus to
     * other threads.
     */
    private static volatile RxBus instance = null;
    /**
     * Serializing the subject lets post be called from several threads at once.
     */
    private final Subject<Object,Object> _bus = new SerializedSubject<>(PublishSubject.create());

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

    public final void post(Object event) {
        _bus.onNext(event);
    }


    public final <T> Observable<T> observe(final Class<T> eventClass) {
        // 只保留指定类型的事件，并转换为该类型
        return _bus.ofType(eventClass);
    }

    /**
     * Null entries and already-cancelled subscriptions are skipped.
     */
    public static void unsubscribeAll(Subscription...subscriptions){
        for (Subscription subscription : subscriptions) {
            if (subscription != null && !subscription.isUnsubscribed()){
                subscription.unsubscribe();
            }
        }
    }
}
