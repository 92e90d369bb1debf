package sensor.sync.support.core.util;

/**
 * Fixed list of the sensors taking part in a sync.
 */
public class SensorList {
	private SensorEntry[] sessions;
	
	/**
	 * Entries keep input order, and duplicate names get separate entries.
	 */
	public SensorList(String[] sensorList) {
		int count = sensorList.length;
		sessions = new SensorEntry[count];
		
		for (int i = 0; i < count; ++i) {
			sessions[i] = new SensorEntry(sensorList[i]);
		}
	}
	
	/**
	 * Also true for an empty list.
	 */
	public boolean allSynced() {
		boolean all = true;
		
		for (int i = 0; i < sessions.length; ++i) {
			if (sessions[i].pending.size() > 0) {
				all = false;
			}
		}
		
		return all;
	}
	
	public int size() {
		return sessions.length;
	}
	
	public SensorEntry get(int i) {
		return sessions[i];
	}
	
	/**
	 * This is an exact, case-sensitive match; a null name throws from compareTo.
	 */
	public boolean containsName(String name) {
		for (SensorEntry entry : sessions) {
			if (entry.getName().compareTo(name) == 0) {
				return true;
			}
		}
		
		return false;
	}
}
