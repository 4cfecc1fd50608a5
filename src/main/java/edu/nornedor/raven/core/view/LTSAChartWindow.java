package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.ChartMouseHandler;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.FrequencyAxis;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.LTSAChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.exception.DataVersionException;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.gram.LtsaTask;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.chart.ValueAxis;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.io.FileUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The class provides handling functions for a window displaying
 * an LTSA spectrogram.
 */

public class LTSAChartWindow extends SelectionDisplayHandler {
    private static final Logger sLog = LoggerFactory.getLogger(LTSAChartWindow.class);
    private final LTSAChart chart;
    private final ResourceBundle rb;

    private final BorderPane pane;
    private Point2D mouseLocation;
    private LtsaParams ltsaParams;
    private int totalFrames;
    /**
     * Static, so replacing it in one window changes the value every LTSAChartWindow sees from then
     * on.
     */
    public static InterpolatedColorMap defaultColorMap;

    static {
        // Shared starting map for all windows, created once when the class loads.
        defaultColorMap = InterpolatedColorMap.createJetBlackColorMap();
        // set initial brightness and contrast
        defaultColorMap.setBrightnessAndContrast(-170d, 150d, 160d, 0.5, 0.5);
    }

    public LTSAChartWindow() {
        pane = new BorderPane();
        ltsaParams = new LtsaParams();

        final InstantAxis xAxis = new InstantAxis(Instant.EPOCH);
        final FrequencyAxis yAxis = new FrequencyAxis();

        // n-bins will be set by LTSA calculation task
        chart = new LTSAChart(this, 200, ltsaParams, xAxis, yAxis);
        chart.setColorMap(defaultColorMap);
        chart.getStyleClass().add("raven-wave-chart");

        // Called with null so the chart is placed in the pane and the reference time is EPOCH
        // before any signal exists.
        setSignalSource(null);

        ChartScrollHandler.installHandlers(this, chart);
        ChartMouseHandler.installHandlers(this, chart);
        setSelectionsVisible(true);

        pane.setOnMouseMoved(sce -> mouseLocation =
                new Point2D(sce.getSceneX(), sce.getSceneY()));

        pane.setOnMouseExited(sce -> mouseLocation = null);

        getSignalCharts().add(chart);

        rb = Application.getLanguageManager().getResourceBundle("raven-core");
    }

    /**
     * Update the offset for brightness
     * @param offset brightness offset
     */
    public void setBrightness(double offset) {
        chart.getColorMap().setBrightness(offset);
        chart.updateGramChartLayout();
    }

    /**
     * Update the scale for contrast
     * @param contrast new contrast
     */
    public void setContrast(double contrast) {
        chart.getColorMap().setContrast(contrast);
        chart.updateGramChartLayout();
    }

    /**
     * Set an external color map to this chart
     * @param colorMap color map to set
     */
    public void setColorMap(InterpolatedColorMap colorMap) {
        // The incoming map takes the current brightness and contrast, so changing the palette
        // keeps the display's levels; it then becomes the shared default.
        colorMap.setBrightnessAndContrast(defaultColorMap.getBrightnessOffset(),
                defaultColorMap.getBrightnessRange(),
                defaultColorMap.getContrastRange(),
                defaultColorMap.getBrightness(),
                defaultColorMap.getContrast());
        defaultColorMap = colorMap;
        chart.setColorMap(defaultColorMap);
    }

    /**
     * Invert the colors in the current spectrogram
     */
    public void invertColorMap() {
        // Built from the shared default, and the result replaces it, so a second call inverts
        // back.
        defaultColorMap = InterpolatedColorMap.createInvertedColorMap(defaultColorMap);
        chart.setColorMap(defaultColorMap);
    }

    /**
     * Get the Nyquist frequency
     * @return Nyquist frequency
     */
    @Override
    public int getNyquist() { return signal != null ? (int)(signal.getSignalFormat().getSampleRate()/2.0): 0; }

    /**
     * Get the sample rate
     * @return sample rate
     */
    @Override
    public double getSampleRate() { return signal != null ? signal.getSignalFormat().getSampleRate() : 0.0; }

