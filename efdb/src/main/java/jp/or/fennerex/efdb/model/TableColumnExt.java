/*
 * A table column that carries its own header tooltip text and attaches it to the header label on
 * request. applyTooltip finds this column's header among the table's rendered column-header nodes,
 * then its label, and installs a tooltip only if the label has none; it does nothing when the
 * column has no table or the header nodes cannot be found.
 */
package jp.or.fennerex.efdb.model;

import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.util.Duration;

public class TableColumnExt<S, T> extends TableColumn<S, T> {
    /**
     * Set only by the two-argument constructor; with the no-argument one it stays null.
     */
    private String mTooltipText;

    public TableColumnExt() {
        super();
    }

    public TableColumnExt(String text, String tooltipText) {
        super(text);
        mTooltipText = tooltipText;
    }

    /**
     * カラムヘッダーのツールチップを設定する.
     */
    public void applyTooltip() {
        // A column not yet added to a table has no header to decorate.
        if (getTableView() == null) {
            return;
        }
        // CSS lookup finds header nodes only after the table skin has built them, so a call made
        // before that finds nothing and the method returns without setting a tooltip.
        TableColumnHeader header = (TableColumnHeader) getTableView().lookupAll(".column-header").stream().filter(h -> {
            if (((TableColumnHeader)h).getTableColumn() == this) {
                return true;
            }
            return false;
        }).findFirst().orElse(null);
        if (header != null) {
            Control label = ((Control)header.lookup(".label"));
            if (label != null) {
                // ※ ツールチップが設定されていれば終了する
                if (label.getTooltip() != null) {
                    // Returning when a tooltip already exists makes repeated calls harmless and
                    // keeps a tooltip set elsewhere.
                    return;
                }
                
                // The tooltip shows after 500 ms of hovering and stays up for 10 seconds.
                Tooltip toolTip = new Tooltip(mTooltipText);
                toolTip.setShowDelay(Duration.millis(500));
                toolTip.setShowDuration(Duration.seconds(10));
                label.setTooltip(toolTip);
            }
        }
    }

}
