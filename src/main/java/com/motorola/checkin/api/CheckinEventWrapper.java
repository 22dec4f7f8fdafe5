package com.motorola.checkin.api;

import com.motorola.data.event.api.Event;

public final class CheckinEventWrapper {

	/** The implementation that will be used */
	private Event mCheckinEventImpl;

	private static final String TAG = CheckinEventWrapper.class.getSimpleName();

	/** Constructor */
	public CheckinEventWrapper(String tagLabel, String eventName,
			String firstValue, long date) {
		mCheckinEventImpl = new CheckinEvent(tagLabel, eventName, firstValue,
				date);
	}

	/** Constructor without an explicit date. */
	public CheckinEventWrapper(String tagLabel, String eventName,
			String firstValue) {
		mCheckinEventImpl = new CheckinEvent(tagLabel, eventName, firstValue);
	}

	
	/**
	 * Serialize the event.
	 * 
	 * @return a string buffer containing the serialized event.
	 */
	public StringBuilder serializeEvent() {
		return mCheckinEventImpl.serializeEvent();
	}

	/** Add value which is a long such as num bytes.
	 * 
	 * @param name name of the value
	 * @param num the number
	 */
	public void setValue(String name, long num) throws IllegalArgumentException {
		mCheckinEventImpl.setValue(name, num);
	}


	/** Add value which is an int such as an error or bytes received.
	 * 
	 * @param name name of the value
	 * @param num the number
	 */
	public void setValue(String name, int num) throws IllegalArgumentException {
		mCheckinEventImpl.setValue(name, num);
	}
	
	/** Add a value that can be recorded in a string 
	 * 
	 * @param name name of the value
	 * @param value - string value to be logged
	 */
	public void setValue(String name, String value)
	throws IllegalArgumentException {
		mCheckinEventImpl.setValue(name, value);
	}


	/** Publishes the event.
	 * 
	 * @param contentresolver from your context
	 */
	public void publish(Object contentresolver)
	throws IllegalArgumentException, Exception {
		mCheckinEventImpl.publish(contentresolver);
	}

	/**
	 * Adds an enumerated value to the event.  
	 * 
	 * @param idx Index of the name in enum table
	 * @param value the enumerated value to be logged.
	 */
	public void setValue(int idx, int value) throws IllegalArgumentException {
		mCheckinEventImpl.setValue(idx, value);
	}

}
