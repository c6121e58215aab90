/*
 * Checks that the singleton RxBus delivers a posted event only to observers of that event's class,
 * and that unsubscribeAll stops delivery. The assertions right after post rely on delivery
 * finishing on the posting thread.
 */
package com.leo.bus;

import com.leo.bus.model.TextHolder;
import com.leo.bus.model.ValueHolder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RxBusTest {

    @Test
    public void deliversOnlyToObserversOfTheEventType() {
        final List<ValueHolder> values = new ArrayList<>();
        final List<TextHolder> texts = new ArrayList<>();
        Subscription a = RxBus.getInstance().observe(ValueHolder.class).subscribe(new Action1<ValueHolder>() {
            @Override
            public void call(ValueHolder holder) {
                values.add(holder);
            }
        });
        Subscription b = RxBus.getInstance().observe(TextHolder.class).subscribe(new Action1<TextHolder>() {
            @Override
            public void call(TextHolder holder) {
                texts.add(holder);
            }
        });
        ValueHolder posted = new ValueHolder("base-1");
        RxBus.getInstance().post(posted);
        assertEquals(1, values.size());
        assertSame(posted, values.get(0));
        assertEquals(0, texts.size());

        // Both subscriptions end here, so the later post must not reach the first observer.
        RxBus.unsubscribeAll(a, b);
        RxBus.getInstance().post(new ValueHolder("base-2"));
        assertEquals(1, values.size());
    }
}
