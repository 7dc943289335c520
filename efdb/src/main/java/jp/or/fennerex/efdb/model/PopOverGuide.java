/*
 * Builds a one-time guide bubble attached to a node, shown when the mouse enters that node until
 * the user confirms it. create returns a guide only while the boolean stored under settingsKey is
 * false; confirming hides the bubble, stores true under that key so later create calls return
 * null, and removes the node's mouse-entered handler. An optional listener can veto each showing
 * and is told after confirmation.
 */
package jp.or.fennerex.efdb.model;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import jp.or.fennerex.efdb.managers.LocalizationManager;
import jp.or.fennerex.efdb.managers.SettingsManager;

import org.controlsfx.control.PopOver;

public class PopOverGuide extends PopOver {

    /**
     * onBeforePopOver runs on each mouse entry while the guide is hidden; onAfterPopOver runs only
     * after the confirm button, not on other ways of closing.
     */
    public interface PopOverListener {
        /**
         * ポップオーバー表示前のイベント.
         * @return true: ポップオーバーを表示する, false: ポップオーバーを表示しない
         */
        boolean onBeforePopOver();

        /**
         * ポップオーバー非表示後のイベント.
         */
        void onAfterPopOver();
    }

    /**
     * ガイドの生成 (イベントリスナーなし).
     * @param target
     * @param text
     * @param settingsKey
     * @param arrowLocation
     * @return
     */
    public static PopOverGuide create(Node target, String text, String settingsKey, ArrowLocation arrowLocation) {
        return PopOverGuide.create(target, text, settingsKey, arrowLocation, null);
    }

    /**
     * ガイドの生成 (イベントリスナーあり).
     * @param target
     * @param text
     * @param settingsKey
     * @param arrowLocation
     * @param listener 不要の場合は null
     * @return
     */
    public static PopOverGuide create(Node target, String text, String settingsKey, ArrowLocation arrowLocation, PopOverListener listener) {
        // A true setting means the guide was already confirmed, so null is returned and callers
        // must check for it.
        if (!SettingsManager.getInstance().getBoolean(settingsKey)) {
            return new PopOverGuide(target, text, settingsKey, arrowLocation, listener);
        }
        return null;
    }

    private PopOverGuide() {
        // do nothing
    }

    private PopOverGuide(Node target, String text, String settingsKey, ArrowLocation arrowLocation) {
        this(target, text, settingsKey, arrowLocation, null);
    }

    private PopOverGuide(Node target, String text, String settingsKey, ArrowLocation arrowLocation, PopOverListener listener) {
        // The target is handed to the PopOver base as its owner; showing still waits for the mouse
        // handler below.
        super(target);

        Label lbl = new Label(text);

        Button btn = new Button(LocalizationManager.getInstance().getString("popover.guide.confirm"));
        btn.setOnAction((e) -> {
            hide();
            // Persisting the flag is what keeps the guide from being created again in later calls.
            SettingsManager.getInstance().putBoolean(settingsKey, true);
            // Sets the handler property to null, removing whatever mouse-entered handler the node
            // has at that moment, not only this guide's.
            target.setOnMouseEntered(null);

            if (listener != null) {
                listener.onAfterPopOver();
            }
        });

        HBox hbox = new HBox(btn);
        hbox.setAlignment(Pos.CENTER);

        VBox vBox = new VBox(lbl, hbox);
        vBox.setPadding(new Insets(10D, 10D, 10D, 10D));
        vBox.setSpacing(10D);
        setContentNode(vBox);
        // Automatic repositioning is turned off, so the bubble stays where the arrow location
        // places it.
        setAutoFix(false);
        setArrowLocation(arrowLocation);

        // Replaces any mouse-entered handler already on the target. The isShowing check stops
        // repeated entries from showing it again while it is open, and a listener returning false
        // skips that showing.
        target.setOnMouseEntered((e) -> {
            if (!isShowing()) {
                if (listener == null || listener.onBeforePopOver()) {
                    this.show(target);
                }
            }
        });
    }

}
