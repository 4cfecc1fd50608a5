package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of EventTabPane.fxml: one tab per event table. The table of the selected tab is
 * the one the signal window shows and commits selections into.
 */
public class EventTabPaneController implements Initializable {
    private static final Logger sLog = LoggerFactory.getLogger(EventTabPaneController.class);

    public static final FileChooser.ExtensionFilter EXT_FILTER =
            new FileChooser.ExtensionFilter("Event table", "*" + EventTable.EXT);

    @FXML
    TabPane tabPane;

    private ResourceBundle resources;
    private SignalChartWindow window;
    private int tableCount = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        this.resources = resourceBundle;
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab != null && window != null) {
                window.setSelectionList(tableOf(newTab).getSelectionList());
            }
        });
    }

    /**
     * Connects the tables to the signal window and makes the first, empty table.
     */
    public void postInit(SignalChartWindow window) throws IOException {
        this.window = window;
        addTable(newTable());
    }

    public EventTable getCurrentTable() {
        Tab tab = tabPane.getSelectionModel().getSelectedItem();
        return tab == null ? null : tableOf(tab);
    }

    /**
     * Reads a table file. With replaceCurrent the current table takes its selections, otherwise
     * it opens in a new tab. A file that cannot be read is reported in an error dialog.
     */
    public void openTable(File file, boolean replaceCurrent) {
        EventTable table = replaceCurrent && getCurrentTable() != null ? getCurrentTable() : new EventTable("");
        try {
            table.load(file);
        } catch (IOException e) {
            sLog.error("Error opening table {}", file, e);
            RavenAlert.error(resources.getString("table.open.fail"), file.getName() + "\n" + e.getLocalizedMessage())
                    .showAndWait();
            return;
        }
        if (table != getCurrentTable()) {
            addTable(table);
        }
    }

    public void saveCurrentTable(File file) throws IOException {
        getCurrentTable().save(file);
    }

    /**
     * Asks, for every table with unsaved selections, whether to save it, then closes all tables
     * and starts a new empty one.
     *
     * @param viewName title of the questions
     * @param force    true when the tables must go: the questions then offer no Cancel
     * @return false if the user cancelled (the tables then stay)
     */
    public boolean offerToSaveAndCloseAllTabs(String viewName, boolean force) {
        for (Tab tab : new ArrayList<>(tabPane.getTabs())) {
            EventTable table = tableOf(tab);
            if (!table.isModified() || (table.getSelectionList().isEmpty() && table.getFile() == null)) {
                continue;
            }
            tabPane.getSelectionModel().select(tab);
            Alert alert = force
                    ? new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO)
                    : new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            alert.setTitle(viewName);
            alert.setHeaderText(MessageFormat.format(resources.getString("table.save.ask"), table.getName()));
            alert.initOwner(getWindow());
            ButtonType answer = alert.showAndWait().orElse(force ? ButtonType.NO : ButtonType.CANCEL);
            if (answer == ButtonType.CANCEL || (answer == ButtonType.YES && !saveWithChooser(table) && !force)) {
                return false;
            }
        }
        tabPane.getTabs().clear();
        tableCount = 0;
        addTable(newTable());
        return true;
    }

    /**
     * Saves the table to its file, or to one the user picks. False if nothing was saved.
     */
    private boolean saveWithChooser(EventTable table) {
        File file = table.getFile();
        if (file == null) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(resources.getString("table.save.select"));
            chooser.getExtensionFilters().add(EXT_FILTER);
            chooser.setInitialFileName(table.getName() + EventTable.EXT);
            file = chooser.showSaveDialog(getWindow());
            if (file == null) {
                return false;
            }
        }
        try {
            table.save(file);
            return true;
        } catch (IOException e) {
            sLog.error("Error saving table {}", file, e);
            RavenAlert.error(resources.getString("table.save.fail"), e.getLocalizedMessage()).showAndWait();
            return false;
        }
    }

    private EventTable newTable() {
        return new EventTable(MessageFormat.format(resources.getString("table.default.name"), ++tableCount));
    }

    private void addTable(EventTable table) {
        TableView<EventDefinition> view = new TableView<>(table.getSelectionList());
        view.getColumns().add(column("table.col.selection", "%d", EventDefinition::getIdNum));
        view.getColumns().add(column("table.col.begin.time", "%.3f", d -> d.getMinTime() / 1e9));
        view.getColumns().add(column("table.col.end.time", "%.3f", d -> d.getMaxTime() / 1e9));
        view.getColumns().add(column("table.col.low.freq", "%.1f", EventDefinition::getMinFreq));
        view.getColumns().add(column("table.col.high.freq", "%.1f", EventDefinition::getMaxFreq));
        view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // Picking a row makes that selection the active one in the charts.
        view.getSelectionModel().selectedItemProperty().addListener((obs, oldDef, def) -> {
            if (def != null && window != null) {
                window.activateSelection(def);
            }
        });

        Tab tab = new Tab();
        tab.textProperty().bind(table.nameProperty());
        tab.setUserData(table);
        tab.setContent(view);
        // Closing the last tab leaves a new empty table, so commits always have a target.
        tab.setOnClosed(event -> {
            if (tabPane.getTabs().isEmpty()) {
                addTable(newTable());
            }
        });
        tabPane.getTabs().add(tab);
        tabPane.getSelectionModel().select(tab);
    }

    private <N extends Number> TableColumn<EventDefinition, N> column(String key, String format,
                                                                      Function<EventDefinition, N> value) {
        TableColumn<EventDefinition, N> col = new TableColumn<>(resources.getString(key));
        col.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(value.apply(c.getValue())));
        col.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(N item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : String.format(format, item));
            }
        });
        return col;
    }

    private static EventTable tableOf(Tab tab) {
        return (EventTable) tab.getUserData();
    }

    private Window getWindow() {
        return tabPane.getScene() == null ? null : tabPane.getScene().getWindow();
    }
}
