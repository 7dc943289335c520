/*
 * Keeps an in-memory list of units, each an id and a name read from the unit table, loaded by the
 * first getAll call and reused after that. A listener on the database manager's connected property
 * drops the list whenever the connection state changes, so the next call reloads it from the
 * current connection. Lookups by id scan that cached list.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

/**
 * Class representing an unit.
 *
 */
public class Unit {
	private final int mId;
	private final String mName;
	
	/**
	 * Null until the first successful load, and null again after each reset.
	 */
	private static volatile List<Unit> sList;

	static {
		DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue)->{
			resetList();
		});
	}
	
	private Unit(int id, String name) {
		mId = id;
		mName = name;
	}
	
	private synchronized static void resetList() {
		if (sList != null) {
			sList.clear();
			sList = null;
		}
	}

	/**
	 * Returns null when no cached unit has the id; if the list is not loaded yet, this call runs
	 * the query and may throw.
	 */
	public static Unit get(int id) throws SQLException {
		return getAll().stream().filter(u -> u.getId() == id).findFirst().orElse(null);
	}

	public synchronized static List<Unit> getAll() throws SQLException {
		if (sList == null) {
			// Filled aside and kept only when complete, so a failed load is tried again next time.
			List<Unit> list = new ArrayList<>();
			
			// create and populate unit list
			Connection con = DatabaseManager.getInstance().getConnection();
			try (Statement s = con.createStatement()) {
				// The cached list keeps this name order.
				ResultSet rs = s.executeQuery("SELECT uni_id, uni_name FROM unit ORDER BY uni_name");
				while (rs.next()) {
					Unit pt = new Unit(rs.getInt(1), rs.getString(2));
					list.add(pt);
				}
			}
			sList = list;
		}
		
		return sList;
	}
	
	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
