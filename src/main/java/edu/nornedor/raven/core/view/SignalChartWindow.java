package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.BaseChart;
import edu.nornedor.raven.core.chart.ChartMouseHandler;
import edu.nornedor.raven.core.chart.ChartScrollHandler;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.PlaybackViewer;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.table.EventTabPaneController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.scene.chart.NumberAxis;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The window of a waveform over a spectrogram of one signal. It reads the signal's samples (one
 * channel) into {@link #sampleDataProperty()}, from which the WaveChart draws and the GramChart
 * computes, and keeps the visible extents that zooming, paging and scrolling change.
 */
public class SignalChartWindow extends SelectionDisplayHandler {
    private static final Logger sLog = LoggerFactory.getLogger(SignalChartWindow.class);

    public static final String SPECTROGRAM_VIEW_NAME = "Spectrogram";
    public static final String WAVEFORM_VIEW_NAME = "Waveform";

    /** Samples read per call while loading the signal. */
    private static final int READ_CHUNK = 1 << 16;
    /** Smallest visible span, in samples, that zooming in leaves. */
    private static final long MIN_SPAN_SAMPLES = 4;
    /** Smallest visible vertical span (of -1 .. 1) that zooming in leaves. */
    private static final double MIN_SPAN_VERTICAL = 0.001;

    /**
     * Colour map of the spectrogram. GramChart's static initialiser takes this very object, so it
     * must exist as soon as this class is initialised.
     */
    public static InterpolatedColorMap defaultColorMap = InterpolatedColorMap.createJetBlackColorMap();

    private final VBox signalPane = new VBox();
    private final SoundPlayer soundPlayer = new SoundPlayer();
    /** The player's position in microseconds, updated on the FX thread for the playback bars. */
    private final ReadOnlyObjectWrapper<Long> playbackPosition = new ReadOnlyObjectWrapper<>(this, "playbackPosition", 0L);
    private final ReadOnlyObjectWrapper<ObservableFloatArray> sampleData =
            new ReadOnlyObjectWrapper<>(this, "sampleData", FXCollections.observableFloatArray());

    private WaveChart waveChart;
    private GramChart gramChart;
    private GramParameters gramParameters = new GramParameters();
    private EventTabPaneController selectionController;
    private boolean scrollingPlayback = true;
    private Task<float[]> readTask;

    public SignalChartWindow() {
        signalPane.setFillWidth(true);
        soundPlayer.currentTimeProperty().addListener((observable, oldValue, micros) ->
                Platform.runLater(() -> playbackPosition.set(micros)));
        soundPlayer.statusProperty().addListener((observable, oldValue, status) -> Platform.runLater(() -> {
            // The bar stays while a playback is under way, paused included.
            final boolean visible = status == SoundPlayer.PlayStatus.PLAYING || status == SoundPlayer.PlayStatus.PAUSED;
            for (SignalChart chart : getSignalCharts()) {
                if (chart instanceof PlaybackViewer viewer) {
                    viewer.setPlaybackBarVisible(visible);
                }
            }
        }));
    }

    /**
     * Creates the waveform chart and places it above the spectrogram.
     *
     * @param first  not used (null at the call)
     * @param xLabel label of the time axis
     * @param yLabel label of the amplitude axis
     */
    public WaveChart createWaveChart(Object first, String xLabel, String yLabel) {
        final InstantAxis xAxis = new InstantAxis(referenceOrEpoch());
        final NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(xLabel);
        yAxis.setLabel(yLabel);
        waveChart = new WaveChart(this, xAxis, yAxis);
        // The spectrogram below shows the time axis.
        waveChart.setXAxisVisible(false);
        waveChart.setPrefHeight(160);
        waveChart.setMinHeight(60);
        signalPane.getChildren().add(0, waveChart);
        addChart(waveChart);
        return waveChart;
    }

    /**
     * Creates the spectrogram chart and places it below the waveform.
     *
     * @param first  not used (null at the call)
     * @param xLabel label of the time axis
     * @param yLabel label of the frequency axis
     */
    public GramChart createGramChart(Object first, String xLabel, String yLabel) {
        final InstantAxis xAxis = new InstantAxis(referenceOrEpoch());
        final NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel(xLabel);
        yAxis.setLabel(yLabel);
        yAxis.setAutoRanging(false);
        // GramChart sets only the bounds; about eight ticks of 1, 2 or 5 times a power of ten.
        final InvalidationListener tickUnit = observable -> yAxis.setTickUnit(niceUnit((yAxis.getUpperBound() - yAxis.getLowerBound()) / 8));
        yAxis.lowerBoundProperty().addListener(tickUnit);
        yAxis.upperBoundProperty().addListener(tickUnit);
        gramChart = new GramChart(this, gramParameters, xAxis, yAxis);
        gramChart.setMinHeight(100);
        VBox.setVgrow(gramChart, Priority.ALWAYS);
        signalPane.getChildren().add(gramChart);
        addChart(gramChart);
        return gramChart;
    }

    private static double niceUnit(double rough) {
        if (!(rough > 0)) {
            return 1;
        }
        final double power = Math.pow(10, Math.floor(Math.log10(rough)));
        final double mantissa = rough / power;
        return (mantissa <= 1 ? 1 : mantissa <= 2 ? 2 : mantissa <= 5 ? 5 : 10) * power;
    }

    private void addChart(SignalChart<Long, Number> chart) {
        ChartMouseHandler.installHandlers(this, chart);
        ChartScrollHandler.installHandlers(this, chart);
        final PlaybackViewer viewer = (PlaybackViewer) chart;
        viewer.setPlaybackBarPositionProperty(playbackPosition.getReadOnlyProperty());
        viewer.setPlaybackBarVisible(false);
        if (signal != null) {
            chart.updateReferenceTime(signal.getReferenceTime());
        }
        getSignalCharts().add(chart);
    }

    private Instant referenceOrEpoch() {
        return getReference() != null ? getReference() : Instant.EPOCH;
    }

    /** The node holding the charts. */
    public VBox getSignalPane() {
        return signalPane;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    /** The samples of the shown channel; replaced by a new array once a signal has been read. */
    public ReadOnlyObjectProperty<ObservableFloatArray> sampleDataProperty() {
        return sampleData.getReadOnlyProperty();
    }

    @Override
    public SignalSource getSignalSource() {
        return signal;
    }

    /**
     * Shows the signal: all of it is made visible and its samples are read in the background, after
     * which the charts draw them.
     */
    @Override
    public void setSignalSource(SignalSource signalSource) {
        soundPlayer.stop();
        if (readTask != null) {
            readTask.cancel();
            readTask = null;
        }
        clearSelection();
        this.signal = signalSource;
        setSignalReference(signalSource != null ? signalSource.getReferenceTime() : Instant.EPOCH);
        for (SignalChart chart : getSignalCharts()) {
            chart.updateReferenceTime(getReference());
        }
        if (gramChart != null) {
            gramChart.setSignalSource(signalSource);
        }
        if (waveChart != null) {
            ((InstantAxis) waveChart.getXAxis()).setSignalSource(signalSource);
        }
        if (signalSource != null) {
            startReading(signalSource);
        }
        zoomAll();
    }

    /** Reads the shown channel of the whole signal on a worker thread into a new sample array. */
    private void startReading(SignalSource source) {
        final long total = getNumSamples();
        final int[] channelMap = readChannelMap(source);
        final Task<float[]> task = new Task<>() {
            @Override
            protected float[] call() throws Exception {
                final float[] samples = new float[(int) Math.min(total, Integer.MAX_VALUE - 8)];
                int count = 0;
                try (SignalReader reader = source.getReader()) {
                    while (count < samples.length && !isCancelled()) {
                        final int read = reader.readData(Math.min(READ_CHUNK, samples.length - count), channelMap, new float[][]{samples}, count);
                        if (read <= 0) {
                            break;
                        }
                        count += read;
                    }
                }
                return count == samples.length ? samples : Arrays.copyOf(samples, count);
            }
        };
        task.setOnSucceeded(event -> {
            if (task == readTask && task.getValue().length > 0) {
                sampleData.set(FXCollections.observableFloatArray(task.getValue()));
            }
        });
        task.setOnFailed(event -> sLog.error("Error reading the samples of " + source, task.getException()));
        readTask = task;
        final Thread thread = new Thread(task, "signal-read");
        thread.setDaemon(true);
        thread.start();
    }

    /** A map that reads one channel: the first one the window's channel map selects, else channel 0. */
    private int[] readChannelMap(SignalSource source) {
        final int channels = source.getSignalFormat().getNumChannels();
        final int[] map = new int[channels];
        int channel = 0;
        final int[] windowMap = getChannelMap();
        if (windowMap != null) {
            for (int i = 0; i < Math.min(channels, windowMap.length); i++) {
                if (windowMap[i] > 0) {
                    channel = i;
                    break;
                }
            }
        }
        map[channel] = 1;
        return map;
    }

    /**
     * Shows a signal with the given channel map and the given selection active and zoomed to.
     */
    public void setSignalSourceView(SignalSource source, EventDefinition selected, int[] channelMap) {
        setChannelMap(channelMap);
        setSignalSource(source);
        if (selected != null) {
            // A copy, so that committing it here does not renumber the caller's selection.
            activateSelection(new EventDefinition(selected, 0));
            zoomToSelection(selected);
        }
    }

    public void setSelectionController(EventTabPaneController controller) {
        this.selectionController = controller;
    }

    @Override
    public void updateVisibleRange() {
        if (signal == null || getSampleRate() <= 0) {
            return;
        }
        for (SignalChart chart : getSignalCharts()) {
            chart.updateVisibleExtent(visibleSampleExtent, visibleVerticalExtent);
        }
    }

    @Override
    protected long getSampleSize() {
        return getNumSamples();
    }

    /** Samples of the signal (per channel), gaps included when they are padded. */
    public long getNumSamples() {
        return signal == null ? 0 : signal.getExtentComposite().getSpan();
    }

    /** The first sample of the signal that is shown; nothing is trimmed here, so 0. */
    public long getTrimStartSample() {
        return 0;
    }

    public long samplesToNanoseconds(long samples) {
        final double rate = getSampleRate();
        return rate > 0 ? Math.round(samples * 1e9 / rate) : 0;
    }

    private long nanosecondsToSamples(long nanos) {
        return Math.round(nanos * getSampleRate() / 1e9);
    }

    /** Time of the first visible sample, in ns since the reference. */
    public long getVisibleStartTime() {
        return samplesToNanoseconds(Math.max(0, visibleSampleExtent.getStart()));
    }

    /** Time of the end of the visible range, in ns since the reference. */
    public long getVisibleEndTime() {
        return samplesToNanoseconds(Math.min(getNumSamples(), visibleSampleExtent.getEnd()));
    }

    public boolean getScrollingPlayback() {
        return scrollingPlayback;
    }

    public void setScrollingPlayback(boolean scrollingPlayback) {
        this.scrollingPlayback = scrollingPlayback;
    }

    private void zoomAll() {
        visibleSampleExtent.setStart(0);
        visibleSampleExtent.setEnd(getNumSamples());
        visibleVerticalExtent.setLow(-1);
        visibleVerticalExtent.setHigh(1);
        setUpScrollbars();
        updateVisibleRange();
    }

    public void zoomAllX() {
        setHorizontalExtent(0, getNumSamples());
    }

    public void zoomAllY() {
        setVerticalExtent(-1, 1);
    }

    /** Zooms the time axis around the centre of the view; a factor above 1 zooms in. */
    public void zoomX(double factor) {
        final long span = Math.max(MIN_SPAN_SAMPLES, Math.round(visibleSampleExtent.getSpan() / factor));
        final long start = Math.round(visibleSampleExtent.getStart() + visibleSampleExtent.getSpan() / 2.0 - span / 2.0);
        setHorizontalExtent(start, start + span);
    }

    /** Zooms the vertical axis around the centre of the view; a factor above 1 zooms in. */
    public void zoomY(double factor) {
        final double span = Math.max(MIN_SPAN_VERTICAL, visibleVerticalExtent.getSpan() / factor);
        final double center = visibleVerticalExtent.getCenter();
        setVerticalExtent(center - span / 2, center + span / 2);
    }

    /**
     * Moves the view forward by a page that overlaps the current view by {@code overlapPercent}
     * percent of its span.
     */
    public void pageForward(double overlapPercent) {
        page(1, overlapPercent);
    }

    /** Moves the view back, see {@link #pageForward(double)}. */
    public void pageBackward(double overlapPercent) {
        page(-1, overlapPercent);
    }

    private void page(int direction, double overlapPercent) {
        final long span = visibleSampleExtent.getSpan();
        final long step = Math.round(span * (1 - overlapPercent / 100.0));
        final long start = visibleSampleExtent.getStart() + direction * step;
        setHorizontalExtent(start, start + span);
    }

    /**
     * Shows the time range of the selection (the active one when null) and its frequency range.
     * A selection drawn on the waveform carries amplitudes (a range of at most 2) in place of
     * frequencies; it leaves the vertical extent as it is.
     */
    public void zoomToSelection(EventDefinition selection) {
        final EventDefinition target = selection != null ? selection : getActiveSelection();
        if (target == null || signal == null) {
            return;
        }
        final long start = nanosecondsToSamples(target.getMinTime());
        final long end = nanosecondsToSamples(target.getMaxTime());
        if (end > start) {
            setHorizontalExtent(start, end);
        }
        final int nyquist = getNyquist();
        if (target.getMaxFreq() - target.getMinFreq() > 2 && nyquist > 0) {
            setVerticalExtent(2 * target.getMinFreq() / nyquist - 1, 2 * target.getMaxFreq() / nyquist - 1);
        }
    }

    /**
     * Shows samples start .. end. The span is limited to the signal and the range is moved
     * inside it.
     */
    private void setHorizontalExtent(long start, long end) {
        final long span = Math.min(end - start, getNumSamples());
        visibleSampleExtent.setStart(start);
        visibleSampleExtent.setEnd(start + span);
        setHorizontalScrollPosition(start + span / 2.0);
        updateVisibleRange();
    }

    /** Shows the vertical range low .. high, limited to -1 .. 1. */
    private void setVerticalExtent(double low, double high) {
        final double span = Math.min(high - low, 2);
        visibleVerticalExtent.setLow(low);
        visibleVerticalExtent.setHigh(low + span);
        setVerticalScrollPosition(low + span / 2);
        updateVisibleRange();
    }

    public GramParameters getGramParameters() {
        return gramChart != null ? gramChart.getGramParams() : gramParameters;
    }

    /** Uses new spectrogram parameters and computes the spectrogram again. */
    public void setGramParameters(GramParameters parameters) {
        this.gramParameters = parameters;
        if (gramChart != null && sampleData.get().size() > 0) {
            gramChart.processGramImage(sampleData.get(), parameters);
        }
    }

    public void setColorMap(InterpolatedColorMap colorMap) {
        // The new map keeps the brightness and contrast of the one on screen.
        final InterpolatedColorMap current = gramChart != null ? gramChart.getColorMap() : defaultColorMap;
        colorMap.setBrightnessAndContrast(current.getBrightnessOffset(), current.getBrightnessRange(),
                current.getContrastRange(), current.getBrightness(), current.getContrast());
        defaultColorMap = colorMap;
        if (gramChart != null) {
            gramChart.setColorMap(colorMap);
        }
    }

    /** Inverts the colour map on screen. */
    public void invertColorMap() {
        setColorMap(InterpolatedColorMap.createInvertedColorMap(gramChart != null ? gramChart.getColorMap() : defaultColorMap));
    }

    /** @param brightness 0 .. 1 */
    public void setBrightness(double brightness) {
        if (gramChart != null) {
            gramChart.getColorMap().setBrightness(brightness);
            gramChart.updateGramChartLayout();
        }
    }

    /** @param contrast 0 .. 1 */
    public void setContrast(double contrast) {
        if (gramChart != null) {
            gramChart.getColorMap().setContrast(contrast);
            gramChart.updateGramChartLayout();
        }
    }

    @Override
    public void setSelectionsVisible(boolean visible) {
        for (SignalChart chart : getSignalCharts()) {
            chart.getChart().getSelectionArea().setViewsVisible(visible);
        }
    }

    @Override
    public void activateChartPane() {
        signalPane.requestFocus();
    }

    /**
     * Writes a PNG image of all charts. May be called from any thread; the snapshot is taken on the
     * FX thread.
     *
     * @throws UncheckedIOException if the image cannot be written
     */
    public void exportSignalPaneToPNG(Path path) {
        try {
            BaseChart.exportNodeToPNG(signalPane, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
