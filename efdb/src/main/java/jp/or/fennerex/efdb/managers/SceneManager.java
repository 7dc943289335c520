/*
 * Shows one scene at a time inside a StackPane, loading each scene's FXML once with its localized
 * bundle and caching the node and controller by key. showScene lets the current controller veto
 * leaving, fades the pane out over 250 ms, swaps in the new root node, then fades in. It also
 * passes params to the new controller, activates it and notifies the registered listeners. Key
 * presses go only to the current controller. A drop of the database connection from connected to
 * disconnected is passed on to every loaded controller. clearScenes and shutdown let the current
 * scene veto, then call onApplicationStop on every loaded controller and empty the cache.
 */
package jp.or.fennerex.efdb.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;
import javafx.util.Duration;

import jp.or.fennerex.efdb.Config;

import org.controlsfx.control.StatusBar;

/**
 * シーン管理
 *
 */
public class SceneManager {

    public static class ManagedScenes {

        /**
         * These objects are static and shared: loadScene writes NODE and CONTROLLER into them, and
         * SceneManager caches them by KEY.
         */
        public static final ManagedScene SPLASH = new ManagedScene("splash", Config.Paths.ROOT + "scenes/SplashScene.fxml", LocalizationManager.Bundles.SCENE_SPLASH);
        public static final ManagedScene SEARCH = new ManagedScene("search", Config.Paths.ROOT + "scenes/SearchScene.fxml", LocalizationManager.Bundles.SCENE_SEARCH);

    }

    /**
     * Called after the new scene has been given its params and activated.
     */
    @FunctionalInterface
    public interface SceneChangeListener {

        public void onSceneChanged(ManagedScene scene);

    }

    // onSceneDeactivated -> fade out -> on fade finished -> prev scene root node remove
    // new scene root node add -> fade in, onSceneActivated
    public interface ManagedSceneController {

        /**
         * Called right after the FXML load, before the controller is activated for the first time.
         */
        public void setSceneManager(SceneManager sceneManager);

        /**
         * Runs after setParams. It also runs again when the scene already on screen is shown with
         * non-null params.
         */
        public void onSceneActivated();

        /**
         * @return 非アクティブ化してよければtrue falseを返すとキャンセルされる
         */
        public boolean onSceneDeactivated();

        public boolean showsMenuBar();

        public MenuBar getMenuBar();

        public void onApplicationStop();

        public void onKeyPressed(KeyCode keyCode);

        public Object getParams();

        public void setParams(Object params);

        /**
         * Sent to every loaded controller, including those of hidden scenes.
         */
        public void onDatabaseDisconnected();

    }

    /**
     * KEY is the cache key. Two ManagedScene objects with the same KEY share one cached node and
     * controller, whichever was loaded first.
     */
    public static class ManagedScene {

        public String KEY;
        public String RESOURCE;
        public Node NODE;
        public ManagedSceneController CONTROLLER;
        public String RESOURCE_BUNDLE_NAME;

        public ManagedScene(String key, String resource, String resourceBundleName) {
            this.KEY = key;
            this.RESOURCE = resource;
            this.RESOURCE_BUNDLE_NAME = resourceBundleName;
        }

    }

    /**
     * Scene roots are always placed at index 0, so the pane shows one scene root at a time.
     */
    private Pane mPane;
    private HashMap<String, ManagedScene> mScenes = new HashMap<>();
    private List<SceneChangeListener> mSceneChangeListeners = new ArrayList<>();

    private ManagedScene mCurrentScene;

    // ルートシーンから参照されるコントロール
    private MenuBar mRootMenuBar;
    private Button mRootMenuButton;
    private StatusBar mStatusBar;

