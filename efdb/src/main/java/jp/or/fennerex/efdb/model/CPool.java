package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

/**
 * Lookup entry read from table ident_3, cached in a static list that is dropped whenever the
 * connection state changes.
 */
public class CPool {

  private final String mId;
  private final String mName;
  
  static {
    // The DatabaseManager change listener
    DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> resetList());
  }  

  /**
   * Clears and drops the cache so the next getAll call reloads from the current connection.
   */
  private synchronized static void resetList() {
    if (sList != null) {
      sList.clear();
      sList = null;
    }
  }
  
  /**
   * Returns null for a null id or when nothing matches; the first match wins.
   */
  public static CPool get(String id) throws Exception {
    return id == null ? null : getAll().stream().filter((f) -> f.getId().equals(id)).findFirst().orElse(null);
  }
  
  private static volatile List<CPool> sList;
  
  /**
   * Loads rows once, in ord order, and hands every caller the same list. Synchronized, as the
   * other lookups are, so no caller sees a list still being filled.
   */
  public synchronized static List<CPool> getAll() throws SQLException {
    if (sList == null) {
      // Filled aside and kept only when complete, so a failed load is tried again next time.
      List<CPool> list = new ArrayList<>();
      
      Connection con = DatabaseManager.getInstance().getConnection();      
        
      try (Statement s = con.createStatement()) {
        ResultSet rs = s.executeQuery("SELECT mi_key, mi_value FROM ident_3 ORDER BY ord ");
        while (rs.next()) {
          CPool cp = new CPool(rs.getString(1), rs.getString(2));
          list.add(cp);
        }
      }
      sList = list;
    }
    
    return sList;
  }
  
  private CPool(String id, String name) {
    mId = id;
    mName = name;
  }
  
  public String getId() { return mId; }
  
  public String getName() { return mName; }
  
  @Override
  public String toString() { return getName(); }
}
