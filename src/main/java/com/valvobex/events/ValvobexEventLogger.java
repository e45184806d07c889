/*
 * Keeps an in-memory log of one-off events, each stamped with its own time, and of counted events,
 * where repeats of a name only raise a tally and keep the time of the first call. getEventsString
 * turns both into one pipe-separated string and then empties every store, so each entry is
 * reported once.
 */
package com.valvobex.events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValvobexEventLogger {

	public static ValvobexEventLogger instance = new ValvobexEventLogger();

	private List<ValvobexEvent> events = new ArrayList<ValvobexEvent>();
	private Map<String, Integer> countedEvents = new HashMap<String, Integer>();
	private Map<String, Date> countedEventsTimes = new HashMap<String, Date>();

	
	private class ValvobexEvent
	{
		private String what;
		private Date when;
	}

	public void addEvent(String what)
	{
		ValvobexEvent event = new ValvobexEvent();
		event.what = what;
		event.when = new Date();
		events.add(event);
	}
	
	public void addCountedEvent(String what)
	{
		int num = 0;
		if (countedEvents.containsKey(what)) {
			num = countedEvents.get(what);
		} else {
			countedEventsTimes.put(what, new Date());
		}
		num++;
		countedEvents.put(what, num);		
	}
	public String getEventsString() {
		String ret = "";
		for (ValvobexEvent event : events) {
			ret = ret + event.what + "|" + event.when.getTime()/1000 + "|";
		}
		events.clear();
		
		// Counted entries come out in HashMap order, which is unspecified; three calls for "tap"
		// give "tap: 3|" followed by the first call's time in seconds and "|".
		for (String what : countedEvents.keySet()) {
			Date when = countedEventsTimes.get(what);
			ret = ret + what + ": " + countedEvents.get(what) + "|" + when.getTime()/1000  + "|";			
		}
		countedEvents.clear();
		countedEventsTimes.clear();
		return ret;
	}

}
