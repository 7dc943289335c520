/*
 * JavaFX controller for a window that connects to a MySQL database, shows how many emission_factor
 * rows have ef_flag 'L', and copies a fixed set of tables into a new SQLite file. Connecting runs
 * on a MysqlConnectorService whose Integer result feeds mEfCountProperty. Importing runs on an
 * ImportService: its ImportTask opens the SQLite file that onBtnImportClick copied from a bundled
 * blank database, then calls the import methods in a fixed sequence. Each import method reports
 * ImportStatus objects to the task, which publishes them as the service value, and a listener
 * turns them into label text and a progress-bar fraction. Bindings built in initialize keep the
 * controls' disabled flags and captions in step with the running flags of both services and
 * MySql's connected flag.
 */
package jp.or.fennerex.efdb.importer;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import jp.or.fennerex.efdb.ErrorMessage;
import jp.or.fennerex.efdb.InfoMessage;
import jp.or.fennerex.efdb.Utils;

import sk.lanbelor.controls.ValidatedPasswordField;
import sk.lanbelor.controls.ValidatedTextField;

public class ImporterSceneController implements Initializable {

    /**
     * Holds the five connection fields. Its caption and disabled flag are bound in initialize, so
     * setting them directly would throw.
     */
    @FXML
    private TitledPane mPaneMysql;
    @FXML
    private ValidatedTextField mTxtMysqlIpAddress;
    @FXML
    private ValidatedTextField mTxtMysqlPort;
    @FXML
    private ValidatedTextField mTxtMysqlDbName;
    @FXML
    private ValidatedTextField mTxtMysqlUser;
    @FXML
    private ValidatedPasswordField mTxtMysqlPwd;
    @FXML
    private Button mBtnMysqlConnect;

    /**
     * Holds the version inputs, the count display, the file path and the import button. It stays
     * disabled until MySql reports an open connection.
     */
    @FXML
    private TitledPane mPaneImport;
    @FXML
    private ValidatedTextField mTxtImportVersionCode;
    @FXML
    private ValidatedTextField mTxtImportVersionName;
    /**
     * Display of the flagged emission-factor count. Its text is bound to mEfCountProperty, so it
     * is never typed in.
     */
    @FXML
    private ValidatedTextField mTxtImportEfCount;
    @FXML
    private Button mBtnImport;
    /**
     * Shows the absolute path of the chosen SQLite file, or nothing when mFileProperty is null.
     * Only the listener on mFileProperty writes it.
     */
    @FXML
    private ValidatedTextField mTxtImportFile;
    @FXML
    private Label mLblImportStatus;
    @FXML
    private ProgressBar mImportProgressBar;

    /**
     * Supplied by setStage and null until then. It is passed as the owner to every dialog and
     * carries the close-request handler.
     */
    private Stage mStage;

    /**
     * Both services are created once in initialize and reused. Each restart() builds a fresh task,
     * because a JavaFX Task can run only once.
     */
    private MysqlConnectorService mConnector;
    private ImportService mImportService;

    /**
     * Count of emission_factor rows with ef_flag 'L', copied from the connector's value. It is
     * null before a successful connect and again after the connector is reset or restarted.
     * ImportTask writes it into the properties table as ef_count.
     */
    private final ObjectProperty<Integer> mEfCountProperty = new SimpleObjectProperty<>();
    /**
     * Target SQLite file for the import. onBtnImportClick sets it just before the ImportService
     * starts, ImportTask reads it on its worker thread, and every connect-button click clears it.
     */
    private final ObjectProperty<File> mFileProperty = new SimpleObjectProperty<>();

    private ResourceBundle mResources;
    /**
     * Cached localized prefix for every status label; worker threads concatenate the table name
     * onto it, e.g. prefix + " (country)".
     */
    private String mImportProgressStr;

    /**
     * Turns only the two entity escapes back into characters; other entities and '&' itself stay
     * as they are. Example: "a &lt;b&gt;" becomes "a <b>". Null passes through unchanged. Only
     * emission_factor text columns go through this.
     */
    private static String format(String value) {
        return value == null ? value : value.replace("&gt;", ">").replace("&lt;", "<");
    }

