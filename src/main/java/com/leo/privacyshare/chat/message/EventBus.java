/*
 * Keeps an in-memory list of subscribers and calls each one's getMessage in turn, in registration
 * order; nothing is stored, so a subscriber that registers after a post never sees that message.
 */
package com.leo.privacyshare.chat.message;

import com.leo.privacyshare.chat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands notifications that have just arrived to the screens showing them (the notification list
 * while it exists). Posts and deliveries happen on the main thread.
 */
public enum EventBus {
    Instance;

    public interface Subscriber {
        void getMessage(ChatMessage message);
    }

    private final List<Subscriber> subscribers = new ArrayList<>();

    public void register(Subscriber subscriber) {
        // Registering the same subscriber twice keeps one entry, so it is never called twice for
        // one message.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(ChatMessage message) {
        // Iterating a copy lets a subscriber unregister itself, or register another, from inside
        // getMessage without a ConcurrentModificationException; a subscriber added during the loop
        // is first called on the next post.
        for (Subscriber subscriber : new ArrayList<>(subscribers)) {
            subscriber.getMessage(message);
        }
    }
}
