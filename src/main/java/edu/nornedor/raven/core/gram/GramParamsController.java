/*
 * Edits the spectrogram's window, hop and DFT sizes in a dialog and applies them to a
 * SignalChartWindow. initUI fills the fields from the given parameters; edits to hop or DFT
 * refresh a label with frequency resolution and time step, blank until setResourceBundle and
 * setSampleRate supply a bundle and a positive rate. Apply and OK validate the fields and pass a
 * changed copy of the parameters to the window, so initUI and setResourceBundle must come first.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of gramParams.fxml: edits the window, hop and DFT sizes of the spectrogram and
 * hands new parameters to the signal window, which recomputes the spectrogram.
 */
public class GramParamsController {
    private static final Logger sLog = LoggerFactory.getLogger(GramParamsController.class);

    /** Largest size the fields accept, in samples. */
    private static final int MAX_SIZE = 1 << 20;

    @FXML
    TextField txfdWindowSize;
    @FXML
    TextField txfdHopSize;
    @FXML
    TextField txfdDftSize;
    @FXML
    Label lblInfo;

    private ResourceBundle resources;
    private double sampleRate;
    private GramChart gramChart;
    private GramParameters params;
    private SignalChartWindow window;

    @FXML
    private void initialize() {
        // parse calls Integer.parseInt on any non-empty text, so it relies on these filters to
        // hold each field to a non-negative integer of at most MAX_SIZE (1,048,576).
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdWindowSize, MAX_SIZE);
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdHopSize, MAX_SIZE);
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdDftSize, MAX_SIZE);
        // The window size gets no listener because the shown resolution depends only on hop and
        // DFT size.
        txfdHopSize.textProperty().addListener((obs, oldText, text) -> showResolution());
        txfdDftSize.textProperty().addListener((obs, oldText, text) -> showResolution());
    }

    public void setResourceBundle(ResourceBundle resources) {
        this.resources = resources;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
        showResolution();
    }

    public void setGramChart(GramChart gramChart) {
        this.gramChart = gramChart;
    }

    /**
     * Shows the given parameters; Apply and OK pass changed copies of them to the window.
     */
    public void initUI(GramParameters params, SignalChartWindow window) {
        this.params = params;
        this.window = window;
        txfdWindowSize.setText(String.valueOf(params.getWindowSize()));
        txfdHopSize.setText(String.valueOf(params.getHopSize()));
        txfdDftSize.setText(String.valueOf(params.getDftSize()));
        showResolution();
    }

    /** Closes the dialog without applying the fields. */
    public void cancelAndClose() {
        txfdWindowSize.getScene().getWindow().hide();
    }

    @FXML
    private void onApply() {
        apply();
    }

    @FXML
    private void onOk() {
        // Invalid sizes leave the dialog open with the message apply put in lblInfo.
        if (apply()) {
            cancelAndClose();
        }
    }

    @FXML
    private void onCancel() {
        cancelAndClose();
    }

    /**
     * Recomputes the spectrogram with the sizes in the fields. False (with a message) when the
     * sizes do not make a spectrogram.
     */
    private boolean apply() {
        int windowSize = parse(txfdWindowSize);
        int hopSize = parse(txfdHopSize);
        int dftSize = parse(txfdDftSize);
        // The DFT must hold a whole window, since each frame is zero-padded from windowSize up to
        // dftSize: window 512 with DFT 256 is rejected, while a hop larger than the window is
        // allowed.
        if (windowSize <= 0 || hopSize <= 0 || dftSize < windowSize) {
            lblInfo.setText(resources.getString("gram.params.invalid"));
            return false;
        }
        // A copy, so the object given to initUI is not changed; keeping it in params makes the
        // next Apply start from what was last applied.
        GramParameters newParams = new GramParameters(params);
        newParams.setWindowSize(windowSize);
        newParams.setHopSize(hopSize);
        newParams.setDftSize(dftSize);
        sLog.info("Applying spectrogram parameters {} (chart had {})", newParams,
                gramChart == null ? params : gramChart.getGramParams());
        window.setGramParameters(newParams);
        params = newParams;
        return true;
    }

    private void showResolution() {
        int hopSize = parse(txfdHopSize);
        int dftSize = parse(txfdDftSize);
        if (resources == null || sampleRate <= 0 || hopSize <= 0 || dftSize <= 0) {
            lblInfo.setText("");
            return;
        }
        // At 48000 Hz, DFT 512 and hop 256 this shows 93.8 Hz per bin and 5.3 ms between frames.
        lblInfo.setText(MessageFormat.format(resources.getString("gram.resolution"),
                String.format("%.1f", sampleRate / dftSize), String.format("%.1f", 1000.0 * hopSize / sampleRate)));
    }

    private static int parse(TextField field) {
        // Empty text counts as 0, which apply rejects and showResolution shows as a blank label.
        return field.getText().isEmpty() ? 0 : Integer.parseInt(field.getText());
    }
}
