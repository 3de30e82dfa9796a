package com.velsavia.freemusidownapp.TinyMusic.remote.model;

public class RemoteClientInfo {
	private Object client;
	private String name;
	/**
	 * Starts disabled. Because it is boxed, setEnabled(null) makes isEnabled return null.
	 */
	private Boolean enabled = false;
	
	public Boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean value) {
		this.enabled = value;
	}
	public String getName() {
		return name;
	}
	public void setName(String value) {
		this.name = value;
	}
	public Object getClient() {
		return client;
	}
	public void setClient(Object value) {
		this.client = value;
	}	
}
