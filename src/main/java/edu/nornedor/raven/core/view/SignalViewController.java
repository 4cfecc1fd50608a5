package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ResourceBundle;

import javafx.collections.ObservableMap;
import javafx.fxml.Initializable;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

/**
 * Base of the FXML controllers of signal views: holds the raven-core bundle and the zoom
 * commands every view offers, with their keyboard shortcuts.
 */
public abstract class SignalViewController implements Initializable {

    /** The raven-core bundle of the active language; set before the FXML loader calls initialize. */
    protected ResourceBundle coreBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    /**
     * Adds the zoom shortcuts to the stage's scene: Shortcut with + / - / 0 zooms time in, out
     * and to all; with Shift added, the same for the vertical axis.
     */
    public void initializeAccelerators(Stage stage) {
        ObservableMap<KeyCombination, Runnable> accelerators = stage.getScene().getAccelerators();
        accelerators.put(new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN), this::onZoomInH);
        accelerators.put(new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN), this::onZoomOutH);
        accelerators.put(new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN), this::onZoomAllH);
        accelerators.put(new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN,
                KeyCombination.SHIFT_DOWN), this::onZoomInV);
        accelerators.put(new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN,
                KeyCombination.SHIFT_DOWN), this::onZoomOutV);
        accelerators.put(new KeyCodeCombination(KeyCode.DIGIT0, KeyCombination.SHORTCUT_DOWN,
                KeyCombination.SHIFT_DOWN), this::onZoomAllV);
    }

    protected abstract void onZoomAllH();

    protected abstract void onZoomAllV();

    protected abstract void onZoomInH();

    protected abstract void onZoomInV();

    protected abstract void onZoomOutH();

    protected abstract void onZoomOutV();
}
