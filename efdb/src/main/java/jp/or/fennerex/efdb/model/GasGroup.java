/*
 * Loads the pollutant groups once into a cached observable list, in the order set by the group
 * ordering column. The cache is filled under the class lock on the first getAll call and is
 * emptied and dropped by a listener whenever the database connected property changes, so the next
 * call reads again.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class GasGroup {
    private final String mId;
    private final String mName;

    /**
     * Null until the first load and after each reset; the same list object is handed to every
     * caller in between.
     */
    private static volatile ObservableList<GasGroup> sList = null;

    static {
        // リスト再取得イベントの登録
        DatabaseManager.getInstance().isConnectedProperty().addListener((v, o, n) -> resetList());
    }

    /**
     * リストクリア.
     */
    private static synchronized void resetList() {
        // Clearing before dropping the reference also empties any control still showing the old
        // list.
        if (sList != null) {
            sList.clear();
            sList = null;
        }
    }

    /**
     * すべて取得.
     * @return
     * @throws SQLException
     */
    public static synchronized ObservableList<GasGroup> getAll() throws SQLException {
        if (sList == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            ObservableList<GasGroup> list = FXCollections.observableArrayList();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Sorted by pol_grp_ord rather than by name, so the returned order follows that
                // column.
                ResultSet rs = s.executeQuery("SELECT pol_grp_id, pol_grp_name FROM pol_grp ORDER BY pol_grp_ord");
                while (rs.next()) {
                    GasGroup gg = new GasGroup(rs.getString(1), rs.getString(2));
                    list.add(gg);
                }
            }
            sList = list;
        }
        return sList;
    }

    /**
     * Private, so groups exist only as entries of the cached list.
     */
    private GasGroup(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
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
