/*
 * Checks the app's singletons without a window; TestApp.reset runs before and after each test, so
 * each test starts from the same state. Settings are written, read back through typed getters
 * whose fallbacks cover missing or unparsable values, then reloaded from the settings.sqlite file
 * after Shutdownables.shutdownAll drops the instance. The tests also cover how bundles are cached
 * per locale, the key-shaped text returned for misses, and the order and single run of shutdown
 * hooks.
 */
package jp.or.fennerex.efdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SettingsManager's typed getters, LocalizationManager's cache and Shutdownables' order.
 */
public class ManagersTest {

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestApp.reset();
	}

	@Test
	public void settingsParseTheirTypeFallBackAndPersist() {
		SettingsManager s = SettingsManager.getInstance();
		assertTrue(new File(System.getProperty("user.home"), ".EFDB/settings.sqlite").exists());
		s.putInt("t.int", 12);
		s.putString("t.text", "3.5");
		s.putString("t.upper", "TRUE");
		s.putString("t.yes", "yes");
		s.putFloat("t.float", 0.35f);
		assertEquals(12, s.getInt("t.int", 0));
		// 3.5 is not an int, so getInt falls back to 7, while getDouble parses it.
		assertEquals(7, s.getInt("t.text", 7));
		assertEquals(7, s.getInt("t.none", 7));
		assertEquals(3.5, s.getDouble("t.text", 0));
		assertEquals(1.5, s.getDouble("t.yes", 1.5));
		assertEquals(0.35f, s.getFloat("t.float", 0));
		// TRUE reads as true regardless of case; yes and a missing key read as false.
		assertTrue(s.getBoolean("t.upper"));
		assertFalse(s.getBoolean("t.yes"));
		assertFalse(s.getBoolean("t.none"));
		assertEquals("d", s.getString("t.none", "d"));
		assertNull(s.getString("t.none"));
		// shutdownAll drops the singleton, so getInstance builds a new one that reads back the
		// persisted values.
		Shutdownables.shutdownAll();
		SettingsManager reloaded = SettingsManager.getInstance();
		assertNotSame(s, reloaded);
		assertEquals(12, reloaded.getInt("t.int", 0));
		assertEquals(0.35f, reloaded.getFloat("t.float", 0));
	}

	@Test
	public void bundlesAreCachedPerLocale() {
		LocalizationManager lm = LocalizationManager.getInstance();
		ResourceBundle first = lm.getBundle("lang.SearchScene");
		// The JDK cache is cleared, yet the same bundle comes back, so the manager keeps its own
		// cache.
		ResourceBundle.clearCache();
		assertSame(first, lm.getBundle("lang.SearchScene"));
		lm.setLocale(lm.getLocale());
		assertSame(first, lm.getBundle("lang.SearchScene"));
		// Picks a locale different from the current one, so the cached bundle cannot be reused.
		lm.setLocale(Locale.JAPAN.equals(lm.getLocale()) ? Locale.GERMANY : Locale.JAPAN);
		assertNotSame(first, lm.getBundle("lang.SearchScene"));
		assertEquals("Database", lm.getString("dbmanager.db.title"));
		// A missing key yields the bundle name and the key, joined by a colon.
		assertEquals("lang.common:no.such.key", lm.getString("no.such.key"));
		assertThrows(MissingResourceException.class, () -> lm.getBundle("lang.none"));
		assertEquals("lang.none:key", lm.getString("lang.none", "key"));
	}

	@Test
	public void shutdownRunsLastAddedFirstOnceEach() {
		List<String> log = new ArrayList<>();
		Shutdownables.Shutdownable a = () -> log.add("a");
		Shutdownables.Shutdownable b = () -> {
			log.add("b");
			throw new IllegalStateException("b fails");
		};
		// a is added twice but runs once. The hooks run last-added first, and b's exception does
		// not stop a. The second shutdownAll finds nothing left to run.
		Shutdownables.add(a);
		Shutdownables.add(b);
		Shutdownables.add(a);
		Shutdownables.add(() -> log.add("c"));
		Shutdownables.shutdownAll();
		assertEquals(List.of("c", "b", "a"), log);
		Shutdownables.shutdownAll();
		assertEquals(3, log.size());
	}
}
