/*
 * Builds an event record in memory and renders it as a bracketed text string. A subclass supplies
 * the event name, version and tag at construction. Callers then fill either name-value attributes
 * or numbered positional attributes, and may add header attributes and segments through the live
 * collections the getters return. serializeEvent writes the event block from the fixed fields, the
 * header map and whichever attribute collection the serialization type selects, then appends one
 * bracketed block per segment. The serialization type links the setters to serializeEvent: each
 * setter passes the current type and its own kind to Utils.getSerializationType and stores the
 * result.
 */
package com.motorola.data.event.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class Event implements IEvent {
    private Map<String, String> _headerAttributes;
    private List<Object> _positionedEventAttributes;
    private Map<String, Object> _eventNVAttributes;
    private List<Segment> _eventSegments;
    /**
     * Starts as NOT_INTIALIZED; while it stays so, the switch in serializeEvent matches no case
     * and writes no attributes, only the fixed fields, the header map and the segments.
     */
    private Serialization _serializationType = IEvent.Serialization.NOT_INTIALIZED;
    private String _tag = "";
    /**
     * Milliseconds since the epoch, taken from the clock or given by the caller at construction,
     * and written as the time= field.
     */
    private long _timestamp;
    private String _eventName = "";
    private String _version = "";

    /**
     * Stamps the event with System.currentTimeMillis(). Empty strings are rejected with
     * IllegalArgumentException; a null argument fails inside equals with a NullPointerException
     * instead.
     */
    public Event(String tagName, String typeName, String version) throws IllegalArgumentException {
        this._headerAttributes = new LinkedHashMap();
        this._positionedEventAttributes = new ArrayList();
        this._eventNVAttributes = new LinkedHashMap();
        this._eventSegments = new ArrayList();
        this._serializationType = Serialization.NOT_INTIALIZED;
        this._tag = "";
        this._eventName = "";
        this._version = "";
        if (tagName.equals("") || typeName.equals("") || version.equals("")) {
            throw new IllegalArgumentException("CheckinEvent:CheckinEvent: tag, event type name or version string cannot be empty");
        }
        this._tag = tagName;
        this._eventName = typeName;
        this._version = version;
        this._timestamp = System.currentTimeMillis();
    }

    /**
     * Same checks as the other constructor, but the caller gives the timestamp and 0 is also
     * rejected; negative values pass.
     */
    public Event(String tagName, String typeName, String version, long sysTime) throws IllegalArgumentException {
        this._headerAttributes = new LinkedHashMap();
        this._positionedEventAttributes = new ArrayList();
        this._eventNVAttributes = new LinkedHashMap();
        this._eventSegments = new ArrayList();
        this._serializationType = Serialization.NOT_INTIALIZED;
        this._tag = "";
        this._eventName = "";
        this._version = "";
        if (tagName.equals("") || typeName.equals("") || version.equals("") || sysTime == 0) {
            throw new IllegalArgumentException("CheckinEvent:CheckinEvent: tag, event type name or version string cannot be empty and timestamp value cannot be 0");
        }
        this._tag = tagName;
        this._eventName = typeName;
        this._version = version;
        this._timestamp = sysTime;
    }

    /**
     * The tag is stored and returned here, but serializeEvent does not write it.
     */
    public String getTagName() {
        return this._tag;
    }

    public long getTimestamp() {
        return this._timestamp;
    }

    public String getVersion() {
        return this._version;
    }

    public String getEventName() {
        return this._eventName;
    }

    /**
     * Returns the backing map itself, so entries a caller adds or removes show up in the next
     * serializeEvent; the LinkedHashMap keeps insertion order, which is the order the pairs are
     * written.
     */
    public Map<String, Object> getNVAttributes() {
        return this._eventNVAttributes;
    }

    public List<Object> getPositionBasedAttributes() {
        return this._positionedEventAttributes;
    }

    public List<Segment> getSegments() {
        return this._eventSegments;
    }

    /**
     * Also the live map; each entry is written as key=value; in insertion order right after the
     * time field, and this class has no setter for it, so headers are added through this map.
     */
    public Map<String, String> getHeaderAttributes() {
        return this._headerAttributes;
    }

    public Serialization getSerializationType() {
        return this._serializationType;
    }

    public void setValue(String attrName, long attValue) throws IllegalArgumentException {
        setNVAttribute(attrName, Long.valueOf(attValue));
    }

    public void setValue(String attrName, int attValue) throws IllegalArgumentException {
        setNVAttribute(attrName, Integer.valueOf(attValue));
    }

    public void setValue(String attrName, String attValue) throws IllegalArgumentException {
        setNVAttribute(attrName, attValue);
    }

    /**
     * Shared by the three name-value setValue overloads. The serialization type is updated before
     * the null check, so it changes even when the call then throws. Putting an existing name
     * replaces its value but keeps the pair's first position in the output.
     */
    private void setNVAttribute(String attrName, Object attValue) {
        this._serializationType = Utils.getSerializationType(this._serializationType, Serialization.NAME_VALUE_BASED);
        if (attrName == null || attValue == null) {
            throw new IllegalArgumentException("Event:setValue: name or value in name-value pair cannot be null");
        }
        this._eventNVAttributes.put(attrName, attValue);
    }

    public void setValue(int positionId, int positionAttrValue) throws IllegalArgumentException {
        setPositionAttribute(positionId, Integer.valueOf(positionAttrValue));
    }

    /**
     * Positions are 1-based. Example: on an empty list, setValue(3, 7) gives pos 2, the loop runs
     * for numInserts 2, 1 and 0 and adds three empty strings, then index 2 is set, leaving ["",
     * "", 7], which serializes as ;;7;. A position already inside the list is overwritten without
     * padding.
     */
    private void setPositionAttribute(int position, Object attValue) {
        this._serializationType = Utils.getSerializationType(this._serializationType, Serialization.POSITION_BASED);
        if (attValue == null) {
            throw new IllegalArgumentException("Event:setValue: value for position based attribute cannot be null");
        } else if (position < 1) {
            throw new IllegalArgumentException("Event:setValue: position to be inserted in has to be 1 or higher");
        } else {
            int pos = position - 1;
            // pad with empty values up to and including the target index
            if (pos >= this._positionedEventAttributes.size()) {
                for (int numInserts = pos - this._positionedEventAttributes.size(); numInserts >= 0; numInserts--) {
                    this._positionedEventAttributes.add("");
                }
            }
            this._positionedEventAttributes.set(pos, attValue);
        }
    }

    /**
     * Output shape, for example with name E, version 1, time 5 and one pair a=1:
     * [ID=E;ver=1;time=5;a=1;] followed by any segment blocks. Values are converted by
     * Utils.getStringValueofObject, and a null result from it aborts with
     * IllegalArgumentException, so nothing is returned. The builder returned is the same one the
     * segments are appended to.
     */
    public StringBuilder serializeEvent() {
        StringBuilder serializedvalue = new StringBuilder();
        serializedvalue.append("[").append("ID=").append(getEventName()).append(";").append("ver=").append(getVersion()).append(";");
        serializedvalue.append("time=").append(Long.toString(getTimestamp())).append(";");
        if (!getHeaderAttributes().isEmpty()) {
            for (Entry<String, String> headerEntry : getHeaderAttributes().entrySet()) {
                serializedvalue.append((String) headerEntry.getKey()).append("=");
                serializedvalue.append((String) headerEntry.getValue()).append(";");
            }
        }
        String attribStringValue;
        switch (getSerializationType()) {
            case NAME_VALUE_BASED:
                for (Entry<String, Object> nvAttrEntry : getNVAttributes().entrySet()) {
                    attribStringValue = Utils.getStringValueofObject(nvAttrEntry.getValue());
                    if (attribStringValue == null) {
                        throw new IllegalArgumentException("CheckinEvent:serializeEvent Could not convert the input Object to string value for attribute: " + ((String) nvAttrEntry.getKey()));
                    }
                    serializedvalue.append((String) nvAttrEntry.getKey()).append("=");
                    serializedvalue.append(attribStringValue).append(";");
                }
                break;
            case POSITION_BASED:
                for (Object positionAttr : getPositionBasedAttributes()) {
                    // Null and empty-string entries both produce a bare ;, so the count of
                    // separators keeps each later value at its position.
                    if (positionAttr == null) {
                        serializedvalue.append(";");
                    } else {
                        attribStringValue = Utils.getStringValueofObject(positionAttr);
                        if (attribStringValue == null) {
                            throw new IllegalArgumentException("CheckinEvent:serializeEvent Could not convert the input Object to string value for attribute at position:");
                        } else if (attribStringValue.equals("")) {
                            serializedvalue.append(";");
                        } else {
                            serializedvalue.append(attribStringValue).append(";");
                        }
                    }
                }
                break;
        }
        serializedvalue.append("]");
        // The return value can be ignored because setSerializedSegments appends to the same
        // builder it is given.
        setSerializedSegments(serializedvalue);
        return serializedvalue;
    }

    /**
     * Each segment is written as its own bracketed block after the event block, using the
     * segment's own serialization type. Name-value segments open with [ID=name; and position-based
     * ones with [name; and both end with ]. Conversion failures throw as they do for event
     * attributes.
     */
    private StringBuilder setSerializedSegments(StringBuilder serializedvalue) throws IllegalArgumentException {
        String attribStringValue;
        for (Segment segment : getSegments()) {
            switch (segment.getSerializationType()) {
                case NAME_VALUE_BASED:
                    serializedvalue.append("[").append("ID=").append(segment.getSegmentName()).append(";");
                    for (Entry<String, Object> nvAttrPair : segment.getNVAttributes().entrySet()) {
                        attribStringValue = Utils.getStringValueofObject(nvAttrPair.getValue());
                        if (attribStringValue == null) {
                            throw new IllegalArgumentException("CheckinEvent:getSerializedSegment Could not convert the input Object to string value for attribute: " + ((String) nvAttrPair.getKey()));
                        }
                        serializedvalue.append((String) nvAttrPair.getKey()).append("=");
                        serializedvalue.append(attribStringValue).append(";");
                    }
                    break;
                case POSITION_BASED:
                    serializedvalue.append("[").append(segment.getSegmentName()).append(";");
                    for (Object positionAttrValue : segment.getPositionBasedAttributes()) {
                        if (positionAttrValue == null) {
                            serializedvalue.append(";");
                        } else {
                            attribStringValue = Utils.getStringValueofObject(positionAttrValue);
                            if (attribStringValue == null) {
                                throw new IllegalArgumentException("CheckinEvent:getSerializedSegment Could not convert the input Object to string value for attribute at position:");
                            } else if (attribStringValue.equals("")) {
                                serializedvalue.append(";");
                            } else {
                                serializedvalue.append(attribStringValue).append(";");
                            }
                        }
                    }
                    break;
            }
            serializedvalue.append("]");
        }
        return serializedvalue;
    }
}
