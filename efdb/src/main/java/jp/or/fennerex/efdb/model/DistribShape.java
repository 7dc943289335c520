/*
 * Caches the distribution shapes as integer id/name pairs, read once from the shared connection in
 * name order. A static listener on the connection state empties and drops the cache on each
 * change, so the next lookup rereads the table. get finds a shape by id within the cached list.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class DistribShape {

  private final int mId;
  private final String mName;
  
  static {
    // The DatabaseManager change listener
    DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> resetList());
  }  

  private DistribShape(int id, String name) {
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
   * No null case is needed because the id is a primitive. An id not in the table gives null.
   */
  public static DistribShape get(int id) throws SQLException {
    return getAll().stream().filter((s) -> s.getId() == id).findFirst().orElse(null);
  }
  
  private static volatile List<DistribShape> sList;
  
  public synchronized static List<DistribShape> getAll() throws SQLException {
    if (sList == null) {
      // Filled aside and kept only when complete, so a failed load is tried again next time.
      List<DistribShape> list = new ArrayList<>();
      
      Connection con = DatabaseManager.getInstance().getConnection();      
        
      try (Statement s = con.createStatement()) {
        ResultSet rs = s.executeQuery("SELECT distrib_id, distrib_name FROM distrib_shape ORDER BY distrib_name");
        while (rs.next()) {
          // getInt yields 0 for an SQL NULL id, so such a row would be the one found by get(0).
          DistribShape pt = new DistribShape(rs.getInt(1), rs.getString(2));
          list.add(pt);
        }
      }
      sList = list;
    }
    return sList;
  }


  public int getId() { return mId; }
  
  public String getName() {
    return mName;
  }
  
  @Override
  public String toString() {
    return getName();
  }  
}
