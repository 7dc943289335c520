-- Stand-in for the maker's EFDB MySQL database (which can't be had), the source the importer
-- window copies into SQLite. It creates every table and column the importer SELECTs, with MySQL
-- types, and a few sample rows: published factors (ef_flag 'L') and unpublished ones, IPCC roots
-- whose parent is NULL or the text 'NULL', a NULL and a zero date_received, and factor text
-- holding the escapes &lt; and &gt;. Load it into an empty database: mariadb efdb < efdb_mysql.sql
SET sql_mode = '';

CREATE TABLE regions (region_id INT, region_name VARCHAR(100));
INSERT INTO regions VALUES (1, 'Asia'), (2, 'Europe');

CREATE TABLE country (country_code VARCHAR(3), region_id INT, country_name VARCHAR(100));
INSERT INTO country VALUES ('JP', 1, 'Japan'), ('SK', 2, 'Slovakia'), ('DE', 2, 'Germany');

CREATE TABLE distrib_shape (distrib_id INT, distrib_name VARCHAR(50), deleted CHAR(1));
INSERT INTO distrib_shape VALUES (1, 'Normal', 'N'), (2, 'Lognormal', 'N'), (3, 'Uniform', 'Y');

CREATE TABLE ef_type (ef_type_id INT, ef_type VARCHAR(100), visible CHAR(1), ord INT);
INSERT INTO ef_type VALUES (1, 'Country-specific', 'Y', 2), (2, 'Plant-specific', 'Y', 3),
	(3, 'Other', 'N', 4), (4, 'IPCC default', 'Y', 1);

CREATE TABLE unit (uni_id INT, uni_name VARCHAR(100), kind_of_unit VARCHAR(50), uni_abbr VARCHAR(20));
INSERT INTO unit VALUES (1, 'kilogram per terajoule', 'mass/energy', 'kg/TJ'),
	(2, 'tonne per terajoule', 'mass/energy', 't/TJ'), (3, 'tonne per tonne', 'mass/mass', 't/t');

CREATE TABLE unit_convert (uni_id1 INT, uni_id2 INT, ratio VARCHAR(30));
INSERT INTO unit_convert VALUES (1, 2, '0.001'), (2, 1, '1000');

CREATE TABLE pol_grp (pol_grp_id VARCHAR(10), pol_grp_name VARCHAR(100), pol_grp_ord INT);
INSERT INTO pol_grp VALUES ('1', 'Direct GHG', 1), ('2', 'Indirect GHG', 2);

CREATE TABLE pollutants (pol_id VARCHAR(10), pol_grp_id VARCHAR(10), pol_name VARCHAR(100),
	pol_abbr VARCHAR(20), pol_mol_weight DOUBLE, gwp INT, dgg_flag CHAR(1));
INSERT INTO pollutants VALUES ('CO2', '1', 'Carbon Dioxide', 'CO2', 44.01, 1, 'Y'),
	('CH4', '1', 'Methane', 'CH4', 16.04, 21, 'Y'), ('N2O', '1', 'Nitrous Oxide', 'N2O', 44.013, 310, 'Y'),
	('NOX', '2', 'Nitrogen Oxides', 'NOx', NULL, 0, 'N');

CREATE TABLE main_ident (mi_id INT, mi_name VARCHAR(100), format_mysql VARCHAR(255), format_access VARCHAR(255));
INSERT INTO main_ident VALUES (1, 'Fuel 1996', 'CONCAT(type, '' -> '', mi_value)', 'type & '' -> '' & mi_value'),
	(2, 'Fuel 2006', 'CONCAT(type, '' -> '', mi_value)', 'type & '' -> '' & mi_value'),
	(3, 'Carbon pool', 'mi_value', 'mi_value');

CREATE TABLE ident_1 (mi_key VARCHAR(10), mi_value VARCHAR(100), type VARCHAR(50), ord INT);
INSERT INTO ident_1 VALUES ('000', 'Not applicable', '', 0), ('101', 'Crude Oil', 'Liquid Fossil', 1),
	('102', 'Natural Gas Liquids', 'Liquid Fossil', 2), ('201', 'Anthracite', 'Solid Fossil', 3);

CREATE TABLE ident_2 (mi_key VARCHAR(10), mi_value VARCHAR(100), type VARCHAR(50), ord INT);
INSERT INTO ident_2 VALUES ('000', 'Not applicable', '', 0), ('1.1', 'Crude Oil', 'Liquid Fossil', 1),
	('2.1', 'Anthracite', 'Solid Fossil', 2);

CREATE TABLE ident_3 (mi_key VARCHAR(10), mi_value VARCHAR(100), ord INT);
INSERT INTO ident_3 VALUES ('01', 'Above-ground biomass', 1), ('02', 'Soil carbon', 2);

