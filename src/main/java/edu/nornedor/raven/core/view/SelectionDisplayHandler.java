package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SelectionRegion;
import edu.nornedor.raven.core.chart.SignalChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A chart window with selections: one active selection (drawn with the mouse, or a committed one picked
 * on a chart) and the list of committed selections (the current event table). The selection regions of
 * the charts show the committed selections plus the active one while it is not committed.
 */
public abstract class SelectionDisplayHandler extends ChartDisplayWindow {

    private ObservableList<EventDefinition> selectionList = FXCollections.observableArrayList();

    /** What the selection regions show: the committed list plus the uncommitted active selection. */
    private final ObservableList<EventDefinition> shownSelections = FXCollections.observableArrayList();

    private final ListChangeListener<EventDefinition> selectionListListener = change -> refreshShownSelections();

    private final Set<SelectionRegion> listeningRegions = Collections.newSetFromMap(new IdentityHashMap<>());

    private EventDefinition activeSelection;

    private boolean allowEdit = true;

    protected SelectionDisplayHandler() {
        selectionList.addListener(selectionListListener);
    }

    /** @return the active selection, or null */
    public EventDefinition getActiveSelection() {
        return activeSelection;
    }

    /** The committed selections shown by the charts. */
    public ObservableList<EventDefinition> getSelectionList() {
        return selectionList;
    }

    /** Shows (and commits into) another list from now on. */
    public void setSelectionList(ObservableList<EventDefinition> list) {
        if (activeSelection != null && isCommitted(activeSelection)) {
            activeSelection = null;
        }
        selectionList.removeListener(selectionListListener);
        selectionList = list != null ? list : FXCollections.observableArrayList();
        selectionList.addListener(selectionListListener);
        refreshShownSelections();
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public abstract void setSelectionsVisible(boolean visible);

    /**
     * Sets the bounds of the active selection. A fresh drag ({@code fromHandle} false) starts a new
     * selection unless the active one is still uncommitted; a handle drag changes the active selection.
     */
    public void updateActiveSelection(long minTime, long maxTime, double minFreq, double maxFreq, boolean fromHandle) {
        if (!allowEdit) {
            return;
        }
        if (activeSelection == null || (!fromHandle && isCommitted(activeSelection))) {
            activeSelection = new EventDefinition(minTime, maxTime, minFreq, maxFreq);
            activeSelection.setIdNum(nextIdNum());
            refreshShownSelections();
        } else if (minTime != activeSelection.getMinTime() || maxTime != activeSelection.getMaxTime()
                || minFreq != activeSelection.getMinFreq() || maxFreq != activeSelection.getMaxFreq()) {
            activeSelection.setBounds(minTime, maxTime, minFreq, maxFreq);
            registerRegions();
            // A committed selection is set again at its index, so the table hears of the change. The charts
            // hear of it below: a refresh here would rebuild the view whose handle is being dragged.
            for (int i = 0; i < selectionList.size(); i++) {
                if (selectionList.get(i) == activeSelection) {
                    selectionList.removeListener(selectionListListener);
                    selectionList.set(i, activeSelection);
                    selectionList.addListener(selectionListListener);
                }
            }
        }
        for (ActiveSelectionListener listener : getListeners()) {
            listener.selectionDefinitionChanged(activeSelection);
        }
    }

    /** Makes {@code selection} the active selection (an uncommitted one is dropped). */
    public void activateSelection(EventDefinition selection) {
        if (!allowEdit) {
            return;
        }
        activeSelection = selection;
        refreshShownSelections();
    }

    /** Adds the active selection, with the next id number, to the selection list. */
    public void commitSelection() {
        if (activeSelection == null || isCommitted(activeSelection)) {
            return;
        }
        EventDefinition committed = activeSelection;
        committed.setIdNum(nextIdNum());
        activeSelection = null;
        selectionList.add(committed);
    }

    /** Drops an uncommitted active selection; a committed one just stops being active. */
    public void clearSelection() {
        activeSelection = null;
        refreshShownSelections();
    }

    /** Removes the active selection, from the selection list too. */
    public void deleteActiveSelection() {
        EventDefinition selection = activeSelection;
        activeSelection = null;
        if (selection != null && isCommitted(selection)) {
            selectionList.removeIf(definition -> definition == selection);
        } else {
            refreshShownSelections();
        }
    }

    private boolean isCommitted(EventDefinition selection) {
        return selectionList.stream().anyMatch(definition -> definition == selection);
    }

    private int nextIdNum() {
        return selectionList.stream().mapToInt(EventDefinition::getIdNum).max().orElse(0) + 1;
    }

    private List<ActiveSelectionListener> getListeners() {
        List<ActiveSelectionListener> listeners = new ArrayList<>();
        for (SignalChart chart : getSignalCharts()) {
            listeners.add(chart.getChart().getSelectionArea());
        }
        return listeners;
    }

    /** Lets the regions of charts added since the last call follow the shown selections. */
    private void registerRegions() {
        boolean added = false;
        for (SignalChart chart : getSignalCharts()) {
            SelectionRegion region = chart.getChart().getSelectionArea();
            if (listeningRegions.add(region)) {
                shownSelections.addListener(region);
                added = true;
            }
        }
        if (added) {
            refreshShownSelections();
        }
    }

    private void refreshShownSelections() {
        registerRegions();
        List<EventDefinition> shown = new ArrayList<>(selectionList);
        if (activeSelection != null && !isCommitted(activeSelection)) {
            shown.add(activeSelection);
        }
        shownSelections.setAll(shown);
        for (ActiveSelectionListener listener : getListeners()) {
            listener.selectionActivated(activeSelection);
        }
    }
}
