package edu.nornedor.raven.core.ui;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ToggleButton;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * An action with an on/off state, shown as a toggle button and a check menu item that share it.
 */
public class RavenToggleAction extends RavenAction {

    public RavenToggleAction(String title, FontIcon graphic) {
        super(title, graphic, new ToggleButton(), new CheckMenuItem());
        ((ToggleButton) toolbarItem).selectedProperty()
                .bindBidirectional(((CheckMenuItem) menuItem).selectedProperty());
    }

    public boolean getSelected() {
        return ((CheckMenuItem) menuItem).isSelected();
    }
}