CREATE TABLE ident_1_2_ass (mi_key_96 VARCHAR(10), mi_key_06 VARCHAR(10));
INSERT INTO ident_1_2_ass VALUES ('101', '1.1'), ('201', '2.1');

CREATE TABLE ident_2_1_ass (mi_key_96 VARCHAR(10), mi_key_06 VARCHAR(10));
INSERT INTO ident_2_1_ass VALUES ('101', '1.1'), ('201', '2.1');

CREATE TABLE ipcc (ipcc_code VARCHAR(20), ipcc_parent VARCHAR(20), ipcc_name VARCHAR(255),
	ipcc_level INT, ipcc_ord INT, ipcc_other CHAR(1), final CHAR(1));
INSERT INTO ipcc VALUES ('1', NULL, 'Energy', 1, 1, 'N', 'N'), ('1A', '1', 'Fuel Combustion Activities', 2, 2, 'N', 'N'),
	('1A1', '1A', 'Energy Industries', 3, 3, 'N', 'Y'), ('2', 'NULL', 'Industrial Processes', 1, 4, 'N', 'N'),
	('2A', '2', 'Mineral Products', 2, 5, 'N', 'Y'), ('5', NULL, 'Land-Use Change and Forestry', 1, 6, 'N', 'N'),
	('5A', '5', 'Changes in Forest and Other Woody Biomass Stocks', 2, 7, 'N', 'Y');

CREATE TABLE ipcc2006 (ipcc_code VARCHAR(20), ipcc_parent VARCHAR(20), ipcc_name VARCHAR(255),
	ipcc_level INT, ipcc_ord INT, ipcc_other CHAR(1), final CHAR(1));
INSERT INTO ipcc2006 VALUES ('1', 'NULL', 'Energy', 1, 1, 'N', 'N'), ('1.A', '1', 'Fuel Combustion Activities', 2, 2, 'N', 'N'),
	('1.A.1', '1.A', 'Energy Industries', 3, 3, 'N', 'Y'), ('2', NULL, 'Industrial Processes and Product Use', 1, 4, 'N', 'N'),
	('2.A', '2', 'Mineral Industry', 2, 5, 'N', 'Y'), ('3', 'null', 'Agriculture, Forestry and Other Land Use', 1, 6, 'N', 'N'),
	('3.B.1', '3', 'Forest land', 2, 7, 'N', 'Y');

CREATE TABLE ipcc_mi_ass (ipcc_code VARCHAR(20), mi_id INT);
INSERT INTO ipcc_mi_ass VALUES ('1A1', 1), ('5A', 3);

CREATE TABLE ipcc06_mi_ass (ipcc_code VARCHAR(20), mi_id INT);
INSERT INTO ipcc06_mi_ass VALUES ('1.A.1', 2), ('3.B.1', 3);

CREATE TABLE ipcc_06_96_ass (ipcc_code VARCHAR(20), ipcc_code_96 VARCHAR(20));
INSERT INTO ipcc_06_96_ass VALUES ('1.A.1', '1A1'), ('2.A', '2A'), ('3.B.1', '5A');

CREATE TABLE ipcc_96_06_ass (ipcc_code VARCHAR(20), ipcc_code_06 VARCHAR(20));
INSERT INTO ipcc_96_06_ass VALUES ('1A1', '1.A.1'), ('2A', '2.A'), ('5A', '3.B.1');

CREATE TABLE emission_factor (ef_id INT, ef_id_view INT, mi_id INT, mi_key VARCHAR(10), mi_value VARCHAR(255),
	mi_id_06 INT, mi_key_06 VARCHAR(10), mi_value_06 VARCHAR(255), ipcc_other VARCHAR(255), ipcc_sheet VARCHAR(255),
	submit_name VARCHAR(255), submit_country VARCHAR(3), submit_contact VARCHAR(255), ef_desc TEXT, ef_value VARCHAR(100),
	uni_id INT, ef_value_cu VARCHAR(100), ef_com_unit_id INT, ef_equation TEXT, source_data TEXT,
	tref_fullref TEXT, tref_language VARCHAR(50), tref_abstract TEXT, conf_lower VARCHAR(50), conf_upper VARCHAR(50),
	data_quality TEXT, distrib_id INT, dq_ref TEXT, dq_other_info TEXT, ef_type_id INT,
	meas_standard TEXT, meas_freq TEXT, meas_ext_qual_control TEXT, meas_date VARCHAR(50), comments_provider TEXT,
	comments_others TEXT, date_received DATETIME, date_calculated VARCHAR(50), date_published VARCHAR(50), ef_flag CHAR(1),
	published_by INT, prop_tech TEXT, prop_control TEXT, prop_param TEXT, prop_regional TEXT,
	prop_other TEXT, show_contact TINYINT, url VARCHAR(255));
