// Stand-in for NeoForge's event bus implementation (host, not rebuilt): dispatches a posted event to every
// listener whose event type it is an instance of.
package net.neoforged.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) {
                addMethod(statics ? null : target, m);
            }
        }
    }

    /** Adds one @SubscribeEvent method; the host uses this to route a subscriber's methods bus by bus. */
    public void addMethod(Object instance, Method m) {
        if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
            throw new IllegalArgumentException("Listener must take one event: " + m);
        }
        m.setAccessible(true);
        listeners.add(new Listener(m.getParameterTypes()[0], e -> {
            try {
                m.invoke(instance, e);
            } catch (ReflectiveOperationException ex) {
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            }
        }));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Every listener of a matching type runs in the order it was added, even after one cancels
        // the event, whereas NeoForge's bus orders listeners by priority and skips a cancelled
        // event for listeners that don't ask to receive it.
        for (Listener l : listeners) {
            if (l.type().isInstance(event)) {
                l.call().accept(event);
            }
        }
        return event;
    }
}
