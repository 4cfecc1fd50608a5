package edu.nornedor.raven.core.audio;

import edu.nornedor.ornith.raven.util.RavenAlert;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;

/**
 * A "tuple" containing a {@link SignalSource} object that was built without errors,
 * and a list of files that could not read and were consequently left out of the
 * result object.
 * @param signal a {@link SignalSource} instance.
 * @param badFiles a list of {@link Path} files that could not be read.
 */
public record SignalSourceResult(SignalSource signal, ArrayList<Path> badFiles) {

    /**
     * Loaded once when the record class is initialised. The keys file.error.removed and
     * file.error.read must exist, or getString throws MissingResourceException.
     */
    final static ResourceBundle rb = ResourceBundle.getBundle("raven-core");

    /**
     * If files could not be added to the SignalSource, show an alert containing the list
     * of files.
     */
    public void showBadFilesIfPresent() {
        // A null or empty list shows no dialog.
        if (badFiles != null && !badFiles.isEmpty()) {
            final var sb = new StringBuilder();
            sb.append(rb.getString("file.error.removed")).append(": \n");
            for (var badFile : badFiles) {
                sb.append(badFile.getFileName()).append("\n");
            }
            final ScrollPane scrollPane = new ScrollPane();

            final var alertText = new TextArea();
            alertText.setEditable(false);
            // The read-only text area sits in a scroll pane so a long list of names stays inside
            // the dialog.
            scrollPane.setContent(alertText);
            alertText.setText(sb.toString());

            final Alert errorAlert = RavenAlert.error(rb.getString("file.error.read"), null);
            errorAlert.getDialogPane().setContent(scrollPane);
            // Blocks until the user dismisses the alert. It must run on the JavaFX application
            // thread.
            errorAlert.showAndWait();
        }
    }
}