INSERT INTO emission_factor VALUES
	(1, 1001, 1, '101', 'Crude Oil', 2, '1.1', 'Crude Oil', NULL, '1-1',
	'A. Sato', 'JP', 'sato@example.org', 'CO2 from crude oil &lt;stationary&gt; combustion', '73300',
	1, '73.3', 2, 'EF = C &gt; 0', 'National energy statistics',
	'Energy report 2004', 'English', NULL, '71100', '75500',
	'Good', 1, NULL, NULL, 4,
	NULL, NULL, NULL, '2004', 'Value &lt; 1% uncertain',
	NULL, '2005-06-15 10:30:00', '2004', '2005', 'L',
	1, 'Boilers', NULL, NULL, 'Japan', NULL, 1, 'http://example.org/ef/1001'),
	(2, 1002, 1, '201', 'Anthracite', 2, '2.1', 'Anthracite', NULL, '1-1',
	'J. Novak', 'SK', NULL, 'CH4 from anthracite in power plants', '1',
	1, '0.001', 2, NULL, 'Plant measurements',
	'Plant study 2003', 'Slovak', NULL, '0.3', '3',
	'Fair', 2, NULL, NULL, 2,
	'EN 15058', 'Yearly', NULL, '2003', NULL,
	NULL, NULL, NULL, '2006', 'L',
	1, 'Pulverised coal', NULL, NULL, 'Europe', NULL, 0, NULL),
	(3, 1003, 0, NULL, NULL, 0, NULL, NULL, NULL, '2-1',
	'K. Weber', 'DE', NULL, 'CO2 from clinker production', '0.52',
	3, '0.52', 3, NULL, NULL,
	'Cement report', 'German', NULL, NULL, NULL,
	NULL, 1, NULL, NULL, 1,
	NULL, NULL, NULL, NULL, NULL,
	NULL, '0000-00-00 00:00:00', '2007', '2008', 'L',
	1, NULL, NULL, NULL, NULL, NULL, 0, NULL),
	(4, 1004, 3, '01', 'Above-ground biomass', 3, '01', 'Above-ground biomass', NULL, '5-1',
	'A. Sato', 'JP', NULL, 'Carbon fraction of dry matter', '0.5',
	3, '0.5', 3, NULL, NULL,
	'Forestry inventory', 'English', NULL, NULL, NULL,
	NULL, 2, NULL, NULL, 4,
	NULL, NULL, NULL, NULL, NULL,
	NULL, '2010-01-20 00:00:00', NULL, '2010', 'L',
	1, NULL, NULL, NULL, NULL, NULL, 0, NULL),
	(5, 1005, 1, '101', 'Crude Oil', 2, '1.1', 'Crude Oil', NULL, '1-1',
	'J. Novak', 'SK', NULL, 'N2O from crude oil, draft', '0.6',
	1, '0.0006', 2, NULL, NULL,
	NULL, NULL, NULL, NULL, NULL,
	NULL, 1, NULL, NULL, 1,
	NULL, NULL, NULL, NULL, NULL,
	NULL, '2011-03-01 00:00:00', NULL, NULL, 'D',
	0, NULL, NULL, NULL, NULL, NULL, 0, NULL),
	(6, 1006, 0, NULL, NULL, 0, NULL, NULL, NULL, '2-1',
	'K. Weber', 'DE', NULL, 'CO2 from lime production, rejected', '0.75',
	3, '0.75', 3, NULL, NULL,
	NULL, NULL, NULL, NULL, NULL,
	NULL, 1, NULL, NULL, 1,
	NULL, NULL, NULL, NULL, NULL,
	NULL, '2011-04-01 00:00:00', NULL, NULL, 'R',
	0, NULL, NULL, NULL, NULL, NULL, 0, NULL);

CREATE TABLE ef_gas_ass (ef_id INT, pol_id VARCHAR(10));
INSERT INTO ef_gas_ass VALUES (1, 'CO2'), (2, 'CH4'), (3, 'CO2'), (4, 'CO2'), (5, 'N2O'), (6, 'CO2');

CREATE TABLE ef_ipcc_ass (ef_id INT, ipcc_code_96 VARCHAR(20), ipcc_code_06 VARCHAR(20));
INSERT INTO ef_ipcc_ass VALUES (1, '1A1', '1.A.1'), (2, '1A1', '1.A.1'), (3, '2A', '2.A'), (4, '5A', '3.B.1'),
	(5, '1A1', '1.A.1'), (6, '2A', '2.A');
