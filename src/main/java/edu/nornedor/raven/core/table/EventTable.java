package edu.nornedor.raven.core.table;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import com.google.gson.JsonParseException;

/**
 * A named list of selections (events), stored as a JSON {@code .raventable} file.
 */
public class EventTable {

    public static final String EXT = ".raventable";

    private final StringProperty name = new SimpleStringProperty();
    private final ObservableList<EventDefinition> selectionList = FXCollections.observableArrayList();
    /** The file last read or written, null for a new table. */
    private File file;
    /** True when the selections changed since the table was last read or written. */
    private boolean modified;

    /** What a table file holds. */
    private static class TableData {
        List<EventDefinition> selections;
    }

    public EventTable(String name) {
        this.name.set(name);
        selectionList.addListener((ListChangeListener<EventDefinition>) change -> modified = true);
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObservableList<EventDefinition> getSelectionList() {
        return selectionList;
    }

    public File getFile() {
        return file;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Writes the table to the file, which then gives the table its name.
     */
    public void save(File target) throws IOException {
        TableData data = new TableData();
        data.selections = new ArrayList<>(selectionList);
        try (Writer writer = Files.newBufferedWriter(target.toPath(), StandardCharsets.UTF_8)) {
            RavenGson.getGson().toJson(data, writer);
        }
        file = target;
        name.set(baseName(target));
        modified = false;
    }

    /**
     * Replaces the selections and the name with those of a table file.
     */
    public void load(File source) throws IOException {
        TableData data;
        try (Reader reader = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            data = RavenGson.getGson().fromJson(reader, TableData.class);
        } catch (JsonParseException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (data == null || data.selections == null) {
            throw new IOException("No event table in " + source.getName());
        }
        selectionList.setAll(data.selections);
        file = source;
        name.set(baseName(source));
        modified = false;
    }

    private static String baseName(File f) {
        String n = f.getName();
        return n.endsWith(EXT) ? n.substring(0, n.length() - EXT.length()) : n;
    }
}
