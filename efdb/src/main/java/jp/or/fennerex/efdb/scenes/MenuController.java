/*
 * Passes menu clicks from the FXML menu to the single handler set through setActionHandler, along
 * with the clicked item's id. It also offers static searches by id over a menu bar's top-level
 * menus and their direct items.
 */
package jp.or.fennerex.efdb.scenes;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

public class MenuController implements Initializable {
	public interface MenuActionHandler {
		public void onMenuAction(String itemId, ActionEvent event);
	}

	private MenuActionHandler mActionHandler;
	
	public static Menu findMenu(MenuBar menuBar, String id) {
		for (Menu m : menuBar.getMenus()) {
			// Menus without an id are skipped, and the first menu whose id matches is returned.
			if (m.getId() != null && m.getId().equals(id)) {
				return m;
			}
		}
		
		return null;
	}
	
	public static MenuItem findMenuItem(MenuBar menuBar, String id) {
		for (Menu m : menuBar.getMenus()) {
			MenuItem mi = findMenuItem(m, id);
			if (mi != null) {
				return mi;
			}
		}
		
		return null;
	}
	
	/**
	 * Looks only at the parent's direct items, so an item inside a nested submenu is found only
	 * when that submenu is passed as the parent.
	 */
	public static MenuItem findMenuItem(Menu parent, String id) {
		for (MenuItem mi: parent.getItems()) {
			if (mi.getId() != null && mi.getId().equals(id)) {
				return mi;
			}
		}
		
		return null;
	}
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {}
	
	public void setActionHandler(MenuActionHandler actionHandler) {
		mActionHandler = actionHandler;
	}
	
	@FXML
	private void onMenuAction(ActionEvent event) {
		// Clicks that arrive before a handler is set are dropped; the handler gets a null id when
		// the source is not a MenuItem.
		if (mActionHandler != null) {
			mActionHandler.onMenuAction(getItemId(event.getSource()), event);
		}
	}
	
	private String getItemId(Object item) {
		if (item instanceof MenuItem) {
			return ((MenuItem)item).getId();
		}
		
		return null;
	}

}
