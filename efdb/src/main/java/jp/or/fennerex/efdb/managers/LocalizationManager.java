/*
 * Holds the application's locale and caches ResourceBundles by base name for that locale.
 * setLocale clears the cache only when the locale actually changes, so later lookups load bundles
 * for the new locale. getString never throws for a missing bundle or key: it prints the error and
 * returns "bundle:key", for example "lang.common:dbmanager.db.title". The single instance is
 * created on demand and registered with Shutdownables.
 */
package jp.or.fennerex.efdb.managers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import jp.or.fennerex.efdb.Shutdownables;

/**
 * 言語設定(locale)及びリソースバンドルの取得
 *
 */
public class LocalizationManager implements Shutdownables.Shutdownable {

    /**
     * Base names passed to getBundle and getString; the manager looks up the bundle under each
     * name for the current locale.
     */
    public static class Bundles {

        public static final String COMMON = "lang.common";
        public static final String IMPORTER = "lang.importer";
        public static final String SCENE_ROOT = "lang.RootScene";
        public static final String SCENE_SPLASH = "lang.SplashScene";
        public static final String SCENE_SEARCH = "lang.SearchScene";
        public static final String SCENE_ABOUT = "lang.AboutScene";

    }

    private static volatile LocalizationManager sInstance;

    public static synchronized LocalizationManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalizationManager();
            Shutdownables.add(sInstance);
        }
        return sInstance;
    }

    private Locale mLocale = Locale.getDefault();
    private final Map<String, ResourceBundle> mBundleCache = new HashMap<>();

    private LocalizationManager() {}

    public Locale getLocale() {
        return mLocale;
    }

    /**
     * 言語設定を変更するとバンドルのキャッシュを消去し、以降は新しい言語設定で取得される
     *
     * @param locale 言語設定
     */
    public synchronized void setLocale(Locale locale) {
        // Setting an equal locale keeps the cached bundles.
        if (!mLocale.equals(locale)) {
            mLocale = locale;
            mBundleCache.clear();
        }
    }

    public synchronized ResourceBundle getBundle(String bundle) throws MissingResourceException {
        // A failed load throws before anything is cached, so a later call tries again.
        if (!mBundleCache.containsKey(bundle)) {
            mBundleCache.put(bundle, ResourceBundle.getBundle(bundle, mLocale));
        }
        return mBundleCache.get(bundle);
    }

    public String getString(String key) {
        return getString(Bundles.COMMON, key);
    }

    /**
     * With no bundle or key found, the fallback text is shown in place of a translation.
     */
    public String getString(String bundle, String key) {
        try {
            return getBundle(bundle).getString(key);
        } catch (MissingResourceException e) {
            e.printStackTrace();
            return String.format("%s:%s", bundle, key);
        }
    }

    @Override
    public void shutdown() {
        // After this, getInstance builds a fresh manager that starts again from the default
        // locale.
        mBundleCache.clear();
        mLocale = null;
        sInstance = null;
    }

}
