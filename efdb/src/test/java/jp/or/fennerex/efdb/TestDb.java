/*
 * Builds a small SQLite fixture for the tests. create copies the blank template resource to
 * testdb.sqlite under the home directory, then runs the statements of SQL one at a time over a
 * single JDBC connection. The rows fill the lookup tables first: countries, units, factor types,
 * gas groups and gases, both fuel identifiers and both IPCC trees. Emission factors come next, and
 * the rows linking them to IPCC categories and gases come last, so the ids those link rows name
 * are already present.
 */
package jp.or.fennerex.efdb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A tiny database built from the committed blank template: 2006 and 1996 trees, fuels, gases and
 * four factors whose texts carry %, _ and !.
 */
public class TestDb {

	/**
	 * create splits this text on ';', so no quoted value in it may contain that character. Factor
	 * 3 has no fuel keys. Factor 4 has only the 1996 key and is linked to 1996 category 1A1 but to
	 * 2006 category 4.A. No factor uses ef_type 5, which is marked 'N'. NOX is marked 'N' and only
	 * factor 4 carries it. Under SQL LIKE, the patterns '%50% load%' and '%a_b%' also match
	 * 'Cement 50 load axb 1!', so only escaped wildcards keep that factor apart from factors 1 and
	 * 2.
	 */
	private static final String SQL = ""
			+ "INSERT INTO properties VALUES (4,'Test 1',4);"
			+ "INSERT INTO country VALUES ('JP',1,'Japan'),('DE',2,'Germany');"
			+ "INSERT INTO distrib_shape VALUES (1,'Normal','N');"
			+ "INSERT INTO unit VALUES (1,'kg/TJ','m/e','kg/TJ'),(2,'t/t','m/m','t/t');"
			+ "INSERT INTO ef_type VALUES (1,'Measured','Y',1),(2,'Modelled','Y',2),(4,'IPCC default','Y',3),(5,'Hidden','N',4);"
			+ "INSERT INTO pol_grp VALUES ('1','Direct',1),('2','Indirect',2);"
			+ "INSERT INTO pollutants VALUES ('CO2','1','Carbon dioxide','CO2',44,1,'Y'),('CH4','1','Methane','CH4',16,28,'Y'),"
			+ "('NOX','2','Nitrogen oxides','NOx',46,0,'N');"
			+ "INSERT INTO ident_1 VALUES ('000','-','-',0),('101','Natural gas','Gaseous',1),('102','Diesel','Liquid',2);"
			+ "INSERT INTO ident_2 VALUES ('000','-','-',0),('201','Natural gas','Gaseous fuels',1),('202','Gas oil','Liquid fuels',2);"
			+ "INSERT INTO ipcc VALUES ('1',NULL,'Energy',1,1,'N','N'),('1A','1','Fuel combustion',2,2,'N','N'),"
			+ "('1A1','1A','Energy industries',3,3,'N','Y'),('2',NULL,'Industry',1,4,'N','N'),('2A','2','Minerals',2,5,'N','Y'),"
			+ "('6',NULL,'Waste',1,6,'N','N'),('6A','6','Landfills',2,7,'N','Y');"
			+ "INSERT INTO ipcc2006 VALUES ('1',NULL,'Energy',1,1,'N','N'),('1.A','1','Fuel combustion',2,2,'N','N'),"
			+ "('1.A.1','1.A','Energy industries',3,3,'N','Y'),('2',NULL,'IPPU',1,4,'N','N'),('2.A','2','Minerals',2,5,'N','Y'),"
			+ "('4',NULL,'Waste',1,6,'N','N'),('4.A','4','Landfills',2,7,'N','Y');"
			+ "INSERT INTO ipcc_mi_ass VALUES ('1A1',1);"
			+ "INSERT INTO ipcc06_mi_ass VALUES ('1.A.1',2);"
			+ "INSERT INTO emission_factor (ef_id,ef_id_view,mi_id,mi_key,mi_id_06,mi_key_06,ipcc_sheet,submit_name,submit_country,"
			+ "submit_contact,ef_desc,ef_value,uni_id,ef_equation,source_data,tref_fullref,tref_language,tref_abstract,conf_lower,"
			+ "conf_upper,data_quality,distrib_id,ef_type_id,meas_standard,meas_freq,meas_ext_qual_control,meas_date,"
			+ "comments_provider,date_received,date_calculated,date_published,ef_flag,prop_tech,prop_regional,url) VALUES "
			+ "(1,101,1,'101',2,'201','1-1','Prov A','JP','a@a','Gas boiler 50% load','56100',1,'E=A*EF','Src A','Ref A','EN',"
			+ "'Abs A','1','2','good',1,4,NULL,NULL,NULL,NULL,'Com A',1577836800000,'2019','2020','L','Boiler','JP','http://a.test'),"
			+ "(2,102,1,'102',2,'202','1-2','Prov B','DE','b@b','Diesel a_b','3',1,NULL,'Src B','Ref B','DE',NULL,NULL,NULL,"
			+ "'fair',1,1,'ISO 1','Monthly','Yes','2018',NULL,NULL,NULL,'2020','L','Engine','DE',NULL),"
			+ "(3,103,NULL,NULL,NULL,NULL,'2-1','Prov C','JP','c@c','Cement 50 load axb 1!','0.52',2,NULL,'Src C',NULL,'EN',NULL,"
			+ "NULL,NULL,'ok',1,2,NULL,NULL,NULL,NULL,NULL,1577836800000,'2017','2020','L','Kiln','JP',NULL),"
			+ "(4,104,1,'101',NULL,NULL,'6-1','Prov D','DE','d@d','Landfill','0.05',2,NULL,'Src D',NULL,'EN',NULL,NULL,NULL,"
			+ "'ok',1,4,NULL,NULL,NULL,NULL,NULL,1577836800000,'2016','2020','L','Flare','DE',NULL);"
			+ "INSERT INTO ef_ipcc_ass VALUES (1,'1A1','1.A.1'),(2,'1A1','1.A.1'),(3,'2A','2.A'),(4,'1A1','4.A');"
			+ "INSERT INTO ef_gas_ass VALUES (1,'CO2'),(1,'CH4'),(2,'CH4'),(3,'CO2'),(4,'NOX');";

	/**
	 * Writes the database to target/test-home/testdb.sqlite, anew each time, and returns its path.
	 */
	public static String create() throws Exception {
		// user.home is read at call time, so the file lands wherever the test run points the home
		// directory.
		File file = new File(System.getProperty("user.home"), "testdb.sqlite");
		// The result of mkdirs is ignored because a directory that already exists is just as good.
		file.getParentFile().mkdirs();
		// The template supplies the tables the INSERTs below need; without it every statement
		// would fail.
		Utils.saveFileFromResource(file, "/db/blank.sqlite");
		// The connection and the statement are both closed whether the loop finishes or an insert
		// throws, so no handle on the file stays open.
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
				Statement s = con.createStatement()) {
			// SQL ends with ';', and String.split drops trailing empty strings, so no empty
			// statement is executed. A failing insert propagates as SQLException out of create.
			for (String sql : SQL.split(";")) {
				s.executeUpdate(sql);
			}
		}
		// An absolute path stays valid whatever the working directory of the caller is.
		return file.getAbsolutePath();
	}
}
