/*
 * Wraps a fixed array of SensorEntry objects, one for each given name and in the same order, with
 * index access, a check that no entry has pending samples, and a lookup by exact name.
 */
package sensor.sync.support.core.util;

/**
 * Fixed list of the sensors taking part in a sync.
 */
public class SensorList {
	private SensorEntry[] entries;
	
	public SensorList(String[] sensorList) {
		int count = sensorList.length;
		entries = new SensorEntry[count];
		
		for (int i = 0; i < count; ++i) {
			entries[i] = new SensorEntry(sensorList[i]);
		}
	}
	
	public boolean allSynced() {
		boolean all = true;
		
		for (int i = 0; i < entries.length; ++i) {
			if (entries[i].pending.size() > 0) {
				all = false;
			}
		}
		
		return all;
	}
	
	public int size() {
		return entries.length;
	}
	
	public SensorEntry get(int i) {
		return entries[i];
	}
	
	public boolean containsName(String name) {
		for (SensorEntry entry : entries) {
			// compareTo returning 0 means an exact, case-sensitive match.
			if (entry.getName().compareTo(name) == 0) {
				return true;
			}
		}
		
		return false;
	}
}
