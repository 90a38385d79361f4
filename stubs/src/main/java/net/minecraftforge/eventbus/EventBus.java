// Stand-in for Forge 47 net.minecraftforge.eventbus.EventBus (the bus behind IEventBus; host-side class).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    // eventType is the listener's parameter type; for addListener it is Event and the lambda's own cast decides.
    private record Listener(EventPriority priority, Class<?> eventType, boolean castByLambda, Consumer<Event> target) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private volatile Listener[] ordered = new Listener[0];

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                            + params.length + " arguments. Event handler methods must require a single argument of an Event subtype.");
                }
                method.setAccessible(true);
                Object instance = statics ? null : target;
                found.add(new Listener(sub.priority(), params[0], false, event -> invoke(method, instance, event)));
            }
            if (statics) {
                break;
            }
        }
        add(found);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(List.of(new Listener(EventPriority.NORMAL, Event.class, true, (Consumer<Event>) consumer)));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : ordered) {
            if (event.isCanceled()) {
                break;
            }
            if (!listener.eventType().isInstance(event)) {
                continue;
            }
            if (!listener.castByLambda()) {
                listener.target().accept(event);
                continue;
            }
            try {
                listener.target().accept(event);
            } catch (ClassCastException e) {
                if (!isLambdaParameterCast(e)) {
                    throw e;
                }
            }
        }
        return event.isCanceled();
    }

    private synchronized void add(List<Listener> more) {
        listeners.addAll(more);
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(Listener::priority)); // stable: registration order within a priority
        ordered = sorted.toArray(new Listener[0]);
    }

    // A Consumer<T> lambda casts its argument to T before its body runs. That cast fails inside the
    // lambda's hidden proxy class, whose frame is left out of stack traces, so the trace starts at post
    // (or at the proxy's accept just above post when hidden frames are shown). A ClassCastException from
    // the listener's own body starts deeper and is rethrown.
    private static boolean isLambdaParameterCast(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        String bus = EventBus.class.getName();
        if (trace.length > 0 && trace[0].getClassName().equals(bus)) {
            return true;
        }
        return trace.length > 1 && trace[0].getMethodName().equals("accept") && trace[1].getClassName().equals(bus);
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
