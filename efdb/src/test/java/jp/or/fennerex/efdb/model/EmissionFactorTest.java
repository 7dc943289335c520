package jp.or.fennerex.efdb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import jp.or.fennerex.efdb.Shutdownables;
import jp.or.fennerex.efdb.TestApp;
import jp.or.fennerex.efdb.TestDb;
import jp.or.fennerex.efdb.managers.DatabaseManager;
import jp.or.fennerex.efdb.model.Filters.CompareOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * EmissionFactor.getList's filters and Filters' rules, on the tiny test database.
 */
public class EmissionFactorTest {

	@BeforeAll
	public static void connect() throws Exception {
		FxToolkit.registerPrimaryStage();
		TestApp.reset();
		DatabaseManager.getInstance().setDbFileExternal(TestDb.create());
		DatabaseManager.getInstance().getConnection();
		WaitForAsyncUtils.waitForFxEvents();
	}

	@AfterAll
	public static void disconnect() {
		Shutdownables.shutdownAll();
	}

	private static Filters filters(String guidelines) {
		Filters f = new Filters();
		f.setGuidelines(guidelines);
		return f;
	}

	private static List<Integer> ids(Filters f) throws Exception {
		return EmissionFactor.getList(f).stream().map(EmissionFactor::getIdView).collect(Collectors.toList());
	}

	private static IpccCategory cat(String guidelines, String code) throws Exception {
		return IpccCategory.getAll(guidelines).stream().filter(c -> c.getCode().equals(code)).findFirst().get();
	}

	private static Fuel fuel(String guidelines, String id) throws Exception {
		return Fuel.get(guidelines, id);
	}

	private static List<Integer> text(Filters.Filter... filters) throws Exception {
		Filters f = filters("2006");
		f.setFilters(List.of(filters));
		return ids(f);
	}

	@Test
	public void categorySubtreeFollowsGuidelines() throws Exception {
		Filters f = filters("2006");
		f.setIpccCategory(cat("2006", "1"));
		assertEquals(List.of(101, 102), ids(f));
		f.setIpccCategory(cat("2006", "4"));
		assertEquals(List.of(104), ids(f));
		f = filters("1996");
		f.setIpccCategory(cat("1996", "1"));
		assertEquals(List.of(101, 102, 104), ids(f));
	}

	@Test
	public void fuelsFollowGuidelines() throws Exception {
		Filters f = filters("1996");
		f.setFuels(List.of(fuel("1996", "101")));
		assertEquals(List.of(101, 104), ids(f));
		f = filters("2006");
		f.setFuels(List.of(fuel("2006", "201")));
		assertEquals(List.of(101), ids(f));
	}

	@Test
	public void gasesListEachFactorOnce() throws Exception {
		Filters f = filters("2006");
		f.setGases(Gas.getAll().filtered(g -> !g.getId().equals("NOX")));
		assertEquals(List.of(101, 102, 103), ids(f));
		f.setGases(Gas.getAll().filtered(g -> g.getId().equals("NOX")));
		assertEquals(List.of(104), ids(f));
	}

	@Test
	public void parameterTypesSplitAtThreeAndFilter() throws Exception {
		assertEquals("[IPCC default]", ParameterType.getAll(ParameterType.Type.DEFAULT).toString());
		assertEquals("[Measured, Modelled]", ParameterType.getAll(ParameterType.Type.OTHER).toString());
		Filters f = filters("2006");
		f.setParameterTypes(List.of(ParameterType.get(1), ParameterType.get(2)));
		assertEquals(List.of(102, 103), ids(f));
	}

	@Test
	public void textCriteriaTakeWildcardsLiterally() throws Exception {
		assertEquals(List.of(101), text(new Filters.Filter("any", CompareOperator.CONTAINS, "50%")));
		assertEquals(List.of(102), text(new Filters.Filter("any", CompareOperator.CONTAINS, "a_b")));
		assertEquals(List.of(103), text(new Filters.Filter("any", CompareOperator.CONTAINS, "1!")));
		assertEquals(List.of(102), text(new Filters.Filter("ef_desc", CompareOperator.EQUALS, "Diesel a_b")));
		assertEquals(List.of(104), text(new Filters.Filter("any", CompareOperator.EQUALS, "Landfill")));
		assertEquals(List.of(103), text(new Filters.Filter("ef_id_view", CompareOperator.EQUALS, "103")));
		assertEquals(List.of(101), text(new Filters.Filter("any", CompareOperator.CONTAINS, "load"),
				new Filters.Filter("ef_desc", CompareOperator.CONTAINS, "gas")));
	}

	@Test
	public void fuelsCountOnlyForCategoriesWithFuels() throws Exception {
		assertTrue(cat("2006", "1").hasFuels());
		assertFalse(cat("2006", "1.A").hasFuels());
		assertTrue(cat("2006", "1.A.1").hasFuels());
		assertTrue(cat("1996", "1A1").hasFuels());
		Filters f = filters("2006");
		f.setFuels(List.of(fuel("2006", "201")));
		assertEquals(1, f.getFuels().size());
		f.setIpccCategory(cat("2006", "2"));
		assertTrue(f.getFuels().isEmpty());
		f.setFuels(List.of(fuel("2006", "201")));
		assertTrue(f.getFuels().isEmpty());
		f.setIpccCategory(cat("2006", "1.A.1"));
		f.setFuels(List.of(fuel("2006", "201")));
		assertEquals(1, f.getFuels().size());
	}

	@Test
	public void aLoadThatFailsIsNotKeptAndRunsAgain() throws Exception {
		final String[] tables = {"distrib_shape", "ef_type", "ipcc2006", "pollutants", "ident_2"};
		TestApp.resetCaches();
		try (Statement s = DatabaseManager.getInstance().getConnection().createStatement()) {
			for (String table : tables) {
				s.executeUpdate("ALTER TABLE " + table + " RENAME TO " + table + "_away");
			}
			assertThrows(SQLException.class, () -> DistribShape.getAll());
			assertThrows(SQLException.class, () -> ParameterType.getAll(ParameterType.Type.ALL));
			assertThrows(SQLException.class, () -> IpccCategory.getAll("2006"));
			assertThrows(SQLException.class, () -> Gas.getAll());
			assertThrows(SQLException.class, () -> FuelGroup.getAll("2006"));
		} finally {
			try (Statement s = DatabaseManager.getInstance().getConnection().createStatement()) {
				for (String table : tables) {
					s.executeUpdate("ALTER TABLE " + table + "_away RENAME TO " + table);
				}
			}
		}
		assertEquals("[Normal]", DistribShape.getAll().toString());
		assertEquals(3, ParameterType.getAll(ParameterType.Type.ALL).size());
		assertEquals(7, IpccCategory.getAll("2006").size());
		assertEquals(3, Gas.getAll().size());
		assertEquals("[Gaseous fuels, Liquid fuels]", FuelGroup.getAll("2006").toString());
	}
}