    /**
     * Takes the first MenuBar and the first Button among topPane's children; either stays null if
     * absent.
     */
    public SceneManager(HBox topPane, StatusBar statusBar) {
        mPane = new StackPane();
        mRootMenuBar = (MenuBar) topPane.getChildren().stream()
                .filter((n) -> n instanceof MenuBar).findFirst().orElse(null);
        mRootMenuButton = (Button) topPane.getChildren().stream()
                .filter((n) -> n instanceof Button).findFirst().orElse(null);
        if (mRootMenuButton != null) {
            // Toolbarだとvisible連動だけでよいがHBoxはmanagedも変える必要がある
            mRootMenuButton.managedProperty().bind(mRootMenuButton.visibleProperty());
        }
        mStatusBar = statusBar;
        // The listener is added to the DatabaseManager singleton and never removed.
        DatabaseManager.getInstance().isConnectedProperty().addListener((observable, oldValue, newValue) -> {
            // The XOR is true only for a real change, and only the change to false is acted on.
            // DatabaseManager sets this flag on the FX thread, so controllers are called there.
            if (oldValue ^ newValue) {
                if (!newValue) {
                    onDatabaseDisconnected();
                }
            }
        });
    }

    public Pane getPane() {
        return mPane;
    }

    public MenuBar getRootMenuBar() {
        return mRootMenuBar;
    }

    public Button getRootMenuButton() {
        return mRootMenuButton;
    }

    public StatusBar getStatusBar() {
        return mStatusBar;
    }

    /**
     * Null until the pane has been placed in a scene that is attached to a window.
     */
    public Window getWindow() {
        return mPane.getScene() == null ? null : mPane.getScene().getWindow();
    }

