package edu.nornedor.raven.core.comp;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * Loads an FXML component and gives access to its root node and its controller.
 *
 * @param <T> type of the controller named in the FXML file
 */
public class ComponentProvider<T> {

    private final Parent root;
    private final T controller;

    public ComponentProvider(URL fxml, ResourceBundle resources) throws IOException {
        FXMLLoader loader = new FXMLLoader(fxml, resources);
        root = loader.load();
        controller = loader.getController();
    }

    public T getController() {
        return controller;
    }

    public Parent getRoot() {
        return root;
    }
}