    /** Return the top pane for this window. */
    public BorderPane getSignalPane() { return pane; }

    /** Set the SignalSource displayed in this window to the argument.
     *
     * @param signal the SignalSource for this window
     */
    @Override
    public void setSignalSource(SignalSource signal) {
        this.signal = signal;
        // With no signal the reference falls back to EPOCH, matching the x axis built in the
        // constructor.
        setSignalReference(signal != null ? signal.getReferenceTime() : Instant.EPOCH);

        pane.setCenter(chart.getChart());

        if (this.signal != null) {
            sLog.debug("SignalSource files: " + this.signal.getFileList());

            chart.updateReferenceTime(this.signal.getReferenceTime());

            ((ValueAxis)chart.getYAxis()).setLowerBound(0);
            ((ValueAxis)chart.getYAxis()).setUpperBound(this.signal.getSignalFormat().getSampleRate()/2f);
            ((InstantAxis)chart.getXAxis()).setLowerBound(0f);
            ((InstantAxis)chart.getXAxis()).setUpperBound(this.signal.getDurationComposite().toNanos());

            // XXX maybe remove these params from Y/X axes?
            ((InstantAxis)chart.getXAxis()).setSignalSource(signal);
            ((FrequencyAxis)chart.getYAxis()).setSignalSource(signal);

            // Shows the full composite span; the vertical extent of -1..1 is the same full range
            // that zoomAllY restores.
            visibleSampleExtent.setStart(0);
            visibleSampleExtent.setEnd(this.signal.getExtentComposite().getSpan());

            visibleVerticalExtent.setLow(-1L);
            visibleVerticalExtent.setHigh(1L);

            sLog.info(visibleSampleExtent.toString());
            sLog.info(visibleVerticalExtent.toString());
        }

        // Runs even for a null signal, so scrollbars match an empty view.
        setUpScrollbars();
    }

    /**
     * Set up a signal and generate an LTSA
     * @param signalSource source to generate
     */
    public void setSignalSourceAndGenerateLTSA(SignalSource signalSource) {
        // Must come first because generateLTSA reads this.signal. Only errors raised before the
        // background task starts are caught here. Failures inside the task are not reported
        // through this handler.
        setSignalSource(signalSource);
        try {
            generateLTSA();
        } catch (UnsupportedAudioFileException | IOException | ExecutionException | InterruptedException | OutOfMemoryError e) {
            sLog.error("Error creating LTSA", e);
            RavenAlert.error(e.getClass().getSimpleName(), rb.getString("error.calc.ltsa")+"\n"+e.getMessage()).showAndWait();
        }
    }

    @Override
    protected long getSampleSize() {
        // No signal means an empty extent, not an error.
        if (signal == null) {
            sLog.info("signal is null, return 0");
            return 0L;
        }
        return signal.getExtentComposite().getSpan();
    }

