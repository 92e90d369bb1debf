/*
 * Holds one sensor's enabled flag, the id bounds read from the sync table and from fresh queries,
 * and its pending "timestamp,value" samples, which the constructor and reset set to enabled, zero
 * bounds and an empty list.
 */
package sensor.sync.support.core.util;

import java.util.ArrayList;

/**
 * Sync state and pending samples of one sensor.
 */
public class SensorEntry {
	public boolean enabled;
	public long syncedHi;
	public long syncedLo;
	public long olderHi;
	public long olderLo;
	public long newFirst;
	public long newLast;
	public long olderLast;
	public ArrayList<String> pending;
	
	private String name;
	
	public SensorEntry(String sensor) {
		name = sensor;
		reset();
	}
	
	public String getName() {
		return name;
	}
	
	public void reset() {
		enabled = true;
		
		pending = new ArrayList<String>();
		syncedHi = 0;
		syncedLo = 0;
		olderHi = 0;
		olderLo = 0;
		newFirst = 0;
		newLast = 0;
		olderLast = 0;
	}

}
