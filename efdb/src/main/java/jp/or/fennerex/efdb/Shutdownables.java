/*
 * Keeps a registry of cleanup callbacks that Main.stop runs once when the application exits.
 */
package jp.or.fennerex.efdb;

import java.util.ArrayList;
import java.util.List;

public class Shutdownables {
	
	private static final List<Shutdownable> sShutdownables = new ArrayList<Shutdownable>();
	
	public static interface Shutdownable {
		public void shutdown();
	}
	
	public static void add(Shutdownable s) {
		synchronized (sShutdownables) {
			// Ignores a callback already present (by equals), so each one runs only once.
			if(!sShutdownables.contains(s)) {
				sShutdownables.add(s);
			}
		}
	}
	
	public static void shutdownAll() {
		synchronized (sShutdownables) {
			// Walks from last to first, so later registrations shut down first; each entry is
			// removed even when it throws, and one failure doesn't stop the rest.
			for(int i = sShutdownables.size(); (i--) > 0 ;) {
				try {
					sShutdownables.get(i).shutdown();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				sShutdownables.remove(i);
			}
		}
	}
	
}
