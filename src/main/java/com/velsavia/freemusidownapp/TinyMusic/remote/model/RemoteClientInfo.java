/*
 * Result holder pairing a success flag with a message and an untyped data payload that callers
 * must cast themselves.
 */
package com.velsavia.freemusidownapp.TinyMusic.remote.model;

public class RemoteClientInfo {
	private Object data;
	private String message;
	/**
	 * Starts unsuccessful. Because it is boxed, setSuccess(null) makes isSuccess return null.
	 */
	private Boolean success = false;
	
	/**
	 * Unboxing this in a condition throws NullPointerException if it was set to null.
	 */
	public Boolean isSuccess() {
		return success;
	}
	public void setSuccess(Boolean value) {
		this.success = value;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String value) {
		this.message = value;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object value) {
		this.data = value;
	}	
}
