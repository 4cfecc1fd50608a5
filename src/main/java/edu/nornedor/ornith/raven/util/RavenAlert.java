package edu.nornedor.ornith.raven.util;

import javafx.scene.control.Alert;

/**
 * Alerts styled like the rest of the application.
 */
public class RavenAlert {

    /**
     * An error alert; content may be null.
     */
    public static Alert error(final String header, final String content) {
        final Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        return alert;
    }
}
