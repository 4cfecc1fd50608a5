/*
 * Draws a spectrogram of the window's sample data on a canvas and keeps it current as samples
 * arrive. A new sample array goes to processGramImage, which sizes the frame buffers and starts a
 * pair of tasks: a GramTask on calcPool that computes frames into a queue, and a GramDisplayUpdate
 * on drawPool that moves each frame into the observable data array. colorizeData turns the frames
 * processed so far into ARGB pixels in imageData, and each layout pass resamples the visible part
 * of that buffer onto the canvas. totalFrames, params, imageData and processedFrames are shared
 * across the FX, calculation and display threads, and the synchronized methods and blocks guard
 * them with the chart's own lock.
 */
package edu.nornedor.raven.core.chart;

import com.google.common.util.concurrent.RateLimiter;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramTask;
import edu.nornedor.raven.core.ui.RavenProgressDialog;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also follows playback position and file-boundary preferences, and maps the visible sample and
 * frequency extent onto both axes.
 */
public class GramChart extends SelectionCanvasChart<Long, Number, ObservableFloatArray> implements SignalChart<Long, Number>, PlaybackViewer, PreferenceChangeListener {

    private static final Logger sLog = LoggerFactory.getLogger(GramChart.class);

    InstantAxis xAxis;

    NumberAxis yAxis;


    private final SignalChartWindow window;
    private final HorizontalExtent visibleExtent = new HorizontalExtent();
    private double visibleLowF;
    private double visibleHighF;
    private final String yAxisLabel;
    private static final String X_UNITS = null;

    /**
     * Static, so every chart shares one map, and setColorMap on any chart replaces it for all of
     * them.
     */
    static InterpolatedColorMap colorMap = SignalChartWindow.defaultColorMap;

    /**
     * Number of gram columns that imageData is laid out for, not the number computed so far.
     */
    private int totalFrames = 0;

    /**
     * Frames appended to data by the display task; atomic because the display thread increments it
     * while other threads read it.
     */
    private final AtomicInteger processedFrames = new AtomicInteger(0);
    private int lastFrameColored = 0;


    private GramTask updateGramTask;
    private GramDisplayUpdate updateDisplayTask;

    private GramParameters params;

