/*
 * Loads emission factor records from the emission_factor table into objects and exports a single
 * record to an Excel sheet. getList turns a Filters object into one SQL query: the category, fuel,
 * carbon pool, gas and parameter type filters are written into the WHERE text as quoted IN lists,
 * while text filters become ? placeholders whose values are collected in a list and bound in the
 * same order afterwards. Each result row fills one object with raw ids and strings, and the
 * getters for fuel, pool, country, unit, distribution shape and type resolve those ids through
 * static lookups of other model classes on every call. toExcel reads only through these getters,
 * writes labelled rows in three sections, then asks for a target file in a JavaFX save dialog.
 * Equality and hashing use only the database id.
 */
package jp.or.fennerex.efdb.model;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import jp.or.fennerex.efdb.Utils;
import jp.or.fennerex.efdb.managers.DatabaseManager;
import jp.or.fennerex.efdb.managers.LocalizationManager;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Emission factor object
 * 
 */
public class EmissionFactor {

	/**
	 * Database key ef_id; it is the only field that equals and hashCode look at, and it is the key
	 * for the gas and IPCC category maps.
	 */
	private int mId;
	/**
	 * ef_id_view, the number shown to users; getList orders results by it and toExcel uses it in
	 * the title, the sheet name and the default file name.
	 */
	private int mIdView;
	/**
	 * Gas ids for this factor, taken from Gas.getEfIdMap() keyed by mId when the row is read, not
	 * looked up again later.
	 */
	private List<String> mGasIds;
	/**
	 * The three ids below share the mi_id/mi_key columns: the 1996 fuel is set only when mi_id is
	 * 1, the pool only when mi_id is 3, and the 2006 fuel only when mi_id_06 is 2, so the 1996
	 * fuel and the pool are never both set on one object.
	 */
	private String mFuel96Id; // mi_id = 1
	private String mFuel06Id; // mi_id_06 = 2
	private String mCpoolId; // mi_id = 3
	private String mWorksheet;
	private String mSubmitName;
	/**
	 * Raw code, turned into a Country object by getSubmitCountry.
	 */
	private String mSubmitCountryCode; // Country code
	private String mSubmitContact;
	private String mDescription;
	/**
	 * Kept as text as stored; toExcel prints it followed by the text of the unit from mUnitId.
	 */
	private String mValue;
	private int mUnitId;
	/**
	 * Value in the common unit, printed with the unit resolved from mUnitCommonId.
	 */
	private String mValueCu;
	private int mUnitCommonId;
	private String mEquation;
	private String mSourceData;
	private String mTrefFullref;
	private String mTrefAbstract;
	private String mTrefLanguage;
	private String mConfLower;
	private String mConfUpper;
	private String mDataQuality;
	/**
	 * Resolved through DistribShape.get by getDistribShape.
	 */
	private int mDistribShapeId;
	private String mDqRef;
	private String mDqOtherInfo;
	/**
	 * Resolved through ParameterType.get; toExcel writes the measurement rows only when that
	 * type's id is 1.
	 */
	private int mTypeId;
	private String mMeasStandard;
	private String mMeasFreq;
	private String mMeasExtQualControl;
	private String mMeasDate;
	private String mCommentsProvider;
	private String mCommentsOthers;
	/**
	 * Date part of the date_received timestamp, with the time dropped; null when the column is
	 * NULL.
	 */
	private LocalDate mDateReceived;
	/**
	 * After getList this is never null or blank, because such values are replaced with the
	 * localized "unknown" text.
	 */
	private String mDateCalculated;
	private String mDatePublished;
	private String mPropTech;
	private String mPropControl;
	private String mPropParam;
	private String mPropRegional;
	private String mPropOther;
	private String mUrl;