    /**
     * Runs once per loaded scene, before setStage. The failure handlers are lambdas that read
     * mStage only when they fire, so a null stage at this point does not matter.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        mResources = resources;
        // Read once here. A missing key throws MissingResourceException, which makes loading the
        // scene fail.
        mImportProgressStr = mResources.getString("label.import_progress");

        // create connector
        mConnector = new MysqlConnectorService();
        // Any exception from the connect task ends up here together with the task's exception: a
        // SQLException from the connection or the count query, or a NumberFormatException from a
        // port text that is not an integer.
        mConnector.setOnFailed(event -> ErrorMessage.show(mStage, mResources.getString("err.mysql.connect"), event.getSource().getException()));
        // The service value returns to null when the connector is reset or restarted. Through this
        // listener the count display therefore empties on disconnect and at the start of each new
        // attempt.
        mConnector.valueProperty().addListener((observable, oldValue, newValue) -> mEfCountProperty.set(newValue));

        // create importer
        mImportService = new ImportService();
        // Failures from opening the SQLite file, from any import method or from the final
        // properties insert all arrive here, because they all propagate out of ImportTask.call.
        mImportService.setOnFailed(event -> ErrorMessage.show(mStage, mResources.getString("err.import"), event.getSource().getException()));
        // Task.updateValue delivers statuses on the FX thread and may merge rapid updates, so not
        // every row's status reaches this listener. A null value appears whenever the service is
        // reset, and the check skips it.
        mImportService.valueProperty().addListener((observable, oldStatus, newStatus) -> {
            if (newStatus != null) {
                mLblImportStatus.setText(newStatus.name);
                // The fraction is per table: progress 50 of count 200 gives 0.25, and the bar
                // starts again from 0 when the next table reports. The final status that
                // ImportTask returns uses 1 of 1, so the bar ends full.
                mImportProgressBar.setProgress((double) newStatus.progress / newStatus.count);
            }
        });

        // handle disabled input controls and button text / disabled flag
        mTxtMysqlIpAddress.disableProperty().bind(mConnector.runningProperty().or(MySql.isConnectedProperty()));
        // Like the address field above, each connection field is locked while a connect is in
        // progress or a connection is open, so the values the task reads cannot change under it.
        mTxtMysqlPort.disableProperty().bind(mConnector.runningProperty().or(MySql.isConnectedProperty()));
        mTxtMysqlDbName.disableProperty().bind(mConnector.runningProperty().or(MySql.isConnectedProperty()));
        mTxtMysqlUser.disableProperty().bind(mConnector.runningProperty().or(MySql.isConnectedProperty()));
        mTxtMysqlPwd.disableProperty().bind(mConnector.runningProperty().or(MySql.isConnectedProperty()));
        // The caption has three states, matching the branches of onBtnMysqlConnectClick: cancel
        // while connecting, disconnect while connected, connect otherwise.
        mBtnMysqlConnect.textProperty().bind(Bindings.when(mConnector.runningProperty())
                .then(mResources.getString("btn.connect.cancel"))
                .otherwise(Bindings.when(MySql.isConnectedProperty())
                        .then(mResources.getString("btn.connect.disconnect"))
                        .otherwise(mResources.getString("btn.connect.connect"))));
        // The button is usable in all three roles only while all five connection fields validate.
        // An invalid field therefore also disables cancel and disconnect.
        mBtnMysqlConnect.disableProperty().bind(mTxtMysqlIpAddress.validProperty().not().or(mTxtMysqlPort.validProperty().not())
                .or(mTxtMysqlDbName.validProperty().not()).or(mTxtMysqlUser.validProperty().not())
                .or(mTxtMysqlPwd.validProperty().not()));
        // The pane caption follows the same three states as the button caption.
        mPaneMysql.textProperty().bind(Bindings.when(mConnector.runningProperty())
                .then(mResources.getString("pane.mysql.connecting"))
                .otherwise(Bindings.when(MySql.isConnectedProperty())
                        .then(mResources.getString("pane.mysql.connected"))
                        .otherwise(mResources.getString("pane.mysql.not_connected"))));
        // The connection pane is locked for the whole import, so MySQL cannot be disconnected
        // while tables are being copied.
        mPaneMysql.disableProperty().bind(mImportService.runningProperty());
        // Import controls need an open MySQL connection, because every import method reads through
        // MySql.getConnection().
        mPaneImport.disableProperty().bind(MySql.isConnectedProperty().not());
        mTxtImportVersionCode.disableProperty().bind(mImportService.runningProperty());
        mTxtImportVersionName.disableProperty().bind(mImportService.runningProperty());
        // When no count is known, this shows an empty string rather than the text "null".
        mTxtImportEfCount.textProperty().bind(Bindings.when(mEfCountProperty.isNull()).then("").otherwise(mEfCountProperty.asString()));
        // The field's text is set by hand rather than bound; a null file sets null text.
        mFileProperty.addListener((observable, oldFile, newFile) -> mTxtImportFile.setText(newFile == null ? null : newFile.getAbsolutePath()));
        // Import also needs a valid version code and name, and it cannot be started again while
        // running. The connection requirement already comes from the pane binding above.
        mBtnImport.disableProperty().bind(mImportService.runningProperty().or(mTxtImportVersionName.validProperty().not())
                .or(mTxtImportVersionCode.validProperty().not()));
    }

    /**
     * Stores the window and installs its close handler. The handler refuses to close while either
     * service is running and otherwise disconnects MySQL before the window closes.
     */
    public void setStage(Stage stage) {
        mStage = stage;
        mStage.setOnCloseRequest(event -> {
            // Consuming the event keeps the window open. The null checks cover a close that
            // happens before initialize has created the services.
            if ((mConnector != null && mConnector.isRunning()) || (mImportService != null && mImportService.isRunning())) {
                event.consume();
            } else {
                MySql.disconnect();
            }
        });
    }

