/*
 * Holds a named segment's name-value attributes, positional attributes and serialization type;
 * Event.serializeEvent reads them through these getters and writes each segment as its own
 * bracketed block.
 */
package com.motorola.data.event.api;

import java.util.List;
import java.util.Map;

public final class Segment {
    private String _segmentName;
    private Map<String, Object> _segNVAttributes;
    private List<Object> _positionedSegAttributes;
    private IEvent.Serialization _segSerializationType;

    public String getSegmentName() {
        return this._segmentName;
    }

    public Map<String, Object> getNVAttributes() {
        return this._segNVAttributes;
    }

    public List<Object> getPositionBasedAttributes() {
        return this._positionedSegAttributes;
    }

    public IEvent.Serialization getSerializationType() {
        return this._segSerializationType;
    }
}