    /**
     * Generate the long term spectral average in a new background thread.
     */
    private void generateLTSA() throws UnsupportedAudioFileException, IOException, ExecutionException, InterruptedException, OutOfMemoryError {
        // Get sample rate from SignalSource
        float sampleRate = signal.getSignalFormat().getSampleRate();

        // Bins are sampleRate / dft wide, so dft is the sample count giving the requested
        // resolution. For example, 22050 Hz at 10 Hz gives round(2205) = 2205. That is odd, so it
        // becomes 2206, for about 9.995 Hz.
        int dft = Math.round(sampleRate / ltsaParams.getFrequencyResolution());

        // if odd, increase by 1; dft size must be even
        if(dft % 2 != 0)
            dft++;

        sLog.info("For frequency resolution of {}Hz, dft is {}", ltsaParams.getFrequencyResolution(), dft);

        sLog.info("Currently using DFT size of {}, giving a freq resolution of {}", dft, sampleRate / dft);

        // Infer what window size and average to use
        sLog.info("we will infer window and averaging from that.");
        // get number of averages that fulfills time requirement
        int ave = (int)Math.ceil(ltsaParams.getTimeResolution() / (dft / sampleRate));
        sLog.info("num averages: {}", ave);
        // window size equals dft size, no overlap
        int window = dft;
        sLog.info("for a time of {}s, we need to average {} frames of size {}", ltsaParams.getTimeResolution(), ave, window);
        sLog.info("This gives us a final resolution of {} Hz, {} s.", sampleRate/dft,(window/sampleRate)*ave);

        ltsaParams.setNumAverages(ave);
        ltsaParams.setDftSize(dft);
        ltsaParams.setWindowSize(window);

        int numBins;
        // Hybrid millidecade bins come from the band table. Otherwise a real DFT yields dft/2+1
        // bins from DC through Nyquist, so 2206 gives 1104.
        if (ltsaParams.isHybridMilliDecades()) {
            numBins = BandTable.getMilliDecadeBandTable(sampleRate).length;
        } else {
            numBins = dft/2+1;
        }
        ltsaParams.setBins(numBins);
        sLog.info("num bins = {}" , numBins);

        // Construct window from type specified in parameters
        DataWindow dataWindow = new HannWindowType().createWindow(window);

        long numSamples;
        sLog.info("total samples: {}", signal.getExtentComposite());
        sLog.info("total time: {}", signal.getDurationComposite());
        // When gaps are padded, the gap samples count toward frames; otherwise only recorded
        // samples do.
        if (signal.isPadGaps()) {
            numSamples = signal.getExtentComposite().getSpan();
        } else {
            numSamples = signal.getExtentRaw().getSpan();
        }
        // Both divisions truncate, so samples that do not fill a whole averaged frame are dropped.
        // For example, one hour at 22050 Hz is 79,380,000 samples. Divided by 2206 that gives
        // 35983 windows, and divided by 600 it gives 59 frames.
        int numWindows = (int) ((double)numSamples/window);
        int numFrames = (int) ((double) numWindows/ave);
        sLog.info("number of frames: {}", numFrames);
        // Stored before the task starts because the success handler reads it.
        totalFrames = numFrames;
        // The cast to long comes before the multiply so the product can't overflow int; 59 × 1104
        // × 4 = 260,544 bytes.
        sLog.info("##### Total data size for LTSA: {} #####", FileUtils.byteCountToDisplaySize((long) numFrames * numBins * Float.BYTES));
        sLog.debug("starting LtsaTask with ltsaParams channelMap: " + Arrays.toString(ltsaParams.getChannelMap()));
        // LtsaTask needs to know channel map parameter
        Task<float[][]> ltsa = new LtsaTask(signal, dataWindow, ltsaParams);

        // The calculation runs off the calling thread, and this method returns at once. Results
        // arrive only through the handler below.
        new Thread(ltsa, "ltsa-calc").start();

        ProgressDialog ltsaProgress = new ProgressDialogWithCancel(ltsa);
        ltsaProgress.setTitle("LTSA calculation");
        ltsaProgress.setHeaderText("Averaging data for LTSA frames");
        ltsaProgress.show();

        // Task success events are delivered on the FX application thread. When this method runs on
        // that thread, the handler is attached before the event can fire.
        ltsa.setOnSucceeded(e -> {
            // sends data to chart, triggers visuals
            chart.updateGramParams(totalFrames, ltsaParams);
            try {
                // get() does not block here because the task has already succeeded.
                setData(ltsa.get());
                updateVisibleRange();
            } catch (InterruptedException | ExecutionException err) {
                sLog.error("Error getting data for LTSA: {}", err.getMessage());
            }
        });
    }

    /**
     * Set this chart's LTSA data
     * @param ltsaData data to set
     */
    private void setData(float[][] ltsaData) {
        // Flattened row-major, one frame after another; getLTSAData splits it back in that order.
        // Needs at least one row, and every row is assumed to be as long as the first.
        ObservableFloatArray linear = FXCollections.observableFloatArray();
        linear.ensureCapacity(ltsaData.length*ltsaData[0].length);
        for(float[] f : ltsaData) {
            linear.addAll(f);
        }

        chart.setData(linear);
        // Selections are enabled only once data is present.
        setAllowEdit(true);     // Pass to Selection view -- allow selections
    }

