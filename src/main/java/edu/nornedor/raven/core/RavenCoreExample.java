/*
 * A JavaFX entry point that first builds the application services through Guice, so the static
 * accessors the views read are set, then loads the Wave view for the path given as the first
 * argument. A file opens directly. A folder is read by a background SignalSourceBuilder task
 * behind a cancellable progress dialog, and on success the signal goes both to the Wave view and
 * to a second window that computes its LTSA.
 */
package edu.nornedor.raven.core;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.view.LTSAChartWindow;
import edu.nornedor.raven.core.view.WaveViewController;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Short example of the core library: opens the Wave view on the sound file or folder given on
 * the command line, and for a folder also computes its LTSA in a second window.
 */
public class RavenCoreExample extends Application {

    private static final Logger sLog = LoggerFactory.getLogger(RavenCoreExample.class);

    @Override
    public void start(final Stage stage) throws Exception {
        // Building the application services sets the statics the views read.
        Guice.createInjector().getInstance(edu.nornedor.ornith.raven.product.Application.class);
        // The default locale follows the saved language choice, so later lookups and formatting
        // use it; this needs the injector call above, or getLanguageManager returns null.
        Locale.setDefault(edu.nornedor.ornith.raven.product.Application.getLanguageManager().getActiveLocale());
        final List<String> args = getParameters().getUnnamed();
        // With no argument the program logs the usage and exits the FX platform instead of showing
        // an empty view.
        if (args.isEmpty()) {
            sLog.error("Usage: RavenCoreExample <sound file or folder>");
            Platform.exit();
            return;
        }
        final File file = new File(args.get(0));

        final FXMLLoader loader = WaveViewController.getFxmlLoader();
        final Parent root = loader.load();
        final WaveViewController controller = loader.getController();
        controller.setStage(stage);
        stage.setScene(new Scene(root, 1200, 800));
        stage.getScene().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        stage.setTitle(file.getName());
        stage.show();
        controller.initializeAccelerators(stage);
        if (!file.isDirectory()) {
            controller.openFile(file);
            return;
        }

        final Task<SignalSourceResult> task = SignalSourceBuilder.taskForPath(file.toPath(), null, true);
        new ProgressDialogWithCancel(task).show();
        // The handler is set before the thread starts, so success cannot be missed, and it runs on
        // the FX thread where the windows can be built.
        task.setOnSucceeded(event -> {
            final SignalSourceResult result = task.getValue();
            result.showBadFilesIfPresent();
            controller.openSignal(result.signal());

            final LTSAChartWindow ltsaWindow = new LTSAChartWindow();
            final Stage ltsaStage = new Stage();
            // The host places the window's scroll bars beside its pane, as the Wave view does.
            ltsaStage.setScene(new Scene(new BorderPane(ltsaWindow.getSignalPane(), null,
                    ltsaWindow.getVerticalScrollbar(), ltsaWindow.getHorizontalScrollbar(), null), 1000, 500));
            ltsaStage.getScene().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
            ltsaStage.setTitle("LTSA " + file.getName());
            ltsaStage.show();
            ltsaWindow.initializeAccelerators(ltsaStage);
            ltsaWindow.setSignalSourceAndGenerateLTSA(result.signal());
        });
        // Unlike the converter's thread this one is not a daemon, so it keeps the JVM alive until
        // the build ends.
        new Thread(task).start();
    }

    public static void main(final String[] args) {
        launch(args);
    }
}
