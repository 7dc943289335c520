/*
 * Caches fuels separately for the 1996 and 2006 guidelines, each read once from its own identifier
 * table in ord order, with a group column kept per fuel. getAll routes by guideline string and
 * holds the class lock while the private loaders fill their lists. A static listener on the
 * connection state drops both caches on every change, so the next call reloads them.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class Fuel {

  private final String mId;
  private final String mName;
  private final String mGroup;
  
  static {
    // The DatabaseManager change listener
    DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> resetList());
  }  

  private synchronized static void resetList() {
    if (sList1996 != null) {
      sList1996.clear();
      sList1996 = null;
    }
    
    if (sList2006 != null) {
      sList2006.clear();
      sList2006 = null;
    }
  }
  
  /**
   * A null id gives null. Guidelines other than "1996" or "2006" reach getAll and throw.
   */
  public static Fuel get(String guidelines, String id) throws Exception {
    return id == null ? null : getAll(guidelines).stream().filter((f) -> f.getId().equals(id)).findFirst().orElse(null);
  }
  
  private static volatile List<Fuel> sList1996;
  private static volatile List<Fuel> sList2006;
  
  /**
   * The two loaders are not synchronized themselves and rely on this lock. A null guidelines
   * string makes the switch throw NullPointerException before any case is tried.
   */
  public synchronized static List<Fuel> getAll(String guidelines) throws Exception {  
    switch (guidelines) {
      case "1996":
        return getAll1996();
        
      case "2006":
        return getAll2006();
    }
    
    throw new IllegalArgumentException("Unsupported parameter: guidelines=" + guidelines);
  }
  
  private static List<Fuel> getAll1996() throws SQLException {
    if (sList1996 == null) {
      // Filled aside and kept only when complete, so a failed load is tried again next time.
      List<Fuel> list = new ArrayList<>();

      Connection con = DatabaseManager.getInstance().getConnection();

      try (Statement s = con.createStatement()) {
        // Rows keyed '000' are left out of the list, so get never finds that key.
        ResultSet rs = s.executeQuery("SELECT mi_key, mi_value, type FROM ident_1 WHERE mi_key <> '000' ORDER BY ord ");
        while (rs.next()) {
          Fuel f = new Fuel(rs.getString(1), rs.getString(2), rs.getString(3));
          list.add(f);
        }
      }
      sList1996 = list;
    }

    return sList1996;
  }

  
  private static List<Fuel> getAll2006() throws SQLException {
    if (sList2006 == null) {
      // Filled aside and kept only when complete, so a failed load is tried again next time.
      List<Fuel> list = new ArrayList<>();
      
      Connection con = DatabaseManager.getInstance().getConnection();      
        
      try (Statement s = con.createStatement()) {
        // Same query shape as the 1996 loader, read from the 2006 table.
        ResultSet rs = s.executeQuery("SELECT mi_key, mi_value, type FROM ident_2 WHERE mi_key <> '000' ORDER BY ord ");
        while (rs.next()) {
          Fuel f = new Fuel(rs.getString(1), rs.getString(2), rs.getString(3));
          list.add(f);
        }
      }
      sList2006 = list;
    }

    return sList2006;
  }
  
  private Fuel(String id, String name, String group) {
    mId = id;
    mName = name;
    mGroup = group;
  }
  
  public String getId() { return mId; }
  
  public String getName() {
    return mName;
  }
  
  public String getGroup() {
    return mGroup;
  }
  
  @Override
  public String toString() {
    return getName();
  }  
}