    /**
     * One button with three actions chosen from the current state, matching its bound caption:
     * cancel a running connect, disconnect and reset the connector, or start a new connection
     * attempt.
     */
    @FXML
    private void onBtnMysqlConnectClick(ActionEvent event) {
        if (mConnector.isRunning()) {
            // cancel() marks the running connect task cancelled. The service then stops counting
            // as running, and the fields and caption unlock through their bindings.
            mConnector.cancel();
        } else if (MySql.isConnected()) {
            MySql.disconnect();
            // reset() clears the connector's value, which through the value listener empties the
            // displayed count. It also returns the service to READY for the next restart.
            mConnector.reset();
        } else {
            // restart() works from any finished state (succeeded, failed or cancelled) and builds
            // a new connect task.
            mConnector.restart();
        }
        // Every change of connection state discards the previously chosen output file and resets
        // the progress display, so an old file path is never paired with a different database.
        mFileProperty.set(null);
        mLblImportStatus.setText(mImportProgressStr);
        mImportProgressBar.setProgress(0);
    }

    /**
     * Prepares the target file and then starts the import. ImportTask reads mFileProperty, so the
     * file must be set before restart() runs.
     */
    @FXML
    private void onBtnImportClick(ActionEvent event) {
        try {
            // The display is reset before the dialog opens, so a cancelled dialog leaves no stale
            // progress behind.
            mLblImportStatus.setText(mImportProgressStr);
            mImportProgressBar.setProgress(0);
            // Copies the bundled blank database to a file the user picks, with efdb.sqlite as the
            // suggested name. A null result is handled as a cancelled dialog and shows a warning
            // instead of starting the import.
            mFileProperty.set(Utils.saveFileFromResourceInteractive(mStage, "/db/blank.sqlite", mResources.getString("save.dialog.title"), "efdb.sqlite"));
            if (mFileProperty.get() == null) {
                InfoMessage.show(mStage, mResources.getString("save.dialog.cancel"), Alert.AlertType.WARNING);
            } else {
                // restart() runs a fresh ImportTask even after an earlier run has finished or
                // failed.
                mImportService.restart();
            }
        } catch (Exception e) {
            // Only exceptions from the save dialog or the file copy are shown here. Failures
            // inside the import itself are shown by the service's onFailed handler.
            ErrorMessage.show(mStage, mResources.getString("err.save.dialog"), e);
        }
    }

    /**
     * Returns the row total used as the progress denominator, or 0 if the query returns no row.
     * tableName is pasted into the SQL text as is, so it must be a bare table name; every caller
     * passes a literal.
     */
    private int getRowCount(Connection mysqlCon, String tableName) throws SQLException {
        int count = 0;
        Connection con = MySql.getConnection();
        try (Statement s = con.createStatement()) {
            String query = "SELECT COUNT(*) FROM " + tableName;
            // emission_factor is counted with the same ef_flag='L' filter that
            // importEmissionFactor and the connector use. The total therefore equals the number of
            // rows actually copied, and the bar reaches 1.0.
            if (tableName.equals("emission_factor")) {
                query += " WHERE ef_flag='L'";
            }
            ResultSet rs = s.executeQuery(query);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        }
        return count;
    }

