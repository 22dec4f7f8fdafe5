/*
 * Wraps an Event so that publish writes its serialized form into the check-in store through
 * Checkin.logEvent, filed under the event's tag name.
 */
package com.motorola.checkin.api;

import android.content.ContentResolver;

import com.motorola.data.event.api.Event;

/** An event that is published into the check-in store as one serialized value. */
public class CheckinEvent extends Event {

    public CheckinEvent(String tagName, String eventName, String version)
            throws IllegalArgumentException {
        super(tagName, eventName, version);
    }

    public CheckinEvent(String tagName, String eventName, String version, long time)
            throws IllegalArgumentException {
        super(tagName, eventName, version, time);
    }

    @Override
    public void publish(Object contentResolver) throws IllegalArgumentException, Exception {
        // IEvent types this parameter as Object. A null or anything other than a ContentResolver
        // is rejected before anything is written.
        if (!(contentResolver instanceof ContentResolver)) {
            throw new IllegalArgumentException("CheckinEvent:publish needs a ContentResolver");
        }
        Checkin.logEvent((ContentResolver) contentResolver, getTagName(), serializeEvent().toString());
    }
}