    /**
     * The FXML path is resolved against this class's resources. A controller that does not
     * implement ManagedSceneController is not stored. A load failure propagates, and the scene is
     * not cached.
     */
    private void loadScene(ManagedScene scene) throws Exception {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource(scene.RESOURCE),
                LocalizationManager.getInstance().getBundle(scene.RESOURCE_BUNDLE_NAME));
        final Parent node = loader.load();
        scene.NODE = node;
        final Object controller = loader.getController();
        if (controller instanceof ManagedSceneController) {
            scene.CONTROLLER = (ManagedSceneController) controller;
            scene.CONTROLLER.setSceneManager(this);
        }
        mScenes.put(scene.KEY, scene);
    }

    public boolean showScene(ManagedScene scene, Object params) throws Exception {
        if (!mScenes.containsKey(scene.KEY)) {
            loadScene(scene);
        }
        // From here on the cached entry is used, so its node is the one shown even if the passed
        // scene object differs.
        final Node node = mScenes.get(scene.KEY).NODE;
        if (!mPane.getChildren().isEmpty()) {
            // Re-showing the current scene does no fade and no listener call. With null params it
            // does nothing and still returns true.
            if (mPane.getChildren().get(0) == node) { // 既に表示中
                if (params != null && mCurrentScene != null && mCurrentScene.CONTROLLER != null) {
                    mCurrentScene.CONTROLLER.setParams(params);
                    mCurrentScene.CONTROLLER.onSceneActivated();
                }
            } else { // 別のシーンに変更する
                if (!onSceneDeactivated(mCurrentScene)) {
                    return false; // 現在のシーンが非アクティブ化をキャンセルした
                }
                // For the 250 ms of the fade-out there is no current scene, so key presses and
                // clearScenes skip every controller until the swap.
                mCurrentScene = null;
                fadeOut(() -> {
                    mPane.getChildren().remove(0);
                    mPane.getChildren().add(0, node);
                    mCurrentScene = scene;
                    fadeIn(null);
                    // The fade-in is started before the controller is activated and the listeners
                    // are told.
                    onSceneActivated(mCurrentScene, params);
                    notifySceneChanged(mCurrentScene);
                });
            }
        } else {
            // Made transparent before the first node is added so it starts hidden; fadeIn then
            // animates opacity from 0 to 1 over 250 ms.
            mPane.setOpacity(0.);
            mPane.getChildren().add(0, node);
            mCurrentScene = scene;
            onSceneActivated(mCurrentScene, params);
            notifySceneChanged(mCurrentScene);
            fadeIn(null);
        }
        return true;
    }

    public boolean showScene(ManagedScene scene) throws Exception {
        return showScene(scene, null);
    }

    private void onSceneActivated(ManagedScene scene, Object params) {
        if (scene != null && scene.CONTROLLER != null) {
            // Params are set even when null, replacing whatever the controller held from an
            // earlier activation.
            scene.CONTROLLER.setParams(params);
            scene.CONTROLLER.onSceneActivated();
        }
    }

    private boolean onSceneDeactivated(ManagedScene scene) {
        // No scene or no controller counts as agreeing to be left.
        if (scene != null && scene.CONTROLLER != null) {
            return scene.CONTROLLER.onSceneDeactivated();
        }
        return true;
    }

    private void onDatabaseDisconnected() {
        mScenes.values().forEach((s) -> {
            if (s.CONTROLLER != null) {
                s.CONTROLLER.onDatabaseDisconnected();
            }
        });
    }

    @FunctionalInterface
    private static interface FadeListener {
        public void onFadeFinished();
    }

    /**
     * Animates opacity from 1 to 0 over 250 ms. The listener runs from the last key frame's
     * handler, once opacity has reached 0.
     */
    private void fadeOut(FadeListener listener) {
        final DoubleProperty opacity = mPane.opacityProperty();
        final Timeline fadeOut = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(opacity, 1.)),
                new KeyFrame(new Duration(250),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                if (listener != null) {
                                    listener.onFadeFinished();
                                }
                            }
                        },
                        new KeyValue(opacity, 0.)));
        fadeOut.play();
    }

    /**
     * Animates opacity from 0 to 1 over 250 ms; the listener, if given, runs at the end.
     */
    private void fadeIn(FadeListener listener) {
        final DoubleProperty opacity = mPane.opacityProperty();

        final Timeline fadeIn = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(opacity, 0.)),
                new KeyFrame(new Duration(250),
                        new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                if (listener != null) {
                                    listener.onFadeFinished();
                                }
                            }
                        },
                        new KeyValue(opacity, 1.)));
        fadeIn.play();
    }

    public void registerSceneChangeListener(SceneChangeListener listener) {
        // Null and repeated listeners are ignored, so each is notified once per change. There is
        // no way to remove one except shutdown.
        if (listener != null && !mSceneChangeListeners.contains(listener)) {
            mSceneChangeListeners.add(listener);
        }
    }

    private void notifySceneChanged(ManagedScene scene) {
        for (SceneChangeListener listener : mSceneChangeListeners) {
            listener.onSceneChanged(scene);
        }
    }

    public void onKeyPressed(KeyCode keyCode) {
        if (mCurrentScene != null && mCurrentScene.CONTROLLER != null) {
            mCurrentScene.CONTROLLER.onKeyPressed(keyCode);
        }
    }

    public boolean clearScenes() {
        // 現在のシーンに非アクティブ化をキャンセルする機会を与える
        if (mCurrentScene != null && mCurrentScene.CONTROLLER != null) {
            // A veto returns false before anything is changed.
            if (!mCurrentScene.CONTROLLER.onSceneDeactivated()) {
                return false;
            }
        }
        mCurrentScene = null;
        // onApplicationStop reaches every loaded controller, the current one included. The cached
        // scenes are then dropped, so the next showScene loads its FXML again.
        for (ManagedScene scene : mScenes.values()) {
            if (scene.CONTROLLER != null) {
                scene.CONTROLLER.onApplicationStop();
            }
        }
        mScenes.clear();
        return true;
    }

    public boolean shutdown() {
        // Listeners are cleared only when the current scene has agreed to close.
        if (!clearScenes()) {
            return false;
        }
        mSceneChangeListeners.clear();
        return true;
    }

}
