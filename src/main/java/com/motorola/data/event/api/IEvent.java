package com.motorola.data.event.api;

public interface IEvent {

    /** How an event's attributes are kept: by name or by position, never both. */
    enum Serialization {
        NOT_INTIALIZED,
        NAME_VALUE_BASED,
        POSITION_BASED
    }

    /**
     * Writes the serialized event to its store.
     *
     * @param contentResolver the ContentResolver of the caller's context
     */
    void publish(Object contentResolver) throws IllegalArgumentException, Exception;
}
