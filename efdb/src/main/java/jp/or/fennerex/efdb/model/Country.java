/*
 * Caches the country table as code/name pairs, loaded on first use through the shared database
 * connection and sorted by name. A static listener on the connection state drops the cache
 * whenever that state changes, so the next getAll or get call rereads the table from whatever
 * connection is then current.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class Country {

  private final String mId;
  private final String mName;
  
  static {
    // The DatabaseManager change listener
    DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> resetList());
  }  

  private Country(String id, String name) {
    mId = id;
    mName = name;
  }

  /**
   * Called on every flip of the connection flag, whether connecting or disconnecting.
   */
  private synchronized static void resetList() {
    if (sList != null) {
      sList.clear();
      sList = null;
    }
  }
  
  /**
   * Linear search of the cached list by code; a null code, or a code absent from the table, gives
   * null.
   */
  public static Country get(String countryCode) throws SQLException {
    return countryCode == null ? null : getAll().stream().filter((c) -> c.getId().equals(countryCode)).findFirst().orElse(null);
  }
  
  private static volatile List<Country> sList;
  
  public synchronized static List<Country> getAll() throws SQLException {
    if (sList == null) {
      // Filled aside and kept only when complete, so a failed load is tried again next time.
      List<Country> list = new ArrayList<>();
      
      Connection con = DatabaseManager.getInstance().getConnection();      
        
      try (Statement s = con.createStatement()) {
        ResultSet rs = s.executeQuery("SELECT country_code, country_name FROM country ORDER BY country_name");
        while (rs.next()) {
          Country pt = new Country(rs.getString(1), rs.getString(2));
          list.add(pt);
        }
      }
      sList = list;
    }
    return sList;
  }


  public String getId() { return mId; }
  
  public String getName() {
    return mName;
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return getName();
  }
}
