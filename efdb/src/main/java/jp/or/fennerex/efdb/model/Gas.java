/*
 * Loads every pollutant row into one cached observable list and builds a cached map from emission
 * factor id to the pollutant ids associated with it. Both caches are filled lazily under the class
 * lock on first request and are emptied and dropped by a listener whenever the database connected
 * property changes. getEfIdMap depends on getAll: it keeps an associated pollutant id only if that
 * id is present in the loaded pollutant list.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class Gas {
    private final String mId;
    private final String mGrpId;
    private final String mName;
    private final String mAbbr;

    /**
     * Observable so that controls bound to it see the rows; resetList clears it in place before
     * dropping the reference.
     */
    private static volatile ObservableList<Gas> sList = null;

    /**
     * Keyed by ef_id; each value holds the pollutant ids joined to that ef_id that also exist in
     * the pollutant list.
     */
    private static volatile Map<Integer, List<String>> sEfIdMap = null;

    static {
        // リスト再取得イベントの登録
        DatabaseManager.getInstance().isConnectedProperty().addListener((v, o, n) -> resetList());
    }

    /**
     * リストクリア.
     */
    private static synchronized void resetList() {
        // Both caches are cleared in place, so any map or list already returned to a caller
        // becomes empty as well.
        if (sEfIdMap != null) {
            sEfIdMap.clear();
            sEfIdMap = null;
        }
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
    public static synchronized ObservableList<Gas> getAll() throws SQLException {
        if (sList == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            ObservableList<Gas> list = FXCollections.observableArrayList();
            Connection con = DatabaseManager.getInstance().getConnection();

            try (Statement s = con.createStatement()) {
                // Rows are kept in pollutant-name order, which is the order callers receive.
                ResultSet rs = s.executeQuery("SELECT pol_id, pol_grp_id, pol_name, pol_abbr FROM pollutants ORDER BY pol_name");
                while (rs.next()) {
                    Gas g = new Gas(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                    list.add(g);
                }
            }
            sList = list;

        }
        return sList;
    }

    /**
     * ef_id リスト取得.
     * @return key: ef_id, value: pol_id
     * @throws Exception
     */
    public static synchronized Map<Integer, List<String>> getEfIdMap() throws Exception {
        if (sEfIdMap == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            Map<Integer, List<String>> map = new HashMap<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                ResultSet rs = s.executeQuery("SELECT ef_id, pol_id FROM ef_gas_ass");
                while (rs.next()) {
                    // getInt yields 0 for a SQL NULL, so rows with no ef_id are gathered under key
                    // 0.
                    int efId = rs.getInt(1);
                    String gasId = rs.getString(2);

                    // The key is created before the pollutant lookup, so an ef_id whose pollutants
                    // are all unknown still appears, mapped to an empty list.
                    if (!map.containsKey(efId)) {
                        map.put(efId, new ArrayList<>());
                    }

                    // getAll re-enters the class lock this thread already holds; the first row may
                    // trigger the pollutant load, and later rows reuse the cache. For a row (7,
                    // "X"), "X" is added under key 7 only if a pollutant with id "X" was loaded; a
                    // null pol_id matches nothing.
                    map.get(efId).addAll(getAll().stream().filter(c -> c.getId().equals(gasId)).map(c -> c.getId()).collect(Collectors.toList()));
                }
            }
            sEfIdMap = map;
        }
        return sEfIdMap;
    }

    /**
     * Private, so instances are created only by getAll.
     */
    private Gas(String id, String grpId, String name, String abbr) {
        mId = id;
        mGrpId = grpId;
        mName = name;
        mAbbr = abbr;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getGroupId() {
        return mGrpId;
    }

    public String getAbbreviation() {
        return mAbbr;
    }

    @Override
    public String toString() {
        return getName();
    }

}
