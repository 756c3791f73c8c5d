package net.midanex.sdk.event;

/**
 * Base of every event posted on the {@link EventBus}; listeners subscribe by exact class.
 */
public abstract class Event {

    @Override
    public String toString() {
        // Subclasses override this to list their fields. The base shows only the class name, so a
        // class Foo prints Foo{}.
        return getClass().getSimpleName() + "{}";
    }
}
