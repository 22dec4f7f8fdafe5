package com.motorola.data.event.api;

final class Utils {

    /**
     * The first attribute set decides the serialization of the event; an attribute of the other
     * kind after that is rejected.
     */
    static IEvent.Serialization getSerializationType(IEvent.Serialization current,
            IEvent.Serialization wanted) throws IllegalArgumentException {
        if (current == IEvent.Serialization.NOT_INTIALIZED || current == wanted) {
            return wanted;
        }
        throw new IllegalArgumentException("Event:setValue: name-value and position based attributes cannot be mixed");
    }

    /** Returns null for a value that has no plain text form. */
    static String getStringValueofObject(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return value.toString();
        }
        return null;
    }
}