    /**
     * Save LTSA data to file
     * @param ltsaPath Path to write to
     * @throws IOException if there is a file error
     */
    public void saveLTSA(Path ltsaPath) throws IOException {
        LTSAData ltsaData = getLTSAData();
        // Nothing is written and no exception is thrown when there is no data; the caller only
        // sees the log.
        if (ltsaData == null) {
            sLog.error("Failed to saveLTSA, data is empty");
            return;
        }
        ltsaData.saveToBinary(ltsaPath);
    }

    /**
     * Export LTSA data to CSV
     * @param path path to write to
     * @throws IOException if there is a file error
     */
    public void exportLTSAToCSV(Path path) throws IOException {
        LTSAData ltsaData = getLTSAData();
        if (ltsaData == null) {
            sLog.error("Failed to exportLTSAToCSV, data is empty");
            return;
        }
        ltsaData.saveToCSV(path);
    }

    /**
     * Export LTSA to PNG
     * @param path path to write to
     * @throws IOException if there is a file error
     */
    public void exportLTSAToPNG(Path path) throws IOException {
        // Used only as an emptiness check; the image is taken from the chart itself.
        LTSAData ltsaData = getLTSAData();
        if (ltsaData == null) {
            sLog.error("Failed to exportLTSAToPNG, data is empty");
            return;
        }
        chart.exportToPNG(path);
    }

    /**
     * Get an object with necessary data and params to write out
     * @return useful data object
     */
    private LTSAData getLTSAData() {
        float[][] twoDimData;
        ObservableFloatArray observableFloatArray = chart.getData();
        int numBins = getLtsaParams().getBins();
        if (observableFloatArray == null || observableFloatArray.size() < 1 || numBins < 1) {
            sLog.error("Chart data is empty, no data to save");
            return null;
        }
        // convert to 2D array for processing in CSV file
        twoDimData = new float[observableFloatArray.size()/numBins][numBins];
        int i = 0;
        for (int frame = 0; frame < twoDimData.length; frame++) {
            for (int bin = 0; bin < observableFloatArray.size()/twoDimData.length; bin++) {
                twoDimData[frame][bin] = observableFloatArray.get(i);
                i++;
            }
        }
        LTSAData ltsaData = new LTSAData(twoDimData, signal);
        // The window's params object is attached as is, so changes made to it later will show in
        // this object.
        ltsaData.setParams(ltsaParams);
        return ltsaData;
    }

    /**
     * Load In an LTSA and set up all data.
     * @param ltsaPath Path to the LTSA file to read in
     * @return the signal associated with this LTSA
     * @throws IOException if there is a file error
     * @throws DataVersionException if there is a version problem
     */
    public SignalSource loadLTSA(Path ltsaPath) throws IOException, DataVersionException {
        try {
            LTSAData ltsaData = LTSAData.loadFromBinary(ltsaPath);
            // The file's params replace the window's, so later saves reflect the loaded file.
            this.ltsaParams = ltsaData.getParams();
            // if loading in an older protocol with no channel map
            if (ltsaParams.getChannelMap() == null)
                ltsaParams.setChannelMap(new int[]{1});
            // Sets axes and extents for the stored signal before the frame count and data are
            // applied.
            this.setSignalSource(ltsaData.getSignal());
            totalFrames = ltsaData.getData().length;
            chart.updateGramParams(totalFrames, ltsaParams);
            this.setData(ltsaData.getData());
            updateVisibleRange();
            return ltsaData.getSignal();
        } catch (IOException | DataVersionException e) {
            sLog.error("Error loading LTSA file: " + ltsaPath);
            throw e;
        }
    }

    /**
     * Simple getter
     * @return the signal for this window
     */
    @Override
    public SignalSource getSignalSource() { return signal; }

