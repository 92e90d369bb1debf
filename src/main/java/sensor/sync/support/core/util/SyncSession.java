package sensor.sync.support.core.util;

import java.io.File;

/**
 * <p> Settings and state of one sync session.</p>
 */
public class SyncSession {
	public String name;
	public File dataDir;
	/**
	 * loadNewData divides it by 1000, so it is read as milliseconds.
	 */
	public int samplePeriod;
	public boolean live;
	/**
	 * startTime and endTime are inclusive bounds on file and row timestamps.
	 */
	public long startTime;
	public long endTime;
	public int sessionId;
	public boolean sendFiles;
	/**
	 * Only pending samples stamped before this are broadcast.
	 */
	public long lastSyncTime;
	
	public SyncSession(String name, File dataDir, int samplePeriod, boolean live, long startTime, long endTime, int sessionId, boolean sendFiles, long lastSyncTime) {
		this.name = name;
		this.dataDir = dataDir;
		this.samplePeriod = samplePeriod;
		this.live = live;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionId = sessionId;
		this.sendFiles = sendFiles;
		this.lastSyncTime = lastSyncTime;
	}

}
