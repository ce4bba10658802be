/*
 * Keeps JSON events in a map keyed by their "eventName" value, so adding an event with an existing
 * name replaces the earlier one; subclasses supply refresh.
 */
package com.torrania.cardgame.store;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class EventStore {
	protected Map<String,JSONObject> events;
	
	public EventStore() {
		events = new HashMap<String,JSONObject>();
	}

	public final void addEvent(JSONObject event) {
		String name = event.optString("eventName");
		events.put(name, event);
	}
	
	public final JSONObject getEvent(String eventName) {
		JSONObject event = events.get(eventName);
		return event;
	}
	
	public abstract void refresh();
}
