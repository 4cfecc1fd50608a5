/*
 * Draws a long-term spectral average onto the chart canvas. The data property holds a flat float
 * array with params.getBins() values per frame. Each layout pass crops the frames and bins inside
 * the visible extent, resamples them to the canvas, colors them through the shared color map and
 * writes the pixels at the x position of the visible start. updateVisibleExtent supplies the
 * sample range and frequency fractions that drawing uses, and it rescales both axes. Params must
 * be set before data, because the frame count is derived from the bin count.
 */
package edu.nornedor.raven.core.chart;

import com.google.common.util.concurrent.RateLimiter;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.view.LtsaParams;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.nio.IntBuffer;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.ValueAxis;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that draws the LTSA on a JavaFX Canvas
 */
public class LTSAChart extends SelectionCanvasChart<Long, Number, ObservableFloatArray>
        implements SignalChart<Long, Number>, PreferenceChangeListener {

    private static final Logger sLog = LoggerFactory.getLogger(LTSAChart.class);
    /**
     * Shared by every instance. At 10 permits per second, tryAcquire in updateGramChartLayout
     * drops layout requests that arrive sooner than the limit allows, rather than queuing them.
     */
    private static final RateLimiter RATE_LIMITER = RateLimiter.create(10.0); // limit to 10 updates / sec

    /**
     * Used as the minimum, maximum and preferred width of the y axis, so the width of the tick
     * labels cannot change the width of the plot.
     */
    private static final int LABEL_WIDTH = 70;

    /**
     * The parent window where this chart resides.
     */
    private final SelectionDisplayHandler window;


    /**
     * The x axis of this chart.
     */
    private final InstantAxis xAxis;

    /**
     * The y axis of this chart.
     */
    private final ValueAxis<Number> yAxis;

    /**
     * The color map used to represent data values in the image.
     */
    private static InterpolatedColorMap colorMap = InterpolatedColorMap.createJetBlackColorMap();

    /**
     * The lowest frequency bin displayed.
     */
    private double visibleLowF;

    /**
     * The highest frequency bin displayed.
     */
    private double visibleHighF;

    /**
     * Visible range in sample indices. Drawing divides it by hopSize*numAverages to get frame
     * indices, and updateVisibleExtent divides it by the sample rate to get axis times.
     */
    private final HorizontalExtent visibleExtent = new HorizontalExtent();

    /**
     * Number of frames in entire gram
     */
    private int totalFrames;

    /**
     * Gram Params
     */
    private LtsaParams params;

    /**
     * The image to draw
     */
    final private ObjectProperty<ObservableFloatArray> data= new ObjectPropertyBase<>() {
        @Override
        protected void invalidated() {
            ObservableFloatArray value = getValue();
            if (value != null) {
                // Integer division drops a partial trailing frame; for example, 51,300 floats with
                // 512 bins gives 100 frames.
                totalFrames = value.size() / params.getBins();
            }
            else{
                totalFrames = 0;
            }
            // The frame count is refreshed before the layout request, so the size check in
            // updateImageOnCanvas compares against the new data.
            updateGramChartLayout();
        }

        @Override
        public Object getBean() {
            return LTSAChart.this;
        }

        @Override
        public String getName() {
            return "data";
        }
    };


    static {
        colorMap.setBrightnessAndContrast(-170, 150.0, 150.0, 0.5, 0.5);

        sLog.info("lower limit: {}", colorMap.getLowerLimit());
        sLog.info("upper limit: {}", colorMap.getUpperLimit());
        sLog.info("dynamic range: {}", colorMap.getDynamicRange());
    }

    /**
     * Construct an LTSAChart with the specified axes.
     * @param xAxis The x axis of the chart.
     * @param yAxis The y axis of the chart.
     */
    public LTSAChart(SelectionDisplayHandler window,
                     int height,
                     LtsaParams params,
                     InstantAxis xAxis,
                     ValueAxis<Number> yAxis) {
        super(xAxis, yAxis, SelectionRegion.AxisType.FREQUENCY);
        final ResourceBundle bundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());

        getPlaybackBar().setVisible(false);

        // The height argument becomes the initial frame count. Params is stored here before any
        // data can arrive. The cast inside requires the y axis to be a FrequencyAxis.
        updateGramParams(height, params);
        this.window = window;
        this.xAxis = xAxis;
        this.yAxis = yAxis;

        setHorizontalGridLinesVisible(false);
        setVerticalGridLinesVisible(false); // TODO: Implement for LTSA

        this.yAxis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number object) {
                // Axis values are in Hz and are shown in kHz with one decimal; for example, 12,500
                // becomes "12.5". fromString multiplies by 1000 to reverse this.
                return String.format("%2.1f", object.doubleValue()/1000.0); // kHz
            }

            @Override
            public Number fromString(String string) {
                return Double.parseDouble(string) * 1000.0;
            }
        });


        this.xAxis.setTickLabelFont(Font.font("Arial", 12));
        this.yAxis.setTickLabelFont(Font.font("Arial", 12));
        // Auto ranging is off because updateVisibleExtent sets both axis bounds explicitly.
        this.xAxis.setAutoRanging(false);
        this.yAxis.setAutoRanging(false);
        this.yAxis.setAnimated(false);
        this.xAxis.setAnimated(false);

        this.yAxis.setMinWidth(LABEL_WIDTH);
        this.yAxis.setMaxWidth(LABEL_WIDTH);
        this.yAxis.setPrefWidth(LABEL_WIDTH);
        this.xAxis.setLabel(bundle.getString("time"));

        this.xAxis.setVisible(true);

        // This chart listens for all three file-boundary keys handled in changed(). The current
        // visibility and color are read once here, so the lines start in the preferred state.
        Application.getPreferenceManager().getPreference("show.file.boundaries").addPreferenceChangeListener(this);
        setVerticalFileLinesVisible((boolean) Application.getPreferenceManager().getPreference("show.file.boundaries").getValue());
        Application.getPreferenceManager().getPreference("file.boundaries.color").addPreferenceChangeListener(this);
        verticalFileLines.setStroke((Color)Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
        Application.getPreferenceManager().getPreference("file.boundaries.number").addPreferenceChangeListener(this);

        // Mouse selections made over this chart are reported to the window.
        getSelectionArea().setSignalWindow(window);
    }

    /**
     * Gets the current LTSA color map.
     * @return The LTSA color map.
     */
    public InterpolatedColorMap getColorMap() {
        return colorMap;
    }

    /**
     * Get List of File Boundary X-Coordniates
     * @return The list of file boundaries
     */
    @Override
    public List<Double> getFileBoundaryPositions() {
        return xAxis.getFileBoundaries();
    }

    /**
     * Sets the LTSA color map and updates the canvas.
     * @param xColorMap The new LTSA color map.
     */
    @Override
    public void setColorMap(InterpolatedColorMap xColorMap) {
        // colorMap is static, so this replaces the map for every LTSAChart, but only this chart
        // requests a new layout.
        colorMap = xColorMap;
        this.updateGramChartLayout();
    }

    public void updateGramChartLayout() {
        // tryAcquire returns at once. When no permit is free, the layout request is skipped, not
        // deferred.
        if (RATE_LIMITER.tryAcquire()) {
            this.requestChartLayout();
        }
    }

    /**
     * Sets the frame count and gram parameters and updates the frequency axis mode.
     * @param xTotalFrames The number of frames in the entire gram.
     * @param params The new gram parameters.
     */
    synchronized public void updateGramParams(int xTotalFrames, LtsaParams params) {
        sLog.debug("update gram params {}, {}", xTotalFrames, params.getBins());
        totalFrames = xTotalFrames;
        this.params = params;
        if (params.isHybridMilliDecades()) {
            ((FrequencyAxis)this.getYAxis()).setAxisMode(FrequencyAxis.AxisMode.HYBRIDMILLIDECADE);
        }
        else {
            ((FrequencyAxis) this.getYAxis()).setAxisMode(FrequencyAxis.AxisMode.LINEAR);
        }
    }



    @Override
    public ObservableFloatArray getData() {

        // Installing an empty array fires invalidated, which sets totalFrames to 0 and requests a
        // layout. This means callers never receive null.
        if (data.getValue() == null){
            data.set(FXCollections.observableFloatArray());
        }
        return data.getValue();
    }

    @Override
    public void setData(ObservableFloatArray xSpectrogram) {
        // invalidated, which recounts the frames and requests a layout, only runs when the
        // reference changes. The next line requests another throttled layout in either case.
        data.setValue(xSpectrogram);
        this.updateGramChartLayout();
    }

    @Override
    public ObjectProperty<ObservableFloatArray> dataProperty() {
        return data;
    }

    @Override
    protected void onLayoutChartChildren() {
        // Every layout pass redraws the whole image from the data.
        updateImageOnCanvas();
    }


    /**
     * Updates the canvas part of the chart.
     */
    private void updateImageOnCanvas() {

        if ((getData() == null) || (getData().size() == 0) ) {
            getGraphicsContext().clearRect(0, 0, this.getCanvasWidth(), this.getCanvasHeight());
            return;
        }

        // For example, with hop 256 and 10 averages there are 2,560 samples per frame, so a
        // visible range of 25,600 to 76,800 samples gives frames 10 to 30.
        double fMinIndex = (double) visibleExtent.getStart()/(params.getHopSize()*params.getNumAverages());
        double fMaxIndex = (double) visibleExtent.getEnd()/(params.getHopSize()*params.getNumAverages());

        // This is measured before clamping. If the view spans frames -20 to 80 while there are 50
        // frames, the source becomes frames 0 to 50, and destWidth becomes half the canvas width.
        final double fVisibleFrames = fMaxIndex - fMinIndex;
        fMinIndex = Math.max(fMinIndex, 0); // Sanity Check
        fMaxIndex = Math.min(fMaxIndex, totalFrames);

        // The visible frequency fractions lie between 0 and 1. With 512 bins, 0.25 to 0.75 selects
        // bins 128 to 384.
        double minBinIndex = visibleLowF*params.getBins();
        double maxBinIndex = visibleHighF*params.getBins();

        // A zero-width or zero-height source would have nothing to scale, so the previous image is
        // left untouched.
        if (((maxBinIndex-minBinIndex) == 0) || (fMaxIndex - fMinIndex) == 0){
            sLog.debug("Invalid source image dimensions for resize. Skipping resizing.");
            return;
        }

        double srcX = fMinIndex;
        double srcY = minBinIndex;
        double srcWidth = fMaxIndex - fMinIndex;
        double srcHeight = maxBinIndex - minBinIndex;

        // Frames cover only the clamped part of the visible range, so only that share of the
        // canvas width is drawn.
        int destWidth = (int) Math.max(1, this.getCanvasWidth() * srcWidth / fVisibleFrames);

        WritablePixelFormat<IntBuffer> pxlFmt = PixelFormat.getIntArgbPreInstance();
        GraphicsContext gc = this.getGraphicsContext();
        gc.clearRect(0, 0, this.getCanvasWidth(), this.getCanvasHeight());

        PixelWriter pxlWriter = gc.getPixelWriter();

        // This runs after the clear, so data that is shorter than totalFrames*bins leaves a blank
        // canvas.
        if (getData().size() < totalFrames*params.getBins()){
            // Data is smaller than the gram parameters require; do not update Canvas.
            sLog.error("Data not resized for new gram parameters. Not updating Canvas.");
            return;
        }

        // Resamples the source rectangle of frames by bins into destWidth by canvas-height values
        // by nearest neighbour, using params.getBins() as the count of floats per frame.
        float pixels[] = FftUtils.resizePixels_NN_float_CM(getData(),
                srcX, srcY,
                srcWidth, srcHeight,
                params.getBins(),
                destWidth, (int)this.getCanvasHeight());

        // One ARGB int is allocated per destination pixel, and the color map fills it from the
        // resampled values.
        IntBuffer buf = IntBuffer.allocate(destWidth*((int)this.getCanvasHeight()));
        colorMap.getColors(pixels, destWidth, (int)this.getCanvasHeight(), buf);

        // The start is clamped at sample 0, so a view that begins before the data draws the first
        // frame at time zero. Samples are converted to nanoseconds; for example, 48,000 samples at
        // 48 kHz gives 1,000,000,000 ns.
        long startNS = Math.round((Math.max(0,visibleExtent.getStart()) / window.getSampleRate())*1_000_000_000L);

        // The scanline stride equals destWidth, matching the row layout of buf.
        pxlWriter.setPixels((int)xAxis.getDisplayPosition(startNS), 0, destWidth, (int)this.getCanvasHeight(), pxlFmt, buf.array(), 0, destWidth);


    }

    @Override
    public void updateVisibleExtent(HorizontalExtent hextent, VerticalExtent vextent) {
        visibleExtent.setStart(hextent.getStart());
        visibleExtent.setEnd(hextent.getEnd());

        // Maps the vertical extent from -1 to 1 onto fractions from 0 to 1: -1 becomes 0, 0
        // becomes 0.5 and 1 becomes 1.
        visibleLowF = (vextent.getLow()+1.0)/2.0;
        visibleHighF = (vextent.getHigh()+1.0)/2.0;

        ((FrequencyAxis)this.yAxis).setVisibleLowF(visibleLowF);
        ((FrequencyAxis)this.yAxis).setVisibleHighF(visibleHighF);

        // Truncate frequency bounds to a multiple of 10.
        yAxis.setLowerBound((int)(window.getNyquist() * visibleLowF)/10 * 10);
        // For example, a Nyquist of 24,000 Hz with visibleHighF 0.5 gives 12,000. A raw bound of
        // 12,345 would become 12,340.
        yAxis.setUpperBound((int) (window.getNyquist() * visibleHighF)/10 * 10);


        // The bounds are in nanoseconds. The upper bound uses end-1, which is the last visible
        // sample index.
        xAxis.setLowerBound(Math.round((visibleExtent.getStart() / window.getSampleRate())*1_000_000_000L));
        xAxis.setUpperBound(Math.round(((visibleExtent.getEnd()-1) / window.getSampleRate())*1_000_000_000L));

    }

    @Override
    public BaseChart getChart() {
        return this;
    }

    @Override
    public void setXAxisVisible(boolean val) {
        // TODO: Implement Me
        sLog.warn("Not implemented.");
    }

    @Override
    public void setYAxisVisible(boolean val) {
        // TODO: Implement Me
        sLog.warn("Not implemented.");
    }

    @Override
    public String getViewName() {
        return "LTSA";
    }

    @Override
    public void updateReferenceTime(Instant newRef) {
        // Moves the reference instant that the x axis measures its times from.
        xAxis.setReference(newRef);
    }

    @Override
    public void changed(PreferenceChangeEvent event) {

        switch (event.getKey()){

            case "show.file.boundaries" -> {
                this.setVerticalFileLinesVisible((boolean)event.getValue());
            }

            case "file.boundaries.color" -> {
                // The color is read from the preference manager, not from the event. This request,
                // and the one for file.boundaries.number, bypasses the rate limiter.
                super.verticalFileLines.setStroke((Color)Application.getPreferenceManager().getPreference("file.boundaries.color").getValue());
                this.requestChartLayout();
            }
           case "file.boundaries.number" -> {
                 this.requestChartLayout();
            }
           default -> {
            }
        }
    }
}
