package com.leo.bus;

import b.c.e;
import b.d.a.i;
import b.d_2;
import b.h.b_2;
import b.h.c;
import b.h.d;
import b.k;

public class RxBus {

    private static volatile RxBus instance = null;
    private final d<Object,Object> _bus = new c<>(b_2.c());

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


    public final <T> d_2<T> observe(final Class<T> eventClass) {
        // 只保留指定类型的事件，并转换为该类型
        e filter = b.d.e.b_2.a(eventClass);
        return d_2.a(new b.d.a.c(_bus, filter)).a(new i(eventClass));
    }

    public static void unsubscribeAll(k...subscriptions){
        for (k subscription : subscriptions) {
            if (subscription != null && !subscription.isUnsubscribed()){
                subscription.unsubscribe();
            }
        }
    }
}
