/*
 * Supplies the distinct fuel type names for each of the two guideline sets, reading them from the
 * database once per set and caching the result. getAll picks the loader from the guidelines
 * string, and each loader queries its own table only while its cache is null. A listener
 * registered when the class loads empties and drops both caches whenever the connected property
 * changes value, so the next getAll reads again from the current connection.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class FuelGroup {
    private final String mName;

    /**
     * Each cache is null until its first successful load and again after a reset; it is only read
     * or replaced while the class lock is held.
     */
    private static volatile List<FuelGroup> sList1996 = null;
    private static volatile List<FuelGroup> sList2006 = null;

    static {
        // リスト再取得イベントの登録
        DatabaseManager.getInstance().isConnectedProperty().addListener((v, o, n) -> resetList());
    }

    /**
     * リストクリア.
     */
    private static synchronized void resetList() {
        // clear() empties the same list object handed out earlier, so a caller still holding it
        // sees it become empty rather than keep stale rows.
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
     * すべて取得.
     * @return
     * @throws Exception
     */
    public static synchronized List<FuelGroup> getAll(String guidelines) throws Exception {
        // Only the exact strings "1996" and "2006" are accepted; a null argument makes the string
        // switch throw NullPointerException before any case is tested.
        switch (guidelines) {
            case "1996":
                return getAll1996();

            case "2006":
                return getAll2006();

            default:
                throw new IllegalArgumentException("Unsupported parameter: guidelines=" + guidelines);
        }
    }

    /**
     * Called only from getAll, which already holds the class lock, so the null check and the
     * assignment cannot interleave with another load or a reset.
     */
    private static List<FuelGroup> getAll1996() throws SQLException {
        if (sList1996 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            List<FuelGroup> list = new ArrayList<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Rows whose mi_key is '000' are skipped and DISTINCT folds repeated types, so
                // each name appears once, in sorted order; the ResultSet is closed together with
                // its Statement.
                ResultSet rs = s.executeQuery("SELECT DISTINCT type FROM ident_1 WHERE mi_key <> '000' ORDER BY type");
                while (rs.next()) {
                    FuelGroup fg = new FuelGroup(rs.getString(1));
                    list.add(fg);
                }
            }
            sList1996 = list;
        }
        return sList1996;
    }

    private static List<FuelGroup> getAll2006() throws SQLException {
        if (sList2006 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            List<FuelGroup> list = new ArrayList<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Same query as the 1996 loader, but against the table for the 2006 set.
                ResultSet rs = s.executeQuery("SELECT DISTINCT type FROM ident_2 WHERE mi_key <> '000' ORDER BY type");
                while (rs.next()) {
                    FuelGroup fg = new FuelGroup(rs.getString(1));
                    list.add(fg);
                }
            }
            sList2006 = list;
        }
        return sList2006;
    }

    /**
     * Private, so instances come only from the loaders and are shared through the cached lists.
     */
    private FuelGroup(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return getName();
    }

}