    /**
     * Each pool has a single thread, so calculations run one at a time and so do display updates.
     */
    ExecutorService calcPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("gramcalc"));
    ExecutorService drawPool = Executors.newFixedThreadPool(1, new DaemonThreadFactory("display"));

    /**
     * Colored pixels stored bin-major, one row per bin: frame i of bin j sits at index i + j *
     * totalFrames, which is the order the canvas resampling reads.
     */
    private IntBuffer imageData;

    /**
     * Static, so the ten permits per second are shared by every chart's non-final redraws.
     */
    private static final RateLimiter RATE_LIMITER = RateLimiter.create(10);

    static {
        // Runs once, at class load, on the shared default map.
        colorMap.setBrightnessAndContrast(-170, 150.0, 150.0, .5, .5);
    }
    private SignalSource signalSource;

    // FIXME: data and colors
    private ObjectProperty<ObservableFloatArray> data = new ObjectPropertyBase<ObservableFloatArray>() {
        // Runs only when the whole array is replaced, not on content changes; 2560 floats with 256
        // bins gives 10 frames.
        @Override protected void invalidated() {

            final ObservableFloatArray array = getValue();

            // catch changes to the initial buffer
            totalFrames = array.size() / params.getBins();
            updateGramChartLayout();
        }

        @Override
        public Object getBean() {
            return GramChart.this;
        }

        @Override
        public String getName() {
            return "data";
        }
    };

    public GramChart(SignalChartWindow window, GramParameters params, InstantAxis xAxis, NumberAxis yAxis) {

        super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);

        this.params = params;

        setPadding(new Insets(0));

        sLog.info("Creating GramChart");

        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        // Ticks are in Hz but shown in kHz with one decimal, so 11025 reads as "11.0"; fromString
        // multiplies back by 1000.
        this.yAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number object) {
                return String.format("%2.1f", object.doubleValue() / 1000.0);
            }

            @Override
            public Number fromString(String string) {
                return Double.parseDouble(string) * 1000.0;
            }
        });
        // Kept so setYAxisVisible(true) can restore the label after hiding clears it.
        yAxisLabel = this.yAxis.getLabel();
        this.xAxis.setAutoRanging(false);
        this.yAxis.setAnimated(false);
        this.xAxis.setAnimated(false);
        this.yAxis.setMinWidth(Y_AXIS_WIDTH);
        this.yAxis.setMaxWidth(Y_AXIS_WIDTH);
        this.yAxis.setPrefWidth(Y_AXIS_WIDTH);


        // register with preferences that this chart wants to know about changes
        Application.getPreferenceManager().getPreference("show.file.boundaries").addPreferenceChangeListener(this);

        // whether lines to separate wav source files are drawn, set by preferences
        super.setVerticalFileLinesVisible((boolean) Application.getPreferenceManager().getPreference("show.file.boundaries").getValue());

        // color of the vertical file boundary lines, set by preferences
        Application.getPreferenceManager().getPreference("file.boundaries.color").addPreferenceChangeListener(this);
        super.verticalFileLines.setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());

        // Areas not covered by the gram image show the color the map gives negative infinity, its
        // floor value.
        this.plotBackground.setBackground(new javafx.scene.layout.Background(new javafx.scene.layout.BackgroundFill(colorMap.getColor(Float.NEGATIVE_INFINITY), null,null)));

        // continually process incoming
        this.window.sampleDataProperty().addListener((observable, oldValue, newValue) -> {
            sLog.debug("sample data PROPERTY change: " + newValue.size() + "   " + this.visibleExtent);
            // A replaced sample array restarts the whole gram; the content listener added below
            // handles growth of that same array.
            processGramImage(newValue, this.params);
            newValue.addListener((source, sizeChanged, from, to) -> {
                sLog.debug("sample data CONTENT change: " + from + " -> " + to);

                // TODO: restrict updates to the visible window
                int frames = (int) (Math.floor(to - this.params.getWindowSize() + this.params.getHopSize()) / this.params.getHopSize());
                sLog.debug("totalFrames changing: " + totalFrames + " -> " + frames);
                // preserveImageData keeps the frames already colored, and it throws if the new
                // frame count is lower than the current one.
                updateGramParams(frames, this.params, true);

                // Only appended samples start a calculation, covering frames from processedFrames
                // up to the new total.
                if (sizeChanged && to > from) {
                    updateGramImage(source, frames, this.params);
                }
            });
        });
        getSelectionArea().setSignalWindow(this.window);
    }

    /**
     * Resizes the pixel buffer for a new frame count. With preserveImageData the processed frames
     * are copied into the larger buffer; without it data is cleared and a blank buffer is
     * allocated.
     */
    public synchronized void updateGramParams(int totalFrames, GramParameters params,
                                              boolean preserveImageData) throws IllegalArgumentException {
        if (preserveImageData && totalFrames < this.totalFrames) {
            throw new IllegalArgumentException("Number of frames must increase if preserveImageData is true.");
        }

        if (preserveImageData) {
            // Rows get longer, so each pixel moves to its new row offset: with 100 old and 150 new
            // frames, frame 5 of bin 2 moves from 205 to 305.
            IntBuffer newData = IntBuffer.allocate(totalFrames * params.getBins());
            for (int i = 0; i < processedFrames.get(); i++) {
                for (int j = 0; j < this.params.getBins(); j++) {
                    int index = i + j * this.totalFrames;
                    newData.put(i + j * totalFrames, imageData.get(index));
                }
            }
            this.totalFrames = totalFrames;
            this.params = params;
            this.imageData = newData;
        } else {
            // First, because getData() creates the array on first use, which resets totalFrames.
            getData().clear();
            this.totalFrames = totalFrames;
            this.params = params;
            this.imageData = IntBuffer.allocate(this.totalFrames * this.params.getBins());
        }
    }

    public InterpolatedColorMap getColorMap() {
        return colorMap;
    }

    @Override
    public void setColorMap(InterpolatedColorMap colorMap) {
        GramChart.colorMap = colorMap;
        colorizeData();
        requestChartLayout();
    }


    /**
     * Colors frames 0 to processedFrames from data into imageData; an empty array leaves the
     * buffer untouched.
     */
    protected synchronized void colorizeData() {
        if (getData() == null || getData().size() <= 0) return;
        try {
            colorMap.getColors(getData(), 0, processedFrames.get(), totalFrames, params.getBins(), imageData);
            lastFrameColored = processedFrames.get();
        } catch (InterruptedException e) {
            sLog.error("Error getting colors for gram data.", e);
        }
    }


    /**
     * Skipped when the shared limiter has no permit, so callers that need the final state must
     * color and lay out directly. The display task calls this from its own thread, so the layout
     * is requested on the FX thread.
     */
    public void updateGramChartLayout() {
        if (RATE_LIMITER.tryAcquire()) {
            colorizeData();
            Platform.runLater(this::requestChartLayout);
        }
    }
    @Override
    public final ObservableFloatArray getData() {
        // Creating the array sets the property, which fires invalidated and recomputes totalFrames
        // from the empty array as 0.
        if (data.getValue() == null) {
            data.set(FXCollections.observableFloatArray());
        }
        return data.getValue();
    }

    @Override
    protected final void setData(ObservableFloatArray newData) {
        data.setValue(newData);
        data.get().addListener((observable, sizeChanged, from, to) -> {

            System.out.println("data changed to " + to);
            totalFrames = to / params.getBins();
            updateGramChartLayout();

        });
    }

    /**
     * Returns the raw float values for frames in the visible sample range: a start of 2560 samples
     * with hop 256 and 256 bins begins at frame 10, index 2560. The end is clamped to the array
     * size.
     */
    public final float[] getVisibleData() {
        if (data.getValue() == null) {
            return new float[0];
        }
        int startIndex = (int) Math.max(0L, visibleExtent.getStart() / params.getHopSize() * params.getBins());
        int endIndex =  (int) Math.min(data.getValue().size(), visibleExtent.getEnd() / params.getHopSize() * params.getBins());
        sLog.debug("START: " + startIndex + ", END: " + endIndex);
        return data.getValue().toArray(startIndex, null, endIndex - startIndex);
    }

    //region Gram Parameters

    public final int getBinSize() {
        return params.getBins();
    }
    //endregion

    @Override
    public final ObjectProperty<ObservableFloatArray> dataProperty() {
        return data;
    }

    /**
     * Starts computing frames from processedFrames up to totalFrames. The progress dialog follows
     * the calculation task.
     */
    private synchronized void updateGramImage(
            final ObservableFloatArray array,
            int totalFrames,
            GramParameters params) {
        // At most one calculation and display pair runs at a time. A call made while either is
        // busy is dropped, not queued; a cancelled pair no longer counts as busy.
        if ((updateGramTask != null && !updateGramTask.isComplete() && !updateGramTask.isCancelled())
                || (updateDisplayTask != null && !updateDisplayTask.isComplete() && !updateDisplayTask.isCancelled())) {
            sLog.info("update gram tasks are already running.");
            return;
        }

        final int start = processedFrames.get();
        // end is a frame count, not an index, so the task covers start through totalFrames.
        final int end = totalFrames - start;

        updateGramTask = new GramTask(array, start, start + end, params, (float)window.getSampleRate());
        new RavenProgressDialog(updateGramTask).show();
        calcPool.submit(updateGramTask);

        updateDisplayTask = new GramDisplayUpdate(start, start + end, updateGramTask);
        // The display task is only queued once the calculation is running, so it never polls a
        // queue whose producer has not started.
        updateGramTask.setOnRunning((r) -> {
            drawPool.submit(updateDisplayTask);
        });

    }


    /**
     * Rebuilds the gram from scratch for a new sample array or new parameters.
     */
    public synchronized void processGramImage(ObservableFloatArray array, GramParameters params) {
        sLog.info("process gram data with params windowsize: " + params.getWindowSize());


        // Frame count: 44100 samples with window 512 and hop 256 gives (44100 - 512 + 256) / 256 =
        // 171; Math.max keeps at least one frame for signals shorter than one window.
        this.params = params;


        // Number of frames is based on the size of the input signal, and the parameters of the gram
        final int frames = Math.max(1, (int) (Math.floor(array.size() - params.getWindowSize() + params.getHopSize()) / params.getHopSize()));

        // A calculation still running is for the old samples or parameters. It is cancelled, so
        // it adds no stale frames and does not hold off the new one below.
        if (updateGramTask != null) {
            updateGramTask.cancel(false);
            updateDisplayTask.cancel(false);
        }

        // Zeroed before updateGramParams and updateGramImage so the new task pair starts at frame
        // 0.
        this.processedFrames.set(0); // reset processed frames to 0
        this.lastFrameColored = 0; // reset colored frames to 0

        updateGramParams(frames, params, false);

        updateGramImage(array, frames, params);
    }

    /**
     * Stored here and passed on to the x axis, which uses it for its time labels.
     */
    public void setSignalSource(SignalSource s) {
        this.signalSource = s;
        xAxis.setSignalSource(s);

    }


    /**
     * Boundary visibility is applied directly; a color change also requests a layout so the lines
     * are redrawn.
     */
    @Override
    public void changed(PreferenceChangeEvent pce) {

        if (pce.getKey().equals("show.file.boundaries")) {
            super.setVerticalFileLinesVisible((boolean) pce.getValue());
        } else if (pce.getKey().equals("file.boundaries.color")) {
            super.verticalFileLines.setStroke((Color) Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
            requestChartLayout();
        }
    }

    /**
     * Stores the visible sample range and frequency fractions that updateImageOnCanvas reads, then
     * moves both axes to match.
     */
    @Override
    public void updateVisibleExtent(HorizontalExtent horizontalExtent, VerticalExtent verticalExtent) {
        visibleExtent.setStart(horizontalExtent.getStart());
        visibleExtent.setEnd(horizontalExtent.getEnd());

        // The vertical extent runs from -1 to 1 and is mapped to a fraction of Nyquist from 0 to
        // 1. With Nyquist 22050 and a high of 0, the upper bound is 11025 truncated to a multiple
        // of 10, which is 11020.
        visibleLowF = (verticalExtent.getLow() + 1.0) / 2.0;
        visibleHighF = (verticalExtent.getHigh() + 1.0) / 2.0;

        // adjust y axis bounds
        yAxis.setLowerBound((int) (window.getNyquist() * visibleLowF) / 10 * 10);
        yAxis.setUpperBound((int) (window.getNyquist() * visibleHighF) / 10 * 10);

        // change visible area
        this.xAxis.setLowerBound(Math.round(visibleExtent.getStart() / window.getSampleRate() * 1000000000.0));
        // The end is exclusive, so the last shown sample is end - 1, converted to nanoseconds like
        // the start.
        this.xAxis.setUpperBound(Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1000000000.0));
    }

    /**
     * Resamples the visible frames and bins from imageData to canvas pixels with nearest-neighbour
     * scaling, then writes them at the axis position of the first visible sample.
     */
    private void updateImageOnCanvas() {
        if (window.getNumSamples() > 0 && imageData != null) {

            // Gram start and stop frames are (start or stop samples) / (hopsize)
            double startFrames = Math.max(visibleExtent.getStart() / (double) params.getHopSize(), 0);
            // Frame positions stay fractional so the resampling can start part-way through a
            // column; they are clamped to the frames that exist.
            double stopFrames = Math.min(visibleExtent.getEnd() / (double) params.getHopSize(), totalFrames);

            // y bins for gram from low and high frequency respectively (gram coordinates are top to bottom)
            final double starty = (visibleHighF * params.getBins());
            // Rows run from the top bin down, so the visible band starts at row bins - starty and
            // is bottomy rows tall: with 256 bins, high 0.75 and low 0.25, it starts at row 64 and
            // spans 128 rows.
            double bottomy = starty - (visibleLowF * params.getBins());
            sLog.debug("params: " + params.toString());
            sLog.debug("visibleHighF: " + visibleHighF + "visibleLowF: " + visibleLowF);
            sLog.debug("topBin " + starty);

            // pixels for canvas height and width
            int pixelHeight =  (int) getCanvasHeight();
            int pixelWidth =  (int) getCanvasWidth();

            // Need to adjust pixel width for when the number of samples does not fill the window
            if (visibleExtent.getEnd() > window.getNumSamples() || visibleExtent.getStart() < 0) {
                long gradientWindowStart, gradientWindowEnd;
                gradientWindowEnd = Math.min(visibleExtent.getEnd(), window.getNumSamples());
                gradientWindowStart = Math.max(visibleExtent.getStart(), 0);

                // When the view reaches past the signal, the image covers only that share of the
                // canvas: a span of 10000 with 5000 samples from 0 gives half the width.
                double percentSamplesInWindow = (double) (gradientWindowEnd - gradientWindowStart) / visibleExtent.getSpan();
                pixelWidth = (int) (percentSamplesInWindow * getCanvasWidth());
            }

            WritablePixelFormat<IntBuffer> pixelFormat = PixelFormat.getIntArgbPreInstance();

            final GraphicsContext gc = this.getGraphicsContext();
            gc.clearRect(0, 0, getCanvasWidth(), getCanvasHeight());
            final PixelWriter pw = gc.getPixelWriter();

            // The buffer can lag behind a frame count or bin count that has just changed, and
            // drawing then would read past its end.
            if (imageData.array().length < totalFrames * params.getBins()) {
                sLog.error("Data not resized for new gram parameters. Not updating Canvas.");
            } else {

                double resizeStarty = this.params.getBins() - starty;
                sLog.debug("GramChart resizing starty: " + resizeStarty);

                final int[] resizePixels = FftUtils.resizePixels_NN(imageData.array(), startFrames, this.params.getBins() - starty, stopFrames - startFrames, bottomy, totalFrames, pixelWidth, pixelHeight);

                // TODO: This needs to check for all points amongst first and last, not a point on first. points only not in range can be drawn outside of bounds
                long left = Math.round(Math.max(0, visibleExtent.getStart()) * 1000000000L / window.getSampleRate());
                // Placement follows the axis, so an extent that starts before sample 0 puts the
                // image right of the canvas origin.
                int xLoc = (int) xAxis.getDisplayPosition(left);
                // The scanline stride equals pixelWidth because the resized array holds exactly
                // pixelWidth by pixelHeight pixels.
                pw.setPixels(xLoc, 0, pixelWidth, pixelHeight, pixelFormat, resizePixels, 0, pixelWidth);

            }
        } else {
            // With no samples or no buffer, the canvas is cleared so no earlier gram remains.
            getGraphicsContext().clearRect(0, 0, getCanvasWidth(), getCanvasHeight());
        }
    }


    @Override
    public BaseChart getChart() {
        return this;
    }

    @Override
    public void setXAxisVisible(boolean visible) {
        // Hiding shrinks the axis to its hidden height and drops its label; showing resets the
        // axis type and applies X_UNITS as the label.
        if (!visible) {
            this.xAxis.setMinHeight(X_AXIS_HEIGHT_HIDDEN);
            this.xAxis.setMaxHeight(X_AXIS_HEIGHT_HIDDEN);
            this.xAxis.setPrefHeight(X_AXIS_HEIGHT_HIDDEN);
            this.xAxis.setLabel(null);
        }
        else {
            this.xAxis.setAxisType();
            this.xAxis.setLabel(X_UNITS);
        }

        xAxis.setTickMarkVisible(visible);
        xAxis.setTickLabelsVisible(visible);
    }

    @Override
    public void setYAxisVisible(boolean visible) {
        if (!visible) {
            this.yAxis.setMinWidth(Y_AXIS_WIDTH_HIDDEN);
            this.yAxis.setMaxWidth(Y_AXIS_WIDTH_HIDDEN);
            this.yAxis.setPrefWidth(Y_AXIS_WIDTH_HIDDEN);
            this.yAxis.setLabel(null);
        }
        else {
            this.yAxis.setMinWidth(Y_AXIS_WIDTH);
            this.yAxis.setMaxWidth(Y_AXIS_WIDTH);
            this.yAxis.setPrefWidth(Y_AXIS_WIDTH);
            this.yAxis.setLabel(yAxisLabel);
        }

        this.yAxis.setTickMarkVisible(visible);
        this.yAxis.setMinorTickVisible(visible);
        this.yAxis.setTickLabelsVisible(visible);
    }

    @Override
    public List<Double> getFileBoundaryPositions() {
        return this.xAxis.getFileBoundaries();
    }


    @Override
    public void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> micros) {
        micros.addListener((observable, oldValue, newValue) -> {
            // The property holds microseconds. 500000 µs gives 500000000 ns and, at 44100 Hz,
            // sample 22050.
            final long microseconds = newValue;

            // Need to convert microseconds to sample in order to track cursor
            long ns = (long) (microseconds * 1000.0);
            long sample = (long) ( microseconds * (window.getSampleRate() / 1000000.0));
            // The displayed position always remains in the center of the screen
            if (window.getScrollingPlayback()) {
                // With scrolling playback the span is kept and the extent moves: at sample 22050 a
                // span of 10000 gives 17050 to 27050, while position 0 places the extent so it
                // starts at sample 0.
                long delta = visibleExtent.getSpan();
                if (ns == 0) {
                    visibleExtent.setStart(sample);
                    visibleExtent.setEnd(sample + delta);
                } else {
                    visibleExtent.setStart(sample - delta / 2);
                    visibleExtent.setEnd(sample + delta / 2);
                }
                this.xAxis.setLowerBound((Math.round(visibleExtent.getStart() / window.getSampleRate() * 1000000000.0)));
                this.xAxis.setUpperBound((Math.round((visibleExtent.getEnd() - 1) / window.getSampleRate() * 1000000000.0)));
            }
            // The bar position is measured from the trim start and then moved 2 pixels left of the
            // axis position.
            double xPosition = xAxis.getDisplayPosition(ns - window.samplesToNanoseconds(window.getTrimStartSample())) - 2;
            getPlaybackBar().setX(xPosition);
        });
    }

    @Override
    public BooleanProperty getPlaybackBarVisibleProperty() {
        return getPlaybackBar().visibleProperty();
    }


    @Override
    public void setPlaybackBarVisible(boolean visible) {
        getPlaybackBar().setVisible(visible);
    }

    @Override
    public String getViewName() {
        return SignalChartWindow.SPECTROGRAM_VIEW_NAME;
    }

    /** The display position must be measured from the start of the time axis at the window's
     * reference time. */
    @Override
    public void updateReferenceTime(Instant referenceTime) {
        xAxis.setReference(referenceTime);
    }

    /**
     * Every layout pass repaints the canvas from imageData, which is why colorizeData is always
     * followed by a layout request.
     */
    @Override
    protected void onLayoutChartChildren() {
        updateImageOnCanvas();
    }

    @Override
    public void setPlaybackBarColor(Color c) {
        getPlaybackBar().setFill(c);
    }

    public GramParameters getGramParams() {
        return params;
    }

    /**
     * Consumes the frames a GramTask queues and appends them to the chart's data array, redrawing
     * at the shared rate limit while it works.
     */
    class GramDisplayUpdate extends Task<Void> {

        /**
         * Volatile because updateGramImage reads it from another thread to decide whether a new
         * pair may start.
         */
        private volatile boolean complete = false;
        private final int updateFrames;
        private final GramTask gramTask;
        private final ConcurrentLinkedQueue<FloatBuffer> gramDataQueue;

        public GramDisplayUpdate(int start, int end, GramTask gramTask) {
            this.gramTask = gramTask;
            this.gramDataQueue = gramTask.getDataQueue();
            // Number of frames this task expects, matching the range given to the calculation
            // task.
            this.updateFrames = end - start;
        }

        @Override
        protected Void call() throws Exception {

            int framesAdded = 0;
            // One bins-sized buffer is reused for every frame; addAll copies its values into the
            // array, so reuse does not alter frames already added.
            float[] frame = new float[params.getBins()];

            try {

                // Ends after updateFrames frames have been taken, or once the gram task has stopped
                // and its queue is drained, or when cancelled, sleeping 1 ms between polling passes.
                while (framesAdded < updateFrames && !isCancelled()
                        && !(gramTask.isComplete() && gramDataQueue.isEmpty())) {
                    FloatBuffer buf;

                    // pour any new data into the observable array, under the chart's lock, so that
                    // coloring and a new calculation see whole frames and none from a cancelled one
                    synchronized (GramChart.this) {
                        while (!isCancelled() && (buf = gramDataQueue.poll()) != null) {
                            buf.get(frame);
                            GramChart.this.getData().addAll(frame);
                            framesAdded++;
                            processedFrames.getAndAdd(1);
                        }
                    }
                    // Outside the lock, and it may be skipped by the rate limiter; the final pass
                    // below covers anything skipped.
                    updateGramChartLayout();
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                sLog.error("Error updating gram frames.", e);
            }

            // Unconditional, so the last frames are colored and shown even when the limiter
            // dropped the final redraws.
            colorizeData();
            Platform.runLater(GramChart.this::requestChartLayout);

            // Set only after the final coloring and layout request, also when the loop ended
            // through an exception or cancellation.
            complete = true;
            return null;
        }

        public boolean isComplete() {
            return complete;
        }
    }
}