    /**
     * Apply the changes of the visual markers indicating the range
     * under display
     */
    @Override
    public void updateVisibleRange() {
        chart.updateVisibleExtent(visibleSampleExtent,visibleVerticalExtent);
    }

    public void zoomAllX() {
        if (signal == null) {
            return;
        }

        visibleSampleExtent.setStart(0);
        long visibleEnd;
        // Matches generateLTSA: the end counts gap samples only when gaps are padded.
        if (signal.isPadGaps()) {
            visibleEnd = signal.getExtentComposite().getEnd();
        } else {
            visibleEnd = signal.getExtentRaw().getEnd();
        }
        visibleSampleExtent.setEnd(visibleEnd);

        // Centres the scrollbar on the new full extent.
        setHorizontalScrollPosition(visibleSampleExtent.getCenter());
        updateVisibleRange();
    }

    public void zoomAllY(){
        // -1..1 is the full vertical range, with the scroll position at its middle.
        visibleVerticalExtent.setLow(-1D);
        visibleVerticalExtent.setHigh(1D);

        setVerticalScrollPosition(0);
        updateVisibleRange();

    }

    public void zoomToLocation(LocalDate localDate, Duration time) {
        if (signal == null) {
            return;
        }

        // Calculate starting sample position
        Instant instant = localDate.atStartOfDay().toInstant(ZoneOffset.UTC);
        if (instant.isBefore(signal.getReferenceTime())) {
            instant = signal.getReferenceTime();
        }
        Duration timeUntilStart = Duration.between(signal.getReferenceTime(), instant);
        // "floor": a timeUntilStart < 0 because instant was before reference time will be aligned to 0.
        timeUntilStart = timeUntilStart.isNegative() ? Duration.ZERO : timeUntilStart;
        double secondsUntilStart = timeUntilStart.toNanos() / 1.0e9;
        // Seconds times sample rate; for example, 1.5 s at 48000 Hz gives sample 72000.
        long startSample = Math.round(secondsUntilStart * signal.getSignalFormat().getSampleRate());

        // Calculate end sample position
        double secondsOfDuration = time.toNanos() / 1.0e9;
        long sampleCountOfDuration = Math.round(secondsOfDuration * signal.getSignalFormat().getSampleRate());
        long endSample = startSample + sampleCountOfDuration;
        long signalLength = signal.getExtentComposite().getEnd();
        // The end never runs past the composite signal.
        if (endSample > signalLength) {
            endSample = signalLength;
        }
        // A start at or past the end shows the last stretch of the signal of the same duration.
        if (startSample >= endSample) {
            startSample = Math.max(0, endSample - sampleCountOfDuration);
        }

        visibleSampleExtent.setStart(startSample);
        visibleSampleExtent.setEnd(endSample);
        updateVisibleRange();
    }

    @Override
    public long getTotalSignalSpan() {
        // An empty span is reported as 0 when no signal is set.
        return getSignalSource() == null ? 0 : getSignalSource().getExtentComposite().getSpan();
    }

    @Override
    public void activateChartPane() {
        pane.requestFocus();
    }

    /**
     * @param visible Updates visibility of selections
     */
    @Override
    public void setSelectionsVisible(boolean visible) {
        chart.getChart().getSelectionArea().setViewsVisible(visible);
    }

    public void initializeAccelerators(Stage stage) {
        // The stage must already have a scene. Each put replaces any earlier action bound to the
        // same key in that scene.
        Scene scene = stage.getScene();
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER),
                this::commitSelection);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE),
                this::clearSelection);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.BACK_SPACE),
                this::deleteActiveSelection);
    }

    public int getTotalFrames(){
        return totalFrames;
    }

    public LTSAChart getChart() {
        return chart;
    }

    public void setLtsaParams(LtsaParams ltsaParams) {
        // Null is rejected here because generateLTSA and the chart read these params without
        // checks.
        Objects.requireNonNull(ltsaParams, "LTSA parameters must not be null");
        this.ltsaParams = ltsaParams;
    }

    public LtsaParams getLtsaParams() {
        return ltsaParams;
    }
}
