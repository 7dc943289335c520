/*
 * Common base for managed scene controllers. It stores what the scene manager and FXML loader pass
 * in (the manager, the params and the resource bundle) and gives a default for each lifecycle
 * callback, leaving only onInitialize to subclasses.
 */
package jp.or.fennerex.efdb.scenes;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;

import jp.or.fennerex.efdb.managers.SceneManager;

public abstract class BaseSceneController implements Initializable, SceneManager.ManagedSceneController {

	protected SceneManager mSceneManager;
	/**
	 * Not set here, so getMenuBar returns null unless a subclass assigns it.
	 */
	protected MenuBar mMenuBar;
	protected Object mParams;
	protected ResourceBundle mResources;
	
	@Override
	public final void initialize(URL url, ResourceBundle rb) {
		mResources = rb;
		onInitialize();
	}

	public abstract void onInitialize();
	
	@Override
	public void setSceneManager(SceneManager manager) {
		mSceneManager = manager;
	}

	@Override
	public void onSceneActivated() {}

	@Override
	public boolean onSceneDeactivated() {
		return true;
	}

	@Override
	public boolean showsMenuBar() {
		return true;
	}

	@Override
	public MenuBar getMenuBar() {
		return mMenuBar;
	}

	@Override
	public void onApplicationStop() {}

	@Override
	public void onKeyPressed(KeyCode keyCode) {}

	@Override
	public Object getParams() {
		return mParams;
	}

	@Override
	public void setParams(Object params) {
		mParams = params;
	}
	
	@Override
	public void onDatabaseDisconnected() {
		// does nothing by default
	}
}
