package edu.nornedor.raven.core.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * One action shown both as a toolbar button and as a menu item. Both run the same handler; the
 * accelerator belongs to the menu item, so it works once the menu is in a scene.
 */
public class RavenAction {

    private static final int MENU_ICON_SIZE = 16;

    private final String title;
    protected final ButtonBase toolbarItem;
    protected final MenuItem menuItem;

    public RavenAction(String title, FontIcon graphic) {
        this(title, graphic, new Button(), new MenuItem());
    }

    protected RavenAction(String title, FontIcon graphic, ButtonBase toolbarItem, MenuItem menuItem) {
        this.title = title;
        this.toolbarItem = toolbarItem;
        this.menuItem = menuItem;
        toolbarItem.setGraphic(graphic);
        toolbarItem.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        toolbarItem.setText(title);
        toolbarItem.setTooltip(new Tooltip(title));
        menuItem.setText(title);
        // A node can only sit in one place of the scene graph, so the menu gets its own icon.
        if (graphic != null) {
            menuItem.setGraphic(FontIcon.of(graphic.getIconCode(), MENU_ICON_SIZE));
        }
    }

    public String getTitle() {
        return title;
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        toolbarItem.setOnAction(handler);
        menuItem.setOnAction(handler);
    }

    public void setAccelerator(KeyCombination accelerator) {
        menuItem.setAccelerator(accelerator);
    }

    public KeyCombination getAccelerator() {
        return menuItem.getAccelerator();
    }

    /**
     * Sets the tooltip text of the toolbar button.
     */
    public void setDescription(String description) {
        toolbarItem.getTooltip().setText(description);
    }

    /**
     * Shows the title beside the icon on the toolbar button.
     */
    public void setShowToolbarButtonText() {
        toolbarItem.setContentDisplay(ContentDisplay.LEFT);
    }

    public Node getToolbarItem() {
        return toolbarItem;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }
}
