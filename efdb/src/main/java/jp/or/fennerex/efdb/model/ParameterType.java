/*
 * Supplies the visible emission factor parameter types, loaded once into a cached list in the
 * order of the ordering column, and splits them by id into two subsets. getAll fills the cache
 * under the class lock and then returns either the whole cache or a filtered copy; get looks an id
 * up in the whole list. A listener empties and drops the cache whenever the database connected
 * property changes.
 */
package jp.or.fennerex.efdb.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jp.or.fennerex.efdb.managers.DatabaseManager;

public class ParameterType {

    private final int mId;
    private final String mName;

    /**
     * Holds only rows marked visible; null until first load and after each reset.
     */
    private static volatile List<ParameterType> sList = null;

    static {
        // リスト再取得イベントの登録
        DatabaseManager.getInstance().isConnectedProperty().addListener((v, o, n) -> resetList());
    }

    /**
     * リストクリア.
     */
    private static synchronized void resetList() {
        if (sList != null) {
            sList.clear();
            sList = null;
        }
    }

    /**
     * 取得.
     * @param id
     * @return
     * @throws java.sql.SQLException
     */
    public static ParameterType get(int id) throws SQLException {
        // Returns null when no visible type has that id, including ids of rows hidden by the
        // visible flag.
        return getAll(Type.ALL).stream().filter(t -> t.getId() == id).findFirst().orElse(null);
    }

    /**
     * 一覧取得.
     * @param type
     * @return
     * @throws java.sql.SQLException
     */
    public static synchronized List<ParameterType> getAll(Type type) throws SQLException {
        if (sList == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            List<ParameterType> list = new ArrayList<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Only rows with visible='Y' are kept, in ord order.
                ResultSet rs = s.executeQuery("SELECT ef_type_id, ef_type FROM ef_type WHERE visible='Y' ORDER BY ord");
                while (rs.next()) {
                    ParameterType pt = new ParameterType(rs.getInt(1), rs.getString(2));
                    list.add(pt);
                }
            }
            sList = list;
        }

        // ALL returns the cached list itself, so a reset empties what the caller holds; the other
        // types get a new list that a reset leaves intact.
        if (type == Type.ALL) {
            return sList;
        }

        // DEFAULT keeps ids above 3 and OTHER keeps ids of 3 or less, so id 2 lands in OTHER and
        // id 5 in DEFAULT; each visible type falls into exactly one of the two.
        return sList.stream()
                    .filter(p -> (type == Type.DEFAULT && p.mId > 3) || (type == Type.OTHER && p.mId <= 3))
                    .collect(Collectors.toList());
    }

    /**
     * コンストラクタ.
     * @param id
     * @param name
     */
    private ParameterType(int id, String name) {
        mId = id;
        mName = name;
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

    /**
     * Selects which subset getAll returns; the id split itself lives in getAll.
     */
    public enum Type {
        ALL,        // すべて
        DEFAULT,    // デフォルト
        OTHER       // その他
    }

}
