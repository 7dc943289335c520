/*
 * Holds the category tree of each guideline set, with per-category flags, and answers questions
 * about a category's sector and its subtree. Two loaders read each set's category table,
 * left-joined to a per-set association table, into cached lists; two more build cached maps from
 * emission factor id to category codes, keeping only codes present in the matching category list.
 * getSubtreeCodeList walks parent links through the cached list. All four caches share the class
 * lock and are emptied by a listener whenever the database connected property changes; getRoot
 * makes an uncached synthetic top node.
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

import jp.or.fennerex.efdb.Config;
import jp.or.fennerex.efdb.managers.DatabaseManager;

public class IpccCategory {

    private final String mCode;
    private final String mParent;
    private final String mName;
    /**
     * Copied from the ipcc_level column; the synthetic root uses 0.
     */
    private final int mLevel;
    private final boolean mIsOther;
    private final boolean mIsFinal;
    private final boolean mHasFuels;
    private final boolean mHasCpools;
    /**
     * "1996" or "2006" for loaded categories and null for the root, which makes every sector test
     * return false for the root.
     */
    private final String mGuidelines;

    private static volatile List<IpccCategory> sList1996 = null;
    private static volatile List<IpccCategory> sList2006 = null;

    private static volatile Map<Integer, List<String>> sEfIdMap1996 = null;
    private static volatile Map<Integer, List<String>> sEfIdMap2006 = null;

    static {
        // リスト再取得イベントの登録
        DatabaseManager.getInstance().isConnectedProperty().addListener((v, o, n) -> resetList());
    }

    /**
     * リストクリア.
     */
    private static synchronized void resetList() {
        // Caches are cleared in place, so lists and maps already given out become empty too.
        if (sEfIdMap1996 != null) {
            sEfIdMap1996.clear();
            sEfIdMap1996 = null;
        }
        if (sEfIdMap2006 != null) {
            sEfIdMap2006.clear();
            sEfIdMap2006 = null;
        }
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
    public static synchronized List<IpccCategory> getAll(String guidelines) throws Exception {

        // Only "1996" and "2006" are accepted; a null argument throws NullPointerException from
        // the string switch.
        switch (guidelines) {
            case "1996":
                return getAll1996();

            case "2006":
                return getAll2006();

            default:
                throw new IllegalArgumentException("Unsupported parameter: guidelines=" + guidelines);
        }
    }

    private static List<IpccCategory> getAll1996() throws SQLException {
        if (sList1996 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            List<IpccCategory> list = new ArrayList<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // The LEFT JOIN keeps categories with no association row; mi_id then reads as 0
                // through getInt, so neither flag is set by it. A category with several
                // association rows yields one list entry per joined row.
                ResultSet rs = s.executeQuery("SELECT a.ipcc_code, a.ipcc_parent, a.ipcc_name, a.ipcc_level, a.ipcc_other, a.final, b.mi_id FROM ipcc a LEFT JOIN ipcc_mi_ass b ON b.ipcc_code = a.ipcc_code "
                                                        + "ORDER BY ipcc_ord");
                while (rs.next()) {
                    IpccCategory c = new IpccCategory(
                            rs.getString(1)
                            , rs.getString(2)
                            , rs.getString(3)
                            , rs.getInt(4)
                            , "Y".equals(rs.getString(5))
                            , "Y".equals(rs.getString(6))
                            , (rs.getInt(7) == 1) || "1".equals(rs.getString(1))
                            , (rs.getInt(7) == 3) || "5".equals(rs.getString(1))
                            , "1996"
                    );
                    list.add(c);
                }
            }
            sList1996 = list;
        }
        return sList1996;
    }

    private static List<IpccCategory> getAll2006() throws SQLException {
        if (sList2006 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            List<IpccCategory> list = new ArrayList<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Same shape as the 1996 loader, but for the 2006 tables, ordered by the qualified
                // a.ipcc_ord column.
                ResultSet rs = s.executeQuery("SELECT a.ipcc_code, a.ipcc_parent, a.ipcc_name, a.ipcc_level, a.ipcc_other, a.final, b.mi_id FROM ipcc2006 a LEFT JOIN ipcc06_mi_ass b ON b.ipcc_code = a.ipcc_code "
                                                        + "ORDER BY a.ipcc_ord");
                while (rs.next()) {
                    IpccCategory c = new IpccCategory(
                            rs.getString(1)
                            , rs.getString(2)
                            , rs.getString(3)
                            , rs.getInt(4)
                            , "Y".equals(rs.getString(5))
                            , "Y".equals(rs.getString(6))
                            , (rs.getInt(7) == 2) || "1".equals(rs.getString(1))
                            , (rs.getInt(7) == 3) || "3".equals(rs.getString(1))
                            , "2006"
                    );
                    list.add(c);
                }
            }
            sList2006 = list;
        }
        return sList2006;
    }

    /**
     * ルートカテゴリ項目.
     * @param name
     * @return ルート階層のカテゴリ項目
     */
    public static IpccCategory getRoot(String name) {
        // A new object on each call, never cached. Its code "root" makes isRoot true, its null
        // guidelines make every sector test false, and both hasFuels and hasCpools are set.
        return new IpccCategory("root", null, name, 0, false, false, true, true, null);
    }

    /**
     * ef_id リスト取得.
     * @return key: ef_id, value: ipcc_code
     * @throws Exception
     */
    public static synchronized Map<Integer, List<String>> getEfIdMap1996() throws Exception {
        if (sEfIdMap1996 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            Map<Integer, List<String>> map = new HashMap<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                // Reads the column for the 1996 code set; the 2006 map reads another column of the
                // same table.
                ResultSet rs = s.executeQuery("SELECT ef_id, ipcc_code_96 FROM ef_ipcc_ass");
                while (rs.next()) {
                    int efId = rs.getInt(1);
                    String ipccCode = rs.getString(2);

                    // The key is added before the lookup, so an ef_id whose codes all fail to
                    // match stays in the map with an empty list.
                    if (!map.containsKey(efId)) {
                        map.put(efId, new ArrayList<>());
                    }

                    // getAll re-enters the class lock already held. For a row (12, "1A"), "1A" is
                    // added once under key 12 for each loaded 1996 category with that code; an
                    // unknown code or a null code adds nothing.
                    map.get(efId).addAll(getAll("1996").stream().filter(c -> c.getCode().equals(ipccCode)).map(c -> c.getCode()).collect(Collectors.toList()));
                }
            }
            sEfIdMap1996 = map;
        }
        return sEfIdMap1996;
    }

    /**
     * ef_id リスト取得.
     * @return key: ef_id, value: ipcc_code
     * @throws Exception
     */
    public static synchronized Map<Integer, List<String>> getEfIdMap2006() throws Exception {
        if (sEfIdMap2006 == null) {
            // Filled aside and kept only when complete, so a failed load is tried again next time.
            Map<Integer, List<String>> map = new HashMap<>();
            Connection con = DatabaseManager.getInstance().getConnection();
            try (Statement s = con.createStatement()) {
                ResultSet rs = s.executeQuery("SELECT ef_id, ipcc_code_06 FROM ef_ipcc_ass");
                while (rs.next()) {
                    int efId = rs.getInt(1);
                    String ipccCode = rs.getString(2);

                    if (!map.containsKey(efId)) {
                        map.put(efId, new ArrayList<>());
                    }

                    // Same lookup against the 2006 list, so a code is kept only if it exists in
                    // that set.
                    map.get(efId).addAll(getAll("2006").stream().filter(c -> c.getCode().equals(ipccCode)).map(c -> c.getCode()).collect(Collectors.toList()));
                }
            }
            sEfIdMap2006 = map;
        }
        return sEfIdMap2006;
    }

    /**
     * ipcc_parent 以下のサブツリーに含まれる ipcc_code リスト.
     * @param guidelines
     * @param ipccParent
     * @return
     * @throws Exception
     */
    public static List<String> getSubtreeCodeList(String guidelines, String ipccParent) throws Exception {

        // The result always starts with ipccParent itself, then the codes of its descendants in
        // depth-first order, following list order among siblings.
        List<String> list = new ArrayList<>();

        list.add(ipccParent);
        // Children are categories whose parent equals ipccParent. For a 1 -> 1A -> 1A1 chain,
        // calling with "1" returns ["1", "1A", "1A1"]. A code with no children returns just
        // itself. This method takes no lock itself; each getAll call does.
        getAll(guidelines).stream().filter(c -> ipccParent.equals(c.getParent())).forEach(c -> {
            // forEach cannot throw checked exceptions, so the recursive call is wrapped here; if
            // it throws, that child's subtree is left out and the walk goes on with the next
            // sibling.
            try {
                list.addAll(getSubtreeCodeList(guidelines, c.getCode()));
            } catch (Exception ex) {
                // do nothing
            }
        });

        return list;
    }

    private IpccCategory(String code, String parent, String name, int level, boolean isOther, boolean isFinal, boolean hasFuels, boolean hasCpools, String guidelines) {
        mCode = code;
        mParent = parent;
        mName = name;
        mLevel = level;
        mIsOther = isOther;
        mIsFinal = isFinal;
        mHasFuels = hasFuels;
        mHasCpools = hasCpools;
        mGuidelines = guidelines;
    }

    public boolean isRoot() {
        return "root".equals(getCode());
    }

    public String getCode() {
        return mCode;
    }

    public String getParent() {
        return mParent;
    }

    public String getName() {
        return mName;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isOther() {
        return mIsOther;
    }

    public boolean isFinal() {
        return mIsFinal;
    }

    public boolean hasFuels() {
        return mHasFuels;
    }

    public boolean hasCpools() {
        // The per-category flag is reported only while Config.CPOOLS_ENABLED is set; otherwise
        // every category answers false.
        return Config.CPOOLS_ENABLED && mHasCpools;
    }

    public boolean isSectorEnergy() {
        // The same test serves both guideline sets, so any code starting with "1" is energy, and a
        // null code is not.
        if (mCode != null && mCode.startsWith("1")) {
            return true;
        }
        return false;
    }

    public boolean isSectorIppu() {
        if (mCode != null && mGuidelines != null) {
            // For "1996", codes starting with "2" or "3" count; for any other non-null set, only
            // "2". For example, code "3A" is IPPU under 1996 but agriculture under 2006.
            if (mGuidelines.equals("1996") ? mCode.startsWith("2") || mCode.startsWith("3") : mCode.startsWith("2")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSectorAgriculture() {
        if (mCode != null && mGuidelines != null) {
            // For "1996", codes starting with "4" or "5" count; otherwise codes starting with "3".
            if (mGuidelines.equals("1996") ? mCode.startsWith("4") || mCode.startsWith("5") : mCode.startsWith("3")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSectorWaste() {
        if (mCode != null && mGuidelines != null) {
            // The waste prefix is "6" for "1996" and "4" for the other set.
            if (mGuidelines.equals("1996") ? mCode.startsWith("6") : mCode.startsWith("4")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSectorOther() {
        if (mCode != null && mGuidelines != null) {
            // The other-sector prefix is "7" for "1996" and "5" for the other set.
            if (mGuidelines.equals("1996") ? mCode.startsWith("7") : mCode.startsWith("5")) {
                return true;
            }
        }
        return false;
    }

    /**
     * CSS class name for sector.
     * @return
     */
    public String getTextColorStyleClass() {
        // Tests run in sector order and the first match wins. Categories in the other sector, the
        // root, and any code matching no prefix get null.
        if (isSectorEnergy()) {
            return "textColorEnergy";
        }
        else if (isSectorIppu()) {
            return "textColorIppu";
        }
        else if (isSectorAgriculture()) {
            return "textColorAgriculture";
        }
        else if (isSectorWaste()) {
            return "textColorWaste";
        }
        return null;
    }

    @Override
    public String toString() {
        // The root shows only its name; every other category shows as "code - name", for example
        // "1A - Fuel Combustion".
        return isRoot() ? getName() : String.format("%s - %s", getCode(), getName());
    }

}