    /**
     * Copies country rows. Like every import method here, it reports progress 0 first, wraps all
     * inserts in one SQLite transaction, reports after each row and commits at the end. An
     * exception leaves the method before COMMIT and propagates to ImportTask.call.
     */
    private void importCountry(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        int rowCount = getRowCount(mysqlCon, "country");

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (country)", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT country_code, region_id, country_name FROM country");

            // import data
            int current = 0;
            // An explicit BEGIN groups all inserts into a single transaction. Without it, SQLite
            // would commit after every single statement.
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                // A statement is prepared for each row, and its values are bound by position in
                // the same order as the SELECT columns.
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO country (country_code, region_id, country_name) VALUES (?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setInt(2, rs.getInt(2));
                ps.setString(3, rs.getString(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (country)", rowCount, ++current));
            }
            // Reached only if every row was inserted; the whole table becomes durable in one
            // commit.
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies distrib_shape. deleted is carried over as text exactly as MySQL returns it, not as a
     * boolean.
     */
    private void importDistribShape(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        int rowCount = getRowCount(mysqlCon, "distrib_shape");

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (distrib_shape)", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT distrib_id, distrib_name, deleted FROM distrib_shape");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO distrib_shape (distrib_id, distrib_name, deleted) VALUES (?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (distrib_shape)", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the links from ef_id to pol_id. pol_id is bound as text, the same way
     * importPollutants reads and writes pollutants.pol_id.
     */
    private void importEfGasAss(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        int rowCount = getRowCount(mysqlCon, "ef_gas_ass");

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (ef_gas_ass)", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ef_id, pol_id FROM ef_gas_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ef_gas_ass (ef_id, pol_id) VALUES (?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (ef_gas_ass)", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies each ef_id with its ipcc_code_96 and ipcc_code_06 values, both kept as text.
     */
    private void importEfIpccAss(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        int rowCount = getRowCount(mysqlCon, "ef_ipcc_ass");

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (ef_ipcc_ass)", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ef_id, ipcc_code_96, ipcc_code_06 FROM ef_ipcc_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ef_ipcc_ass (ef_id, ipcc_code_96, ipcc_code_06) VALUES (?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (ef_ipcc_ass)", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies ef_type, with visible kept as text and ord as an integer. The tableName local feeds
     * both the count and the status label, so the two always name the same table.
     */
    private void importEfType(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ef_type";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ef_type_id, ef_type, visible, ord FROM ef_type");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ef_type (ef_type_id, ef_type, visible, ord) VALUES (?,?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setInt(4, rs.getInt(4));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies only rows with ef_flag 'L', binding 48 columns by position. Integer columns use
     * getInt, so a SQL NULL in MySQL arrives in SQLite as 0. The text columns pass through format,
     * which keeps nulls and restores escaped angle brackets.
     */
    private void importEmissionFactor(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        int rowCount = getRowCount(mysqlCon, "emission_factor");

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (emission_factor)", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            // The column order here must match both the INSERT column list and the parameter
            // indexes below. For example, position 37 is date_received, which gets its own
            // conversion.
            ResultSet rs = s.executeQuery("SELECT ef_id, ef_id_view, mi_id, mi_key, mi_value, " +
                    "mi_id_06, mi_key_06, mi_value_06, ipcc_other, ipcc_sheet, " +
                    "submit_name, submit_country, submit_contact, ef_desc, ef_value, " +
                    "uni_id, ef_value_cu, ef_com_unit_id, ef_equation, source_data, " +
                    "tref_fullref, tref_language, tref_abstract, conf_lower, conf_upper, " +
                    "data_quality, distrib_id, dq_ref, dq_other_info, ef_type_id, " +
                    "meas_standard, meas_freq, meas_ext_qual_control, meas_date, comments_provider, " +
                    "comments_others, date_received, date_calculated, date_published, ef_flag, " +
                    "published_by, prop_tech, prop_control, prop_param, prop_regional, " +
                    "prop_other, show_contact, url FROM emission_factor" +
                    " WHERE ef_flag='L'");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                // 48 placeholders, one for each column in the list.
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO emission_factor (" +
                        "ef_id, ef_id_view, mi_id, mi_key, mi_value, " +
                        "mi_id_06, mi_key_06, mi_value_06, ipcc_other, ipcc_sheet, " +
                        "submit_name, submit_country, submit_contact, ef_desc, ef_value, " +
                        "uni_id, ef_value_cu, ef_com_unit_id, ef_equation, source_data, " +
                        "tref_fullref, tref_language, tref_abstract, conf_lower, conf_upper, " +
                        "data_quality, distrib_id, dq_ref, dq_other_info, ef_type_id, " +
                        "meas_standard, meas_freq, meas_ext_qual_control, meas_date, comments_provider, " +
                        "comments_others, date_received, date_calculated, date_published, ef_flag, " +
                        "published_by, prop_tech, prop_control, prop_param, prop_regional, " +
                        "prop_other, show_contact, url) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // Positions 1, 2, 3, 6, 16, 18, 27, 30, 41 and 47 are bound as integers. Every
                // other position except 37 is bound as text after passing through format.
                ps.setInt(1, rs.getInt(1));
                ps.setInt(2, rs.getInt(2));
                ps.setInt(3, rs.getInt(3));
                ps.setString(4, format(rs.getString(4)));
                ps.setString(5, format(rs.getString(5)));
                ps.setInt(6, rs.getInt(6));
                ps.setString(7, format(rs.getString(7)));
                ps.setString(8, format(rs.getString(8)));
                ps.setString(9, format(rs.getString(9)));
                ps.setString(10, format(rs.getString(10)));
                ps.setString(11, format(rs.getString(11)));
                ps.setString(12, format(rs.getString(12)));
                ps.setString(13, format(rs.getString(13)));
                ps.setString(14, format(rs.getString(14)));
                // ef_value is read and written as text, so its MySQL representation is kept
                // character for character rather than converted to a double.
                ps.setString(15, format(rs.getString(15)));
                ps.setInt(16, rs.getInt(16));
                ps.setString(17, format(rs.getString(17)));
                ps.setInt(18, rs.getInt(18));
                ps.setString(19, format(rs.getString(19)));
                ps.setString(20, format(rs.getString(20)));
                ps.setString(21, format(rs.getString(21)));
                ps.setString(22, format(rs.getString(22)));
                ps.setString(23, format(rs.getString(23)));
                ps.setString(24, format(rs.getString(24)));
                ps.setString(25, format(rs.getString(25)));
                ps.setString(26, format(rs.getString(26)));
                ps.setInt(27, rs.getInt(27));
                ps.setString(28, format(rs.getString(28)));
                ps.setString(29, format(rs.getString(29)));
                ps.setInt(30, rs.getInt(30));
                ps.setString(31, format(rs.getString(31)));
                ps.setString(32, format(rs.getString(32)));
                ps.setString(33, format(rs.getString(33)));
                ps.setString(34, format(rs.getString(34)));
                ps.setString(35, format(rs.getString(35)));
                ps.setString(36, format(rs.getString(36)));
                // date_received is stored as epoch milliseconds rather than as a date string. For
                // example, a timestamp one second after the epoch is written as 1000.
                Timestamp ts = rs.getTimestamp(37);
                // Null and non-positive timestamps, the epoch itself included, become SQL NULL. So
                // no 0 or negative millisecond value is ever written.
                if (ts == null || ts.getTime() <= 0) {
                    ps.setNull(37, Types.INTEGER);
                } else {
                    ps.setLong(37, ts.getTime());
                }
                // Unlike date_received, date_calculated and date_published are copied as text.
                ps.setString(38, format(rs.getString(38)));
                ps.setString(39, format(rs.getString(39)));
                ps.setString(40, format(rs.getString(40)));
                ps.setInt(41, rs.getInt(41));
                ps.setString(42, format(rs.getString(42)));
                ps.setString(43, format(rs.getString(43)));
                ps.setString(44, format(rs.getString(44)));
                ps.setString(45, format(rs.getString(45)));
                ps.setString(46, format(rs.getString(46)));
                ps.setInt(47, rs.getInt(47));
                ps.setString(48, format(rs.getString(48)));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (emission_factor)", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the ident_1 lookup rows: key, value and type as text, ord as an integer. ident_2 has
     * the same shape.
     */
    private void importIdent1(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ident_1";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_key, mi_value, type, ord FROM ident_1");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ident_1 (mi_key, mi_value, type, ord) VALUES (?,?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setInt(4, rs.getInt(4));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the pairs that map mi_key_96 to mi_key_06, both as text.
     */
    private void importIdent12Ass(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ident_1_2_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_key_96, mi_key_06 FROM ident_1_2_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ident_1_2_ass (mi_key_96, mi_key_06) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Same column layout and handling as importIdent1, applied to ident_2.
     */
    private void importIdent2(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ident_2";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_key, mi_value, type, ord FROM ident_2");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ident_2 (mi_key, mi_value, type, ord) VALUES (?,?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setInt(4, rs.getInt(4));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the ident_2_1_ass key pairs, with the same two text columns as ident_1_2_ass.
     */
    private void importIdent21Ass(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ident_2_1_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_key_96, mi_key_06 FROM ident_2_1_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ident_2_1_ass (mi_key_96, mi_key_06) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies ident_3, which has no type column, so only key, value and ord are transferred.
     */
    private void importIdent3(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ident_3";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_key, mi_value, ord FROM ident_3");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ident_3 (mi_key, mi_value, ord) VALUES (?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.setInt(3, rs.getInt(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the ipcc code hierarchy. ipcc_level and ipcc_ord are integers; ipcc_other and final
     * stay text.
     */
    private void importIpcc(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, ipcc_parent, ipcc_name, ipcc_level, ipcc_ord, ipcc_other, final" +
                    " FROM ipcc");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc" +
                        " (ipcc_code, ipcc_parent, ipcc_name, ipcc_level, ipcc_ord, ipcc_other, final) VALUES (?,?,?,?,?,?,?)");
                ps.setString(1, rs.getString(1));
                // A parent that is null, or that holds the word NULL in any letter case, is
                // written as a real SQL NULL. For example, 'null' and 'Null' both become NULL,
                // while any other text is copied unchanged.
                if (rs.getString(2) == null || rs.getString(2).equalsIgnoreCase("NULL")) {
                    ps.setNull(2, Types.VARCHAR);
                } else {
                    ps.setString(2, rs.getString(2));
                }
                ps.setString(3, rs.getString(3));
                ps.setInt(4, rs.getInt(4));
                ps.setInt(5, rs.getInt(5));
                ps.setString(6, rs.getString(6));
                ps.setString(7, rs.getString(7));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the links from a 2006 ipcc_code (text) to an mi_id (integer).
     */
    private void importIpcc06MiAss(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc06_mi_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, mi_id FROM ipcc06_mi_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc06_mi_ass (ipcc_code, mi_id) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setInt(2, rs.getInt(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Same layout and handling as importIpcc, applied to the ipcc2006 table.
     */
    private void importIpcc2006(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc2006";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, ipcc_parent, ipcc_name, ipcc_level, " +
                    "ipcc_ord, ipcc_other, final FROM ipcc2006");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc2006" +
                        " (ipcc_code, ipcc_parent, ipcc_name, ipcc_level, " +
                        "ipcc_ord, ipcc_other, final) VALUES (?,?,?,?,?,?,?)");
                ps.setString(1, rs.getString(1));
                // Same rule as in importIpcc: a null parent or the word NULL in any case becomes
                // SQL NULL.
                if (rs.getString(2) == null || rs.getString(2).equalsIgnoreCase("NULL")) {
                    ps.setNull(2, Types.VARCHAR);
                } else {
                    ps.setString(2, rs.getString(2));
                }
                ps.setString(3, rs.getString(3));
                ps.setInt(4, rs.getInt(4));
                ps.setInt(5, rs.getInt(5));
                ps.setString(6, rs.getString(6));
                ps.setString(7, rs.getString(7));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the mapping from ipcc_code to ipcc_code_96, both as text.
     */
    private void importIpcc0696Ass(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc_06_96_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, ipcc_code_96 FROM ipcc_06_96_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc_06_96_ass (ipcc_code, ipcc_code_96) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the opposite mapping, from ipcc_code to ipcc_code_06, both as text.
     */
    private void importIpcc9606Ass(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc_96_06_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, ipcc_code_06 FROM ipcc_96_06_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc_96_06_ass (ipcc_code, ipcc_code_06) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the links from ipcc_code (text) to mi_id (integer), in the same shape as
     * ipcc06_mi_ass.
     */
    private void importIpccMiAss(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "ipcc_mi_ass";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT ipcc_code, mi_id FROM ipcc_mi_ass");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO ipcc_mi_ass (ipcc_code, mi_id) VALUES (?,?)");
                ps.setString(1, rs.getString(1));
                ps.setInt(2, rs.getInt(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies main_ident and fills format_sqlite, a column that is not read from MySQL, with the
     * same fixed text for every row.
     */
    private void importMainIdent(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "main_ident";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT mi_id, mi_name, format_mysql, format_access FROM main_ident");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO main_ident" +
                        " (mi_id, mi_name, format_mysql, format_access, format_sqlite) VALUES (?,?,?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setString(4, rs.getString(4));
                // The stored text is an SQLite expression that joins type and mi_value with ' -> '
                // using the || operator. Evaluated for type 'X' and mi_value 'Y', it gives 'X ->
                // Y'. Here it is only stored as text, not evaluated.
                ps.setString(5, "type || ' -> ' || mi_value");
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the pollutant groups. pol_grp_id is text and pol_grp_ord is an integer.
     */
    private void importPolGrp(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "pol_grp";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT pol_grp_id, pol_grp_name, pol_grp_ord FROM pol_grp");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO pol_grp (pol_grp_id, pol_grp_name, pol_grp_ord) VALUES (?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.setInt(3, rs.getInt(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the pollutants. pol_mol_weight goes through getDouble and gwp through getInt, so a
     * SQL NULL in either column arrives as 0. The ids, names and dgg_flag stay text.
     */
    private void importPollutants(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "pollutants";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT pol_id, pol_grp_id, pol_name, pol_abbr, " +
                    "pol_mol_weight, gwp, dgg_flag FROM pollutants");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO pollutants (pol_id, " +
                        "pol_grp_id, pol_name, pol_abbr, pol_mol_weight, " +
                        "gwp, dgg_flag) VALUES (?,?,?,?,?,?,?)");
                ps.setString(1, rs.getString(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setString(4, rs.getString(4));
                ps.setDouble(5, rs.getDouble(5));
                ps.setInt(6, rs.getInt(6));
                ps.setString(7, rs.getString(7));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the regions by integer id and name, which country.region_id refers to.
     */
    private void importRegions(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "regions";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT region_id, region_name FROM regions");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO regions (region_id, region_name) VALUES (?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the units: the integer uni_id and three text columns.
     */
    private void importUnit(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "unit";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT uni_id, uni_name, kind_of_unit, uni_abbr FROM unit");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO unit (uni_id, uni_name, kind_of_unit, uni_abbr) VALUES (?,?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setString(2, rs.getString(2));
                ps.setString(3, rs.getString(3));
                ps.setString(4, rs.getString(4));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Copies the unit conversion pairs. ratio is read and written as text, so its MySQL digits are
     * kept exactly.
     */
    private void importUnitConvert(Connection mysqlCon, Connection sqliteCon, ImportStatusListener listener) throws SQLException {
        // get total rows count for progress
        String tableName = "unit_convert";
        int rowCount = getRowCount(mysqlCon, tableName);

        // report progress start
        listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, 0));

        // prepare mysql data set
        try (Statement s = mysqlCon.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT uni_id1, uni_id2, ratio FROM unit_convert");

            // import data
            int current = 0;
            sqliteCon.createStatement().execute("BEGIN");
            while (rs.next()) {
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO unit_convert (uni_id1, uni_id2, ratio) VALUES (?,?,?)");
                ps.setInt(1, rs.getInt(1));
                ps.setInt(2, rs.getInt(2));
                ps.setString(3, rs.getString(3));
                ps.executeUpdate();
                ps.close();

                // report progress
                listener.onImportStatusUpdated(new ImportStatus(mImportProgressStr + " (" + tableName + ")", rowCount, ++current));
            }
            sqliteCon.createStatement().execute("COMMIT");
        }
    }

    /**
     * Opens the shared MySQL connection in the background and yields the number of emission_factor
     * rows with ef_flag 'L'. The connection stays open in MySql after the task ends, and the
     * import methods use it from there.
     */
    private class MysqlConnectorService extends Service<Integer> {

        @Override
        protected Task<Integer> createTask() {
            // The task reads the connection fields when it starts running. Those fields are
            // disabled for as long as the service runs, so the values cannot change mid-connect.
            return new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // connect to mysql
                    Connection con = MySql.getConnection(mTxtMysqlIpAddress.getText(), Integer.parseInt(mTxtMysqlPort.getText()), mTxtMysqlDbName.getText(), mTxtMysqlUser.getText(),
                            mTxtMysqlPwd.getText());

                    // get the total number of emission factors
                    try (Statement s = con.createStatement()) {
                        // Uses the same filter as getRowCount and importEmissionFactor. The result
                        // becomes properties.ef_count in the exported file.
                        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM emission_factor WHERE ef_flag='L'");
                        // Stays null if the query returns no row; the value listener then leaves
                        // the count display empty.
                        Integer count = null;
                        if (rs.next()) {
                            count = rs.getInt(1);
                        }
                        return count;
                    }
                }
            };
        }
    }

    /**
     * Callback the import methods use to report progress. ImportTask implements it and forwards
     * each status to the service value.
     */
    @FunctionalInterface
    private interface ImportStatusListener {

        void onImportStatusUpdated(ImportStatus status);

    }

    /**
     * Progress snapshot: name is the label text, count is the table's row total and progress is
     * the number of rows done so far. A new instance is built for every report rather than an old
     * one being changed.
     */
    private static class ImportStatus {

        String name;
        int count;
        int progress;

        ImportStatus(String name, int count, int progress) {
            this.name = name;
            this.count = count;
            this.progress = progress;
        }

    }

    /**
     * Each restart builds a new ImportTask, because a Task cannot be run twice.
     */
    private class ImportService extends Service<ImportStatus> {

        @Override
        protected Task<ImportStatus> createTask() {
            return new ImportTask();
        }

    }

    /**
     * Runs the whole export on a worker thread. It passes itself as the listener to every import
     * method, so their statuses become the service value.
     */
    private class ImportTask extends Task<ImportStatus> implements ImportStatusListener {

        @Override
        protected ImportStatus call() throws Exception {
            // connect to sqlite
            Connection sqliteCon = DriverManager.getConnection("jdbc:sqlite:" + mFileProperty.get().getAbsolutePath());
            try {
                // import data
                importCountry(MySql.getConnection(), sqliteCon, this);
                importDistribShape(MySql.getConnection(), sqliteCon, this);
                importEfGasAss(MySql.getConnection(), sqliteCon, this);
                importEfIpccAss(MySql.getConnection(), sqliteCon, this);
                importEfType(MySql.getConnection(), sqliteCon, this);
                importEmissionFactor(MySql.getConnection(), sqliteCon, this);
                importIdent1(MySql.getConnection(), sqliteCon, this);
                importIdent12Ass(MySql.getConnection(), sqliteCon, this);
                importIdent2(MySql.getConnection(), sqliteCon, this);
                importIdent21Ass(MySql.getConnection(), sqliteCon, this);
                importIdent3(MySql.getConnection(), sqliteCon, this);
                importIpcc(MySql.getConnection(), sqliteCon, this);
                importIpcc06MiAss(MySql.getConnection(), sqliteCon, this);
                importIpcc2006(MySql.getConnection(), sqliteCon, this);
                importIpcc0696Ass(MySql.getConnection(), sqliteCon, this);
                importIpcc9606Ass(MySql.getConnection(), sqliteCon, this);
                importIpccMiAss(MySql.getConnection(), sqliteCon, this);
                importMainIdent(MySql.getConnection(), sqliteCon, this);
                importPolGrp(MySql.getConnection(), sqliteCon, this);
                importPollutants(MySql.getConnection(), sqliteCon, this);
                importRegions(MySql.getConnection(), sqliteCon, this);
                importUnit(MySql.getConnection(), sqliteCon, this);
                importUnitConvert(MySql.getConnection(), sqliteCon, this);

                // import properties
                PreparedStatement ps = sqliteCon.prepareStatement("INSERT INTO properties (version_code, " +
                        "version_name, ef_count) VALUES (?,?,?)");
                // The import button is enabled only while the version code validates. Text that is
                // still not an integer would throw NumberFormatException here and fail the task.
                ps.setInt(1, Integer.valueOf(mTxtImportVersionCode.getText()));
                ps.setString(2, mTxtImportVersionName.getText());
                // Unboxes the count that the connector set when the connection succeeded.
                ps.setInt(3, mEfCountProperty.get());
                ps.executeUpdate();
                ps.close();
            } finally {
                try {
                    // Closing is attempted on both success and failure. A close error is
                    // swallowed, so it cannot replace the exception that left the try block.
                    sqliteCon.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
            // On success this return value becomes the service value. Count 1 with progress 1 puts
            // the bar at 1.0 under a 'finished' label.
            return new ImportStatus(mImportProgressStr + " (" + mResources.getString("label.import_progress.finished") + ")", 1, 1);
        }

        @Override
        public void onImportStatusUpdated(ImportStatus status) {
            // updateValue may be called from this worker thread; JavaFX hands the value to the FX
            // thread, where the value listener updates the label and the bar.
            updateValue(status);
        }

    }

}