	/**
	 * Get a list of emission factor objects
	 * 
	 * @return List of emission factors matching the filters
	 * @throws Exception
	 */
	public static List<EmissionFactor> getList(Filters filters) throws Exception {
		// The connection comes from the DatabaseManager singleton and is left open here; only the
		// statement is closed at the end.
		Connection con = DatabaseManager.getInstance().getConnection();
		// DISTINCT matters because the optional joins to ef_ipcc_ass and ef_gas_ass yield one row
		// per matching code or gas; since every selected column comes from ef, duplicates for the
		// same factor collapse to one row.
		String sql = "" //
				+ "SELECT DISTINCT "
				+ "ef.ef_id, ef.ef_id_view, ef.mi_id, ef.mi_id_06, ef.mi_key, ef.mi_key_06, ef.ipcc_sheet, "
				+ "ef.submit_name, ef.submit_country, ef.submit_contact, ef.ef_desc, ef.ef_value, ef.uni_id, "
				+ "ef.ef_value_cu, ef.ef_com_unit_id, ef.ef_equation, ef.source_data, ef.tref_fullref, "
				+ "ef.tref_abstract, ef.tref_language, ef.conf_lower, ef.conf_upper, ef.data_quality, "
				+ "ef.distrib_id, ef.dq_ref, ef.dq_other_info, ef.ef_type_id, ef.meas_standard, ef.meas_freq, "
				+ "ef.meas_ext_qual_control, ef.meas_date, ef.comments_provider, ef.comments_others, ef.date_received, "
				+ "ef.date_calculated, ef.date_published, ef.prop_tech, ef.prop_control, ef.prop_param, "
				+ "ef.prop_regional, ef.prop_other, ef.url " //
				+ "FROM emission_factor ef ";
		// Starting with the always-true 1=1 lets every later condition be appended uniformly as
		// "AND ...", whichever filters are present.
		String where = "WHERE 1=1 ";
		// Filters
		if (filters.getIpccCategory() != null) {
			// The join goes onto sql (after FROM) while its condition goes onto where; the two
			// strings are only joined at the end, which keeps all JOINs before the WHERE clause.
			// The IN list holds the codes returned by getSubtreeCodeList, each wrapped in single
			// quotes, e.g. codes 1.A and 1.A.1 give "IN ('1.A','1.A.1')", checked against the 96
			// or 06 code column per the guideline.
			sql += "INNER JOIN ef_ipcc_ass ef_ipcc ON (ef_ipcc.ef_id = ef.ef_id) ";
			where += "AND ef_ipcc." + (filters.is1996() ? "ipcc_code_96" : "ipcc_code_06") + " IN ("
					+ IpccCategory
							.getSubtreeCodeList(filters.getGuidelines(), filters.getIpccCategory().getCode()).stream()
							.map(c -> "'" + c + "'").collect(Collectors.joining(","))
					+ ") ";
		}
		// The guideline picks the column pair: 1996 tests mi_id=1 and mi_key, otherwise mi_id_06=2
		// and mi_key_06; fuels with ids A and B give "IN ('A','B')".
		if (!filters.getFuels().isEmpty()) {
			if (filters.is1996()) {
				where += "AND ef.mi_id=1 AND ef.mi_key IN ("
						+ filters.getFuels().stream().map(f -> "'" + f.getId() + "'").collect(Collectors.joining(","))
						+ ") ";
			} else {
				where += "AND ef.mi_id_06=2 AND ef.mi_key_06 IN ("
						+ filters.getFuels().stream().map(f -> "'" + f.getId() + "'").collect(Collectors.joining(","))
						+ ") ";
			}
		}
		// Pools always test mi_id=3 on mi_key regardless of guideline; because the 1996 fuel
		// condition tests the same mi_id column for 1, combining a pool filter with a 1996 fuel
		// filter matches no rows.
		if (!filters.getCpools().isEmpty()) {
			where += "AND ef.mi_id=3 AND ef.mi_key IN ("
					+ filters.getCpools().stream().map(cp -> "'" + cp.getId() + "'").collect(Collectors.joining(","))
					+ ") ";
		}
		// With the gas association joined, a factor matches when any one of its gases is among the
		// selected ones.
		if (!filters.getGases().isEmpty()) {
			sql += "INNER JOIN ef_gas_ass ef_gas ON (ef_gas.ef_id = ef.ef_id) ";
			where += "AND ef_gas.pol_id IN ("
					+ filters.getGases().stream().map(g -> "'" + g.getId() + "'").collect(Collectors.joining(","))
					+ ") ";
		}
		// Parameter type ids are numbers, so they are joined without quotes.
		if (!filters.getParameterTypes().isEmpty()) {
			where += "AND ef.ef_type_id IN ("
					+ filters.getParameterTypes().stream().map(t -> String.valueOf(t.getId()))
							.collect(Collectors.joining(","))
					+ ") ";
		}
		// Text filters
		final List<Object> params = new ArrayList<>();
		// Each text filter adds its own AND condition, so a record must satisfy all of them.
		for (final Filters.Filter filter : filters.getFilters()) {
			// The "any" field expands into one OR group over every entry of Filters.FIELDS except
			// "any" and "ef_id_view"; the surrounding parentheses keep the ORs from mixing with
			// the outer ANDs.
			if (filter.field.equals("any")) { // Any field
				where += "AND (";
				// The separator starts empty so the first term gets no leading OR, and is switched
				// to "OR " after that first term.
				String or = "";
				final List<Filters.Field> anyList = Filters.FIELDS.stream() //
						.filter(f -> !"any".equals(f.key) && !"ef_id_view".equals(f.key)) // Exclude 'any' and 'ef_id_view'
						.collect(Collectors.toList());
				// Each field adds its own placeholder and parameter, so one CONTAINS or EQUALS
				// value is bound once per field; with three fields the value appears three times
				// in params, in the same order as the three ? marks.
				for (final Filters.Field f : anyList) {
					// CONTAINS uses LIKE with ! declared as the escape character; the value goes
					// through Utils.escapeSql and is wrapped in % so it can match anywhere in the
					// column.
					if (filter.operator == Filters.CompareOperator.CONTAINS) {
						where += or + "ef." + f.key + " LIKE ? ESCAPE ('!') ";
						params.add("%" + Utils.escapeSql(filter.value) + "%");
					} else if (filter.operator == Filters.CompareOperator.EQUALS) {
						where += or + "ef." + f.key + " = ? ";
						// EQUALS binds the value unchanged; EMPTY and the remaining operator add
						// no parameter, testing NULL-or-blank or its opposite after TRIM.
						params.add(filter.value);
					} else if (filter.operator == Filters.CompareOperator.EMPTY) {
						where += or + "(ef." + f.key + " IS NULL OR TRIM(ef." + f.key + ") = '') ";
					} else {
						where += or + "(ef." + f.key + " IS NOT NULL AND TRIM(ef." + f.key + ") <> '') ";
					}
					// The check is only true after the first field, so the separator is set
					// exactly once.
					if (or.isEmpty())
						or = "OR ";
				}
				where += ") ";
			} else {
				// A single-field filter uses filter.field directly as the column name after "ef.";
				// the operators behave as in the any-field branch, but with one condition and at
				// most one parameter.
				if (filter.operator == Filters.CompareOperator.CONTAINS) {
					where += "AND ef." + filter.field + " LIKE ? ESCAPE ('!') ";
					params.add("%" + Utils.escapeSql(filter.value) + "%");
				} else if (filter.operator == Filters.CompareOperator.EQUALS) {
					where += "AND ef." + filter.field + " = ? ";
					params.add(filter.value);
				} else if (filter.operator == Filters.CompareOperator.EMPTY) {
					where += "AND (ef." + filter.field + " IS NULL OR TRIM(ef." + filter.field + ") = '') ";
				} else {
					where += "AND (ef." + filter.field + " IS NOT NULL AND TRIM(ef." + filter.field + ") <> '') ";
				}
			}
		}
		// SQL
		sql += where + " ORDER BY ef.ef_id_view";
		// The statement can only be prepared once all text is appended, since the ? positions must
		// line up with the order of params.
		final PreparedStatement ps = con.prepareStatement(sql);
		// JDBC parameter indexes start at 1, hence i + 1; only Integer and String values are
		// bound, each with its matching setter.
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i) instanceof Integer)
				ps.setInt(i + 1, (Integer) params.get(i));
			else if (params.get(i) instanceof String)
				ps.setString(i + 1, (String) params.get(i));
		}
		// Localization
		final ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_SEARCH);
		final String unknown = locMan.getString("unknown");
		// Parse results
		final ResultSet rs = ps.executeQuery();
		// Rows arrive in ef_id_view order because of the ORDER BY, and the list keeps that order.
		final List<EmissionFactor> efList = new ArrayList<>();
		while (rs.next()) {
			EmissionFactor ef = new EmissionFactor();
			ef.mId = rs.getInt("ef_id");
			ef.mIdView = rs.getInt("ef_id_view");
			// The gas ids are taken from a map keyed by ef_id at load time rather than from a join
			// column.
			ef.mGasIds = Gas.getEfIdMap().get(ef.getId());
			// getInt returns 0 for SQL NULL, so a NULL mi_id or mi_id_06 sets none of the three
			// ids.
			if (rs.getInt("mi_id") == 1)
				ef.mFuel96Id = rs.getString("mi_key");
			if (rs.getInt("mi_id_06") == 2)
				ef.mFuel06Id = rs.getString("mi_key_06");
			if (rs.getInt("mi_id") == 3)
				ef.mCpoolId = rs.getString("mi_key");
			ef.mWorksheet = rs.getString("ipcc_sheet");
			ef.mSubmitName = rs.getString("submit_name");
			ef.mSubmitCountryCode = rs.getString("submit_country");
			ef.mSubmitContact = rs.getString("submit_contact");
			ef.mDescription = rs.getString("ef_desc");
			ef.mValue = rs.getString("ef_value");
			ef.mUnitId = rs.getInt("uni_id");
			ef.mValueCu = rs.getString("ef_value_cu");
			ef.mUnitCommonId = rs.getInt("ef_com_unit_id");
			ef.mEquation = rs.getString("ef_equation");
			ef.mSourceData = rs.getString("source_data");
			ef.mTrefFullref = rs.getString("tref_fullref");
			ef.mTrefAbstract = rs.getString("tref_abstract");
			ef.mTrefLanguage = rs.getString("tref_language");
			ef.mConfLower = rs.getString("conf_lower");
			ef.mConfUpper = rs.getString("conf_upper");
			ef.mDataQuality = rs.getString("data_quality");
			ef.mDistribShapeId = rs.getInt("distrib_id");
			ef.mDqRef = rs.getString("dq_ref");
			ef.mDqOtherInfo = rs.getString("dq_other_info");
			ef.mTypeId = rs.getInt("ef_type_id");
			ef.mMeasStandard = rs.getString("meas_standard");
			ef.mMeasFreq = rs.getString("meas_freq");
			ef.mMeasExtQualControl = rs.getString("meas_ext_qual_control");
			ef.mMeasDate = rs.getString("meas_date");
			ef.mCommentsProvider = rs.getString("comments_provider");
			ef.mCommentsOthers = rs.getString("comments_others");
			// Only the date is kept; the timestamp is read twice, once for the null test and once
			// for the conversion.
			if (rs.getTimestamp("date_received") != null) {
				ef.mDateReceived = rs.getTimestamp("date_received").toLocalDateTime().toLocalDate();
			}
			String dc = rs.getString("date_calculated");
			// E.g. NULL, "" or "  " all become the "unknown" text; any other string is stored
			// unchanged.
			ef.mDateCalculated = (dc == null || dc.isBlank()) ? unknown : dc;
			ef.mDatePublished = rs.getString("date_published");
			ef.mPropTech = rs.getString("prop_tech");
			ef.mPropControl = rs.getString("prop_control");
			ef.mPropParam = rs.getString("prop_param");
			ef.mPropRegional = rs.getString("prop_regional");
			ef.mPropOther = rs.getString("prop_other");
			ef.mUrl = rs.getString("url");
			efList.add(ef);
		}
		// Closing the statement also closes its result set under JDBC rules.
		ps.close();
		return efList;
	}

	/**
	 * Private, so instances are created only by getList.
	 */
	private EmissionFactor() {
	}

	public int getId() {
		return mId;
	}

	public int getIdView() {
		return mIdView;
	}

	/**
	 * Looks up this factor's 1996 codes by id; if the lookup throws, the error is printed and an
	 * empty list is returned.
	 */
	public List<String> getIpccCategory96Codes() {
		try {
			return IpccCategory.getEfIdMap1996().get(getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Each code is replaced by the toString of the 1996 category with the same code, or kept as is
	 * when none matches or the lookup throws; results are joined with newlines, e.g. known X and
	 * unknown Y give "<X text>\nY". The category list is fetched once per code.
	 */
	public String getIpccCategories96AsString() {
		return getIpccCategory96Codes().stream().map(code -> {
			try {
				return IpccCategory.getAll("1996").stream()
						.filter(cat -> code.equals(cat.getCode()))
						.map(cat -> cat.toString()).findFirst().orElse(code);
			} catch (Exception e) {
			}
			return code;
		}).collect(Collectors.joining("\n"));
	}

	/**
	 * Same as the 1996 variant but reads the 2006 map.
	 */
	public List<String> getIpccCategory06Codes() {
		try {
			return IpccCategory.getEfIdMap2006().get(getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Same mapping as the 1996 version, against the 2006 category list.
	 */
	public String getIpccCategories06AsString() {
		return getIpccCategory06Codes().stream().map(code -> {
			try {
				return IpccCategory.getAll("2006").stream()
						.filter(cat -> code.equals(cat.getCode()))
						.map(cat -> cat.toString()).findFirst().orElse(code);
			} catch (Exception e) {
			}
			return code;
		}).collect(Collectors.joining("\n"));
	}

	/**
	 * Each gas id becomes the name of the gas with that id, or stays the id when none matches or
	 * the lookup throws; names are joined with newlines.
	 */
	public String getGasesAsString() {
		return getGasIds().stream().map(gasId -> {
			try {
				return Gas.getAll().stream().filter(gas -> gasId.equals(gas.getId())).map(gas -> gas.getName())
						.findFirst().orElse(gasId);
			} catch (Exception e) {
			}
			return gasId;
		}).collect(Collectors.joining("\n"));
	}

	public List<String> getGasIds() {
		return mGasIds;
	}

	/**
	 * Resolves the stored id against the 1996 fuel list on each call; returns null when the lookup
	 * throws.
	 */
	public Fuel getFuel96() {
		try {
			return Fuel.get("1996", mFuel96Id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as getFuel96 with the 2006 list and mFuel06Id.
	 */
	public Fuel getFuel06() {
		try {
			return Fuel.get("2006", mFuel06Id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Resolves the stored pool id on each call; returns null when the lookup throws.
	 */
	public CPool getCpool() {
		try {
			return CPool.get(mCpoolId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getWorksheet() {
		return mWorksheet;
	}

	public String getSubmitName() {
		return mSubmitName;
	}

	/**
	 * Only SQLException is caught here; in that case the error is printed and null is returned.
	 */
	public Country getSubmitCountry() {
		try {
			return Country.get(mSubmitCountryCode);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSubmitContact() {
		return mSubmitContact;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Resolves mUnitId on each call; null when the query throws.
	 */
	public Unit getUnit() {
		try {
			return Unit.get(mUnitId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getValueCu() {
		return mValueCu;
	}

	/**
	 * Resolves mUnitCommonId on each call; null when the query throws.
	 */
	public Unit getUnitCommon() {
		try {
			return Unit.get(mUnitCommonId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getEquation() {
		return mEquation;
	}

	public String getSourceData() {
		return mSourceData;
	}

	public String getTrefFullref() {
		return mTrefFullref;
	}

	public String getTrefAbstract() {
		return mTrefAbstract;
	}

	public String getTrefLanguage() {
		return mTrefLanguage;
	}

	public String getConfUpper() {
		return mConfUpper;
	}

	public String getConfLower() {
		return mConfLower;
	}

	public String getDataQuality() {
		return mDataQuality;
	}

	/**
	 * Resolves mDistribShapeId on each call; null when the query throws.
	 */
	public DistribShape getDistribShape() {
		try {
			return DistribShape.get(mDistribShapeId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDqRef() {
		return mDqRef;
	}

	public String getDqOtherInfo() {
		return mDqOtherInfo;
	}

	/**
	 * Resolves mTypeId on each call; null when the query throws.
	 */
	public ParameterType getType() {
		try {
			return ParameterType.get(mTypeId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getMeasStandard() {
		return mMeasStandard;
	}

	public String getMeasFreq() {
		return mMeasFreq;
	}

	public String getMeasExtQualControl() {
		return mMeasExtQualControl;
	}

	public String getMeasDate() {
		return mMeasDate;
	}

	public String getCommentsProvider() {
		return mCommentsProvider;
	}

	public String getCommentsOthers() {
		return mCommentsOthers;
	}

	public LocalDate getDateReceived() {
		return mDateReceived;
	}

	public String getDateCalculated() {
		return mDateCalculated;
	}

	public String getDatePublished() {
		return mDatePublished;
	}

	public String getPropTech() {
		return mPropTech;
	}

	public String getPropControl() {
		return mPropControl;
	}

	public String getPropParam() {
		return mPropParam;
	}

	public String getPropRegional() {
		return mPropRegional;
	}

	public String getPropOther() {
		return mPropOther;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Builds the whole workbook in memory first and writes it only if the user picks a file;
	 * showSaveDialog is a JavaFX dialog and so needs the FX application thread.
	 */
	public void toExcel(Window owner) throws Exception {
		HSSFWorkbook workbook = null;
		try {
			final ResourceBundle locMan = LocalizationManager.getInstance().getBundle(LocalizationManager.Bundles.SCENE_SEARCH);
			workbook = new HSSFWorkbook();
			// The sheet is named after the view id, e.g. "EF 42".
			HSSFSheet sheet = workbook.createSheet("EF " + this.getIdView());
			// One bold font is shared by the header and label styles; the value style only adds
			// wrapping.
			Font font = workbook.createFont();
			font.setBold(true);
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(font);
			// SOLID_FOREGROUND fills with the foreground colour, so both colours are set to the
			// same grey.
			headerStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
			headerStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			CellStyle labelStyle = workbook.createCellStyle();
			labelStyle.setFont(font);
			CellStyle valueStyle = workbook.createCellStyle();
			valueStyle.setWrapText(true);

			// Administrative information
			// --------------------------
			HSSFRow row = sheet.createRow(0);
			// Row 0 holds the title with the view id in brackets, merged across columns A and B.
			HSSFCell cell = row.createCell(0);
			cell.setCellValue(locMan.getString("ef.detail.title") + " (" + this.getIdView() + ")");
			cell.setCellStyle(headerStyle);
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));

			// Widths are in 1/256 of a character, so about 46 and 58 characters.
			sheet.setColumnWidth(0, 12000);
			sheet.setColumnWidth(1, 15000);
			// Row 1 stays empty as a spacer; the first section header goes on row 2.
			int rowIndex = 2;
			row = sheet.createRow(rowIndex);
			cell = row.createCell(0);
			cell.setCellStyle(headerStyle);
			cell.setCellValue(locMan.getString("pane.admin.info"));
			sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, 1));
			{
				// This step moves past the header row, since the header was created without
				// incrementing; each data row then uses the post-increment, so e.g. the six admin
				// rows fill rows 3 to 8 and rowIndex ends at 9, the next free row.
				rowIndex++;
				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.submit_name"));
				// Every data row follows the same pattern: bold label in column A, wrapping value
				// in column B.
				row.createCell(1).setCellValue(this.getSubmitName());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.submit_country"));
				row.createCell(1).setCellValue(this.getSubmitCountry().toString());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.submit_contact"));
				row.createCell(1).setCellValue(this.getSubmitContact());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.date_calculated"));
				// Already "unknown" when the database value was missing, because getList
				// substituted it.
				row.createCell(1).setCellValue(this.getDateCalculated());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.date_received"));
				// A missing received date is printed as the localized "not applicable" text in
				// brackets.
				row.createCell(1).setCellValue(
						this.getDateReceived() == null ? "(" + locMan.getString("not.applicable") + ")" : this.getDateReceived().toString());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.date_published"));
				row.createCell(1).setCellValue(this.getDatePublished());
				row.getCell(1).setCellStyle(valueStyle);
			}

			// Technology information
			// ----------------------
			rowIndex++;
			// The increment before this leaves one blank row between sections, e.g. row 9 blank
			// and this header on row 10.
			row = sheet.createRow(rowIndex);
			cell = row.createCell(0);
			cell.setCellStyle(headerStyle);
			cell.setCellValue(locMan.getString("pane.tech.info"));
			sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, 1));
			{
				rowIndex++;
				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.gases"));
				// The newline-joined lists are flattened to comma-separated text for a single
				// cell, e.g. "CO2, CH4".
				row.createCell(1).setCellValue(this.getGasesAsString().replace("\n", ", "));
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ipcc_categories_96"));
				row.createCell(1).setCellValue(this.getIpccCategories96AsString().replace("\n", ", "));
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ipcc_categories_06"));
				row.createCell(1).setCellValue(this.getIpccCategories06AsString().replace("\n", ", "));
				row.getCell(1).setCellStyle(valueStyle);

				// Optional rows appear only when the lookup succeeds; each getter is called twice,
				// so each runs its lookup twice.
				if (this.getFuel96() != null) {
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.fuel_96"));
					row.createCell(1).setCellValue(this.getFuel96().toString());
					row.getCell(1).setCellStyle(valueStyle);
				}

				if (this.getFuel06() != null) {
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.fuel_06"));
					row.createCell(1).setCellValue(this.getFuel06().toString());
					row.getCell(1).setCellStyle(valueStyle);
				}

				if (this.getCpool() != null) {
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.cpool"));
					row.createCell(1).setCellValue(this.getCpool().toString());
					row.getCell(1).setCellStyle(valueStyle);
				}

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.prop_tech"));
				row.createCell(1).setCellValue(this.getPropTech());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.prop_param"));
				row.createCell(1).setCellValue(this.getPropParam());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.prop_regional"));
				row.createCell(1).setCellValue(this.getPropRegional());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.prop_control"));
				row.createCell(1).setCellValue(this.getPropControl());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.prop_other"));
				row.createCell(1).setCellValue(this.getPropOther());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ef_desc"));
				row.createCell(1).setCellValue(this.getDescription());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ef_value"));
				// The value is followed by a space and the unit text, e.g. "12.3 " plus the unit;
				// a null unit leaves just the value and a space, and a null value leaves the cell
				// empty.
				row.createCell(1).setCellValue(this.getValue() == null ? ""
						: this.getValue() + " " + (this.getUnit() == null ? "" : this.getUnit().toString()));

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ef_value_cu"));
				// Same layout as the value row, using the common-unit value and unit.
				row.createCell(1)
						.setCellValue(this.getValueCu() == null ? ""
								: this.getValueCu() + " " + (this.getUnitCommon() == null ? "" : this.getUnitCommon().toString()));

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ef_equation"));
				row.createCell(1).setCellValue(this.getEquation());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ipcc_sheet"));
				row.createCell(1).setCellValue(this.getWorksheet());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.source_data"));
				row.createCell(1).setCellValue(this.getSourceData());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.tref_fullref"));
				row.createCell(1).setCellValue(this.getTrefFullref());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.tref_language"));
				row.createCell(1).setCellValue(this.getTrefLanguage());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.tref_abstract"));
				row.createCell(1).setCellValue(this.getTrefAbstract());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.uncertainty"));
				// Combines both bounds in one cell, e.g. upper 10 and lower 5 give "<upper>: 10
				// <lower>: 5"; a null bound prints the localized "unknown" text.
				row.createCell(1).setCellValue(String.format("%s: %s   %s: %s",
						locMan.getString("upper"), this.getConfUpper() == null ? locMan.getString("unknown") : this.getConfUpper(),
						locMan.getString("lower"), this.getConfLower() == null ? locMan.getString("unknown") : this.getConfLower()));

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.data_quality"));
				row.createCell(1).setCellValue(this.getDataQuality());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.distrib_shape"));
				// A failed or missing shape lookup gives an empty cell.
				row.createCell(1).setCellValue(this.getDistribShape() == null ? "" : this.getDistribShape().toString());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.dq_ref"));
				row.createCell(1).setCellValue(this.getDqRef());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.dq_other_info"));
				row.createCell(1).setCellValue(this.getDqOtherInfo());
				row.getCell(1).setCellStyle(valueStyle);
			}

			// Review information
			// ------------------
			rowIndex++;
			// Same header layout as the earlier sections, one blank row after the last technology
			// row.
			row = sheet.createRow(rowIndex);
			cell = row.createCell(0);
			cell.setCellStyle(headerStyle);
			cell.setCellValue(locMan.getString("pane.review.info"));
			sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, 1));
			{
				rowIndex++;
				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.ef_type"));
				row.createCell(1).setCellValue(this.getType().toString());
				row.getCell(1).setCellStyle(valueStyle);

				// Only for type id 1 are the four measurement rows written; other types go
				// straight to the comment rows.
				if (this.getType().getId() == 1) {
					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.meas_standard"));
					row.createCell(1).setCellValue(this.getMeasStandard());
					row.getCell(1).setCellStyle(valueStyle);

					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.meas_freq"));
					row.createCell(1).setCellValue(this.getMeasFreq());
					row.getCell(1).setCellStyle(valueStyle);

					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.meas_ext_qual_control"));
					row.createCell(1).setCellValue(this.getMeasExtQualControl());
					row.getCell(1).setCellStyle(valueStyle);

					row = sheet.createRow(rowIndex++);
					cell = row.createCell(0);
					cell.setCellStyle(labelStyle);
					cell.setCellValue(locMan.getString("ef.meas_date"));
					row.createCell(1).setCellValue(this.getMeasDate());
					row.getCell(1).setCellStyle(valueStyle);
				}

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.comments_provider"));
				row.createCell(1).setCellValue(this.getCommentsProvider());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.comments_others"));
				row.createCell(1).setCellValue(this.getCommentsOthers());
				row.getCell(1).setCellStyle(valueStyle);

				row = sheet.createRow(rowIndex++);
				cell = row.createCell(0);
				cell.setCellStyle(labelStyle);
				cell.setCellValue(locMan.getString("ef.url"));
				row.createCell(1).setCellValue(this.getUrl());
			}

			// Defaults to the .xls filter, the user's home directory and a name like
			// EFDB_export_EF_42.xls for view id 42.
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(locMan.getString("export.save"));
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel (*.xls)", "*.xls"));
			fileChooser.setInitialFileName(String.format("EFDB_export_EF_%d.xls", this.getIdView()));
			fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
			File file = fileChooser.showSaveDialog(owner);
			// showSaveDialog returns null when the dialog is cancelled, and then nothing is
			// written.
			if (file != null) {
				// The stream is closed right after the workbook is written into it.
				FileOutputStream out = new FileOutputStream(file);
				workbook.write(out);
				out.close();
			}
		} finally {
			// Cleanup removes the sheet and closes the workbook; any exception from these steps is
			// discarded, so an exception raised earlier in the try still propagates unchanged.
			try {
				workbook.removeSheetAt(0);
				workbook.close();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * Returns the id, matching equals, which compares only the id.
	 */
	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public boolean equals(Object obj) {
		// Two objects are equal when both are EmissionFactor with the same mId, whatever their
		// other fields; instanceof is false for null, so null is never equal.
		if (obj instanceof EmissionFactor && ((EmissionFactor) obj).mId == this.mId)
			return true;
		return false;
	}
}
