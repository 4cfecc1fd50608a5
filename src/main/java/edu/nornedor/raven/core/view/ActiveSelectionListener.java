package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.chart.EventDefinition;

/** Told by a {@link SelectionDisplayHandler} when the active selection changes. */
public interface ActiveSelectionListener {

    /** The bounds of the active selection changed. */
    void selectionDefinitionChanged(EventDefinition eventDefinition);

    /** Another selection became the active one. */
    void selectionActivated(EventDefinition eventDefinition);

    SelectionDisplayHandler getParentWindow();
}
