/*
 * Controller for a window that shows an audio signal as a waveform chart and a spectrogram chart.
 * It builds a SignalChartWindow that owns both charts, puts its signal pane and scrollbars into
 * the FXML layout, and forwards toolbar, menu, keyboard and mouse input to that window and its
 * sound player. A loaded SignalSource is kept both in the field signalSource and in the chart
 * window; the open methods set both, and playback, status-bar readouts and the spectrogram
 * parameter dialog read the field. Event tables live in an EventTabPaneController added to the
 * split pane, and they are offered for saving before a new signal is shown or the stage closes.
 * initialize must run before initializeAccelerators and setStage, because those use the chart
 * window and table controller that initialize creates.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.RavenFileUtils;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.chart.BaseChart;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.colormap.ColorMapListCell;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramParamsController;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.ui.RavenToggleAction;
import edu.nornedor.raven.core.utils.ParseUtils;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.ProgressDialog;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.coreui.CoreUiFree;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.materialdesign2.MaterialDesignS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the interaction between WaveView.fxml and SignalChartWindow.class
 */
public class WaveViewController extends SignalViewController {
    private static final Logger sLog = LoggerFactory.getLogger(WaveViewController.class);
    @FXML
    BorderPane chartPane;
    @FXML
    BorderPane mainPane;
    @FXML
    Button btnPlay;
    @FXML
    Button btnStop;
    @FXML
    Button btnHPlus;
    @FXML
    Button btnHMinus;
    @FXML
    Button btnHZoomAll;
    @FXML
    Button btnVPlus;
    @FXML
    Button btnVMinus;
    @FXML
    Button btnVZoomAll;
    @FXML
    GridPane gridPaneH;
    @FXML
    GridPane gridPaneV;
    @FXML
    Slider sliderBrightness;
    @FXML
    Slider sliderContrast;
    @FXML
    SplitPane splitPane;
    @FXML
    Region regionToolbar;
    @FXML
    TextField txfdBrightness;
    @FXML
    TextField txfdContrast;
    @FXML
    TextField txfdRate;
    @FXML
    ComboBox<ColorMap> cboxColor;
    @FXML
    ToolBar toolBar;
    @FXML
    Menu menuFile;
    @FXML
    Menu menuExportImage;
    @FXML
    Menu menuView;
    @FXML
    Menu menuNavigate;
    @FXML
    Label lblXAxisName;
    @FXML
    Label lblXAxisValue;
    @FXML
    Label lblYAxisName;
    @FXML
    Label lblYAxisValue;
    @FXML
    Label lblFile;
    @FXML
    Separator separatorView;
    @FXML
    Separator separatorNavigate;

    private final static String Y_UNITS_SAMPLE = "Sample Units";
    private final static String Y_UNITS_FREQ = "(kHz)";
    /**
     * Default axis titles that initialize replaces with the localized "amplitude" and "frequency"
     * strings before the charts are created; being static, they hold whatever the last initialized
     * instance loaded.
     */
    private static String Y_Axis_Label_AMPLITUDE = "Amplitude";
    private static  String Y_Axis_Label_FREQUENCY = "Frequency";

    /**
     * Chart window that owns the wave and spectrogram charts, the scrollbars, the sound player,
     * the color map and the active selection; nearly every handler here delegates to it.
     */
    private SignalChartWindow swin;

    private EventTabPaneController eventTabPaneController;

    private Stage myStage;

    private Stage stgGramParams;
    private GramParamsController gramParamsController;

    /**
     * Signal currently shown, null until a file or signal is opened; the mouse-move readouts and
     * onOpenTable do nothing while it is null.
     */
    private SignalSource signalSource;
    private GramChart gramChart;
    private WaveChart waveChart;

    /**
     * Kept as a field so the color map combo box handler can check whether a newly chosen map must
     * be inverted.
     */
    private RavenToggleAction invertAction;

    /**
     * The three file choosers are created on first use and then reused, so their title and filter
     * are set once; the starting folder is refreshed from the stored preference on every use.
     */
    private FileChooser openTableChooser;

    private FileChooser saveTableChooser;

    private FileChooser exportImageChooser;

    /**
     * Two-decimal format for showing the playback rate, so a rate of 1.5 appears as 1.50.
     */
    private static final DecimalFormat df2 = new DecimalFormat("0.00");

    private static final String STR_LAST_DIR_EXPORT_IMAGE = "last.dir.export.image";
    private static final String STR_LAST_DIR_TABLE_WAVE = "last.dir.table.wave";
    /**
     * Last folder used to open or save an event table, stored as a private preference that starts
     * at the user's home directory and is overwritten after each successful choice in onOpenTable
     * and onSaveTable.
     */
    private static final StringPreference lastDirTable = Application.getPreferenceManager()
            .createPrivateStringPreference(STR_LAST_DIR_TABLE_WAVE,
                    FileUtils.getUserDirectoryPath());

    /**
     * Last folder used for PNG export, kept the same way and shared by the single-chart and
     * all-charts exports.
     */
    private static final StringPreference lastDirPng = Application.getPreferenceManager()
            .createPrivateStringPreference(STR_LAST_DIR_EXPORT_IMAGE,
                    FileUtils.getUserDirectoryPath());

    /**
     * Both play-button graphics are created once and swapped by setPlayIcon and setPauseIcon as
     * the player status changes, instead of building a new icon each time.
     */
    private final FontIcon playIcon = FontIcon.of(BootstrapIcons.PLAY, 25);
    private final FontIcon pauseIcon  = FontIcon.of(BootstrapIcons.PAUSE, 25);

    /**
     * set up the UI
     *
     * @param url             URL
     * @param resourceBundle ResourceBundle
     */
    @FXML
    public void initialize(URL url, ResourceBundle resourceBundle) {
        sLog.info("Initializing WaveViewController.");
        sLog.info("Current number of processors available: " + Runtime.getRuntime().availableProcessors());

        // These must be read before createWaveChart and createGramChart below, which receive them
        // as the y-axis titles.
        Y_Axis_Label_AMPLITUDE = resourceBundle.getString("amplitude");
        Y_Axis_Label_FREQUENCY = resourceBundle.getString("frequency");

        // Binding the chart pane's preferred size to the main pane makes the charts follow window
        // resizes.
        chartPane.prefWidthProperty().bind(mainPane.widthProperty());
        chartPane.prefHeightProperty().bind(mainPane.heightProperty());
        // The spacer region takes all extra toolbar width, so the toolbar items after it are
        // pushed to the far end.
        HBox.setHgrow(regionToolbar, Priority.ALWAYS);

        try {
            // The table pane is loaded from its own FXML with the same bundle; if loading fails
            // the error is only logged and eventTabPaneController stays null, which
            // offerToSaveAndRemoveAllEventTables, onOpenTable and onSaveTable check for.
            final URL eventTabFxmlUrl = EventTabPaneController.class.getResource("EventTabPane.fxml");
            // Create an instance of the component and a new controller
            final ComponentProvider<EventTabPaneController> provider =
                    new ComponentProvider<>(eventTabFxmlUrl, resourceBundle);
            eventTabPaneController = provider.getController();
            splitPane.getItems().add(provider.getRoot());
            // With two items in the split, a first divider at 0.8 leaves the newly added table
            // pane, as the last item, the remaining 20 percent.
            splitPane.setDividerPosition(0, 0.8);
        } catch (IOException e) {
            sLog.error("Error initializing FXML.", e);
        }

        // Set up the Chart Window which sits in the chartPane
        swin = new SignalChartWindow();
        // Both charts start with no signal source and an empty x-axis label; a source is attached
        // later by openFile, openSignal or setSignalSourceView.
        waveChart = swin.createWaveChart(null, "", Y_Axis_Label_AMPLITUDE);
        gramChart = swin.createGramChart(null, "", Y_Axis_Label_FREQUENCY);

        // no need to have loopBack point to startTime, turning if off.
        swin.setScrollingPlayback(false);
        // The signal pane fills the center of the chart pane, and each scrollbar takes cell (0, 0)
        // of its own grid pane.
        chartPane.setCenter(swin.getSignalPane());
        gridPaneH.add(swin.getHorizontalScrollbar(), 0, 0);
        gridPaneV.add(swin.getVerticalScrollbar(), 0, 0);

        // These helpers all work on swin, its sound player or the charts, so they must run after
        // the chart window and charts above exist.
        initPlaybackRate();
        initBrightnessAndContrast();
        addColorMaps();
        addRavenActions();
        addMouseMoveHandlers();

        // add the mouse drag handler to allow spectrogram resizing
        new WaveViewDragHandler(mainPane, this);

        // The listener shows the pause graphic only while the status is PLAYING and the play
        // graphic for every other status; Platform.runLater makes the swap happen on the JavaFX
        // application thread whichever thread changes the status.
        setPlayIcon();
        swin.getSoundPlayer().statusProperty().addListener((obs, oldVal, newVal) -> {
            switch (newVal) {
                case PLAYING -> {
                    Platform.runLater(() -> setPauseIcon());
                }
                default -> {
                    Platform.runLater(() -> setPlayIcon());
                }
            }
        });
    }

    private void setPlayIcon() {
        btnPlay.setGraphic(playIcon);
    }

    private void setPauseIcon() {
        btnPlay.setGraphic(pauseIcon);
    }


    /**
     * Each RavenAction supplies a toolbar item and a menu item that share one handler and
     * accelerator. Toolbar positions are found from marker nodes declared in the FXML
     * (separatorView, cboxColor, separatorNavigate), and each index is looked up just before
     * inserting, so earlier insertions are already counted.
     */
    private void addRavenActions() {

        // Open File
        RavenAction aOpen = new RavenAction(coreBundle.getString("open.sound.file"), FontIcon.of(BootstrapIcons.FOLDER2_OPEN, 25));
        aOpen.setOnAction(event -> onOpen());
        aOpen.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.SHORTCUT_DOWN));
        aOpen.setDescription(aOpen.getTitle() + " " + aOpen.getAccelerator().getDisplayText());

        // Index 0 makes Open the first item in both the toolbar and the File menu.
        toolBar.getItems().add(0, aOpen.getToolbarItem());
        menuFile.getItems().add(0, aOpen.getMenuItem());

        // Configure Spectrogram Parameters
        RavenAction aGramParams = new RavenAction(coreBundle.getString("configure.spectrogram.parameters"), FontIcon.of(BootstrapIcons.GEAR, 25));
        aGramParams.setOnAction(event -> {
            try {
                this.showGramParams();
            } catch (IOException e) {
                sLog.error("Error showing spectrogram params dialog");
                // An action handler cannot throw the checked IOException from loading the dialog,
                // so it is logged and rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        aGramParams.setAccelerator(new KeyCodeCombination(KeyCode.G, KeyCombination.SHORTCUT_DOWN));
        String tp = coreBundle.getString("tp.configure.spectrogram.params");
        // The description is the title followed by the accelerator's display text, e.g. the title
        // plus a Ctrl+G or Cmd+G label depending on the platform's shortcut key.
        aGramParams.setDescription(aGramParams.getTitle() + " " + aGramParams.getAccelerator().getDisplayText());

        int settingsIndex = toolBar.getItems().indexOf(separatorView);
        toolBar.getItems().add(settingsIndex + 1, aGramParams.getToolbarItem());
        menuView.getItems().add(aGramParams.getMenuItem());

        // Invert ColorMap
        invertAction = new RavenToggleAction(
                coreBundle.getString("invert.colormap"), FontIcon.of(MaterialDesign.MDI_INVERT_COLORS, 25));
        invertAction.setAccelerator(new KeyCodeCombination(KeyCode.I,
                KeyCombination.SHORTCUT_DOWN));
        tp = coreBundle.getString("tp.invert.colormap");
        invertAction.setDescription(invertAction.getTitle() + " " + invertAction.getAccelerator().getDisplayText());

        // Places the invert toggle directly after the color map combo box in the toolbar.
        int colorMapIndex = toolBar.getItems().indexOf(cboxColor);
        toolBar.getItems().add(colorMapIndex + 1, invertAction.getToolbarItem());

        invertAction.setOnAction(event -> {
            // will use the color map currently selected in the cboxColor
            swin.invertColorMap();
        });

        menuView.getItems().add(invertAction.getMenuItem());

        // Fit All (zoom H and V)
        RavenAction aFitAll = new RavenAction(coreBundle.getString("fit.all"),  FontIcon.of(CoreUiFree.COMPRESS, 25));
        aFitAll.setOnAction(event -> fitAll());
        aFitAll.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));
        aFitAll.setShowToolbarButtonText();
        tp = coreBundle.getString("tp.fit.all");
        aFitAll.setDescription(aFitAll.getTitle() + " " + aFitAll.getAccelerator().getDisplayText() + "\n" + tp);

        // navigateIndex is read once; the four navigation buttons go to positions one to four
        // after the separator, which keeps them in order because each lands right after the one
        // before.
        int navigateIndex = toolBar.getItems().indexOf(separatorNavigate);
        toolBar.getItems().add(navigateIndex + 1, aFitAll.getToolbarItem());
        menuNavigate.getItems().add(aFitAll.getMenuItem());

        // Zoom to Selection
        RavenAction aZoomSelection = new RavenAction(coreBundle.getString("zoom.to.selection"),  FontIcon.of(MaterialDesignS.SELECT_SEARCH, 25));
        aZoomSelection.setOnAction(event -> zoomToSelection());
        aZoomSelection.setAccelerator(new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN));
        aZoomSelection.setShowToolbarButtonText();
        tp = coreBundle.getString("tp.zoom.to.selection");
        aZoomSelection.setDescription(aZoomSelection.getTitle() + " " + aZoomSelection.getAccelerator().getDisplayText() + "\n" + tp);

        toolBar.getItems().add(navigateIndex + 2, aZoomSelection.getToolbarItem());
        menuNavigate.getItems().add(aZoomSelection.getMenuItem());

        // page backward
        RavenAction aPageBack = new RavenAction(coreBundle.getString("page.backward"), FontIcon.of(CoreUiFree.ARROW_LEFT, 25));
        aPageBack.setOnAction(event -> onPageBackward());
        aPageBack.setAccelerator(new KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN));
        tp = coreBundle.getString("tp.page.backward");
        aPageBack.setDescription(aPageBack.getTitle() + " " + aPageBack.getAccelerator().getDisplayText() + "\n" + tp);

        toolBar.getItems().add(navigateIndex + 3, aPageBack.getToolbarItem());
        menuNavigate.getItems().add(aPageBack.getMenuItem());

        // page forward
        RavenAction aPageForward = new RavenAction(coreBundle.getString("page.forward"), FontIcon.of(CoreUiFree.ARROW_RIGHT, 25));
        aPageForward.setOnAction(event -> onPageForward());
        aPageForward.setAccelerator(new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN));
        tp = coreBundle.getString("tp.page.forward");
        aPageForward.setDescription(aPageForward.getTitle() + " " + aPageForward.getAccelerator().getDisplayText() + "\n" + tp);

        toolBar.getItems().add(navigateIndex + 4, aPageForward.getToolbarItem());
        menuNavigate.getItems().add(aPageForward.getMenuItem());
    }

    /**
     * The handlers listen on each chart's selection area and consume the event, so MOUSE_MOVED
     * does not travel on to handlers on the parent nodes.
     */
    private void addMouseMoveHandlers() {
        waveChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            updateStatusBarOnWaveChartMouseMove(event);
            event.consume();
        });
        gramChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            updateStatusBarOnGramChartMouseMove(event);
            event.consume();
        });
    }

    private void updateStatusBarOnWaveChartMouseMove(MouseEvent event) {
        // Nothing is shown until a signal is loaded, because the time conversion below needs the
        // source's reference time.
        if (signalSource == null || gramChart == null) return;

        // Determine time and amplitude based on mouse location
        Point2D chartPoint = waveChart.getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
        long timeIndex = waveChart.getXAxis().getValueForDisplay(chartPoint.getX());
        double ampValue = waveChart.getYAxis().getValueForDisplay(chartPoint.getY()).doubleValue();
        // Format the time index as clock time:
        Instant instant = ParseUtils.convertToInstant(signalSource.getReferenceTime(), timeIndex);
        String fileName = SignalSource.getSignalFileNameAtTime(signalSource, instant);

        // Update status fields
        lblYAxisName.setText(coreBundle.getString("amplitude") + ":");
        lblXAxisName.setText(coreBundle.getString("time") + ":");

        lblXAxisValue.setText(instant.toString());
        lblYAxisValue.setText(String.valueOf(ampValue));
        lblFile.setText(fileName);
    }

    private void updateStatusBarOnGramChartMouseMove(MouseEvent event) {
        if (signalSource == null || gramChart == null) return;

        // Determine the time and frequency based on mouse location
        Point2D chartPoint = gramChart.getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
        long timeIndex = gramChart.getXAxis().getValueForDisplay(chartPoint.getX());
        // longValue truncates the frequency to whole hertz, so a y value of 2437.8 is shown as
        // 2437 Hz.
        long freqValue = gramChart.getYAxis().getValueForDisplay(chartPoint.getY()).longValue();

        // Format the time index as clock time:
        Instant instant = ParseUtils.convertToInstant(signalSource.getReferenceTime(), timeIndex);
        // get the file name at this time
        String fileName = SignalSource.getSignalFileNameAtTime(signalSource, instant);

        // Update status fields
        lblYAxisName.setText(coreBundle.getString("frequency") + ":");
        lblYAxisValue.setText(freqValue + " Hz");
        lblXAxisName.setText(coreBundle.getString("time") + ":");
        lblXAxisValue.setText(instant.toString());
        lblFile.setText(fileName);
    }

    /**
     * The same ColorMapListCell type draws both the dropdown entries and the closed button, so the
     * selected map looks the same in both places.
     */
    private void addColorMaps() {
        // Setup comboBox Color Maps List View Cell
        cboxColor.setCellFactory(listView -> new ColorMapListCell());
        cboxColor.setButtonCell(new ColorMapListCell());
        cboxColor.getItems().addAll(InterpolatedColorMap.createColorMaps());

        cboxColor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The cast means every item in the combo box must be an InterpolatedColorMap,
                // which holds for the items filled from InterpolatedColorMap.createColorMaps
                // above.
                InterpolatedColorMap map = (InterpolatedColorMap) cboxColor.getValue();
                sLog.info("Color Map selected: " + map.getName());
                // With the invert toggle on, a new inverted copy is built from the chosen map, so
                // switching maps keeps the inversion.
                if (invertAction.getSelected()) {
                    // then set the inverted version of the selected colorMap.
                    InterpolatedColorMap inverted = InterpolatedColorMap.createInvertedColorMap(map);
                    swin.setColorMap(inverted);
                } else {
                    swin.setColorMap(map);
                }
            }
        });

        // need to select a colormap at init, in order to make the swin show a default color map
        for (ColorMap cMap : cboxColor.getItems()) {
            // Matching is by name rather than by object identity; if no name matches, nothing is
            // selected.
            if (cMap.getName().equals(SignalChartWindow.defaultColorMap.getName())) {
                sLog.info("Select SignalChartWindow.defaultColorMap at init: " + cMap.getName());
                cboxColor.getSelectionModel().select(cMap);
                break;
            }
        }
    }

    /**
     * Add input filters to the brightness and contrast text fields, and connect the
     * signal chart to textField and slider changes.
     */
    private void initBrightnessAndContrast() {

        // add filter to the txt fields to accept integer between 0 and 100
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdBrightness, 100);
        TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdContrast, 100);

        brightnessTextFieldAndSliderHandlers();
        contrastTextFieldAndSliderHandlers();
    }

    /**
     * Enter and loss of focus push the typed text into the slider and chart window, and any slider
     * change writes the text back and sets the brightness, keeping all three in step.
     */
    private void brightnessTextFieldAndSliderHandlers() {
        // txt enter key, update slider and swin.
        txfdBrightness.setOnAction(event -> updateBrightnessSliderFromTextField());

        // when the text field losing focus, update the slider
        txfdBrightness.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateBrightnessSliderFromTextField();
            }
        });

        // when the slider value is changed, update the textField
        // and set Brightness of signal chart window with callback
        sliderBrightness.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The slider value is truncated to an int, so a slider at 42.7 shows 42 in the field
            // and sets brightness 0.42.
            txfdBrightness.textProperty().setValue(String.valueOf(newValue.intValue()));
            swin.setBrightness(newValue.intValue() / 100.0);
        });
    }

    /**
     * if int entered, updated the slider and call back to swin.setBrightness
     * If entered value is invalid, reset the text box back to current slide value
     * note: need this following rule, when textField.getText() is assigned
     * programmatically, the action doesn't fire
     */
    private void updateBrightnessSliderFromTextField() {
        String input = txfdBrightness.getText();

        // Empty text or text ending in a dot is rejected and the field is reset to the slider's
        // current value as a whole number, e.g. a slider at 55.0 puts back 55.
        if (input == null || input.equals("") || input.endsWith(".")) {
            sLog.error("invalid int entered for TextField, not set to: " + txfdBrightness.getText()
                    + "reset to original value " + sliderBrightness.getValue());
            txfdBrightness.textProperty().setValue(String.valueOf((int) sliderBrightness.getValue()));
        } else
            try {
                int newValue = Integer.parseInt(input);
                // If the slider already holds this value, its listener does not fire, so the
                // direct setBrightness call below is what still applies the typed value.
                sliderBrightness.setValue(newValue);
                swin.setBrightness(newValue / 100.0);
            } catch (NumberFormatException ex) {
                sLog.error("invalid int entered for textField, not set to: " +
                        txfdBrightness.getText());
            }
    }

    /**
     * Same three-way wiring as for brightness, applied to contrast.
     */
    private void contrastTextFieldAndSliderHandlers() {
        // txt enter key, update slider and swin.
        txfdContrast.setOnAction(event -> updateContrastSliderFromTextField());

        // when the text field losing focus, update the slider
        txfdContrast.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateContrastSliderFromTextField();
            }
        });

        // when the slider value is changed, update the textField
        // and set contrast of signal chart window with callback
        sliderContrast.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Truncated as for brightness: a slider at 80.9 shows 80 and sets contrast 0.80.
            txfdContrast.textProperty().setValue(String.valueOf(newValue.intValue()));
            swin.setContrast(newValue.intValue() / 100.0);
        });
    }

    /**
     * if int entered, updated the slider and call back to swin.setContrast
     * If entered value is invalid, reset the text box back to current slide value
     * note: need this following rule, when textField.getText() is assigned
     * programmatically, the action doesn't fire
     */
    private void updateContrastSliderFromTextField() {
        String input = txfdContrast.getText();

        // Empty or dot-ending text is rejected and replaced with the slider's current value as a
        // whole number.
        if (input == null || input.equals("") || input.endsWith(".")) {
            sLog.error("invalid int entered for TextField, not set to: " + txfdContrast.getText()
                    + "reset to original value " + sliderContrast.getValue());
            txfdContrast.textProperty().setValue(String.valueOf((int) sliderContrast.getValue()));
        } else
            try {
                // As for brightness, the direct setContrast call covers the case where the slider
                // already holds this value and fires no change.
                int newValue = Integer.parseInt(input);
                sliderContrast.setValue(newValue);
                swin.setContrast(newValue / 100.0);
            } catch (NumberFormatException ex) {
                sLog.error("invalid int entered for textField, not set to: " +
                        txfdContrast.getText());
            }
    }

    @Override
    public void initializeAccelerators(Stage newStage) {
        Scene newScene = newStage.getScene();
        // The assert is checked only when assertions are enabled; otherwise a stage without a
        // scene fails at the first getAccelerators call.
        assert newScene != null;

        // add all the regular accelerators first
        super.initializeAccelerators(newStage);

        // add the accelerator for the play button
        KeyCombination playAccelerator = new KeyCodeCombination(KeyCode.P, KeyCombination.ALT_DOWN);
        Tooltip tp = new Tooltip(coreBundle.getString("tp.play") + " " + playAccelerator.getDisplayText());
        btnPlay.setTooltip(tp);
        // fire() runs whatever action the button has, so Alt+P behaves exactly like clicking Play,
        // including its pause and resume cases.
        newScene.getAccelerators().put(playAccelerator, () -> btnPlay.fire());

        // add the accelerator for the stop button
        KeyCombination stopAccelerator = new KeyCodeCombination(KeyCode.S, KeyCombination.ALT_DOWN);

        tp = new Tooltip(coreBundle.getString("tp.stop") + " " + stopAccelerator.getDisplayText());
        btnStop.setTooltip(tp);
        newScene.getAccelerators().put(stopAccelerator, () -> btnStop.fire());

        // add event table item accelerators
        newScene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), this::onCommit);
        newScene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::onClear);
        newScene.getAccelerators().put(new KeyCodeCombination(KeyCode.BACK_SPACE), this::onDelete);

        try {
            // The table controller is linked to the chart window here, and the window is then
            // given it as its selection controller; an IOException is logged and the window stays
            // without it.
            eventTabPaneController.postInit(swin);
            swin.setSelectionController(eventTabPaneController);
        } catch (IOException e) {
            sLog.error("Error postInit eventTabPaneController" + e);
            e.printStackTrace();
        }
    }

    @FXML
    public void onOpen() {
        sLog.info("Open");
        // Existing tables are handled before the chooser opens, so this happens even if the user
        // then cancels the dialog.
        offerToSaveAndRemoveAllEventTables(true);

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open Sound File");
        // The filter only limits what the chooser lists; openFile still reports a file it cannot
        // read through its exception handler.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Raven Sound File", "*.wav", "*.flac", "*.mp3", "*.aif"));

        File file = chooser.showOpenDialog(mainPane.getScene().getWindow());
        if (file != null) {
            openFile(file);
        }
    }

    public boolean isSignalLoaded() {
        // True only when both this controller and the chart window hold a source.
        return (signalSource != null) && (swin.getSignalSource() != null);
    }

    /**
     * create a signalSource and associates with it a file of sound extension.
     *
     * @param file The file to open
     */
    public void openFile(File file) {

        // open a single file, not within a folder,
        // thus do not have time stamp in the SignalFile,
        try {
            // The new source gets the file as its only member; the source is passed to the chart
            // window before the field is set, so if one of the listed exceptions is thrown, the
            // field keeps the previous source and a blocking alert names the file.
            SignalFile signalFile = new SignalFile(file.toPath(), AudioFileUtils.getFileFormat(file), Instant.EPOCH, null);
            SignalSource signalSource = new SignalSource(null, true);
            signalSource.addSignalFile(signalFile);

            this.swin.setSignalSource(signalSource);
            this.signalSource = signalSource;

        } catch (UnsupportedAudioFileTypeException | FileNotFoundException | FileIoException e) {
            sLog.error("Error opening sound file", e);
            RavenAlert.error(coreBundle.getString("file.read.error"), file.getName() + "\n" + e.getLocalizedMessage()).showAndWait();
        }
    }

    public void openSignalFile(File file) {
        // Missing paths, directories and files that are not a Raven signal are skipped with at
        // most a log line and no alert.
        if (file == null || !file.exists() || !file.isFile()) return;
        if (!RavenFileUtils.isRavenSignal(file)) {
            sLog.error("File is not a Raven Signal: {}", file.getAbsolutePath());
            return;
        }

        try {
            SignalSource signal = SignalSource.load(file.toPath());
            this.openSignal(signal);
        } catch (Exception e) {
            sLog.error("Error opening signal file {}: {}", file.getName(), e.getMessage());
            RavenAlert.error(coreBundle.getString("file.read.error"), file.getName() + "\n" + e.getLocalizedMessage()).showAndWait();
        }
    }

    public void openSignal(SignalSource src) {
        // Tables are offered for saving first, then the source is stored and passed to both the
        // chart window and the spectrogram chart.
        offerToSaveAndRemoveAllEventTables(true);
        this.signalSource = src;
        this.swin.setSignalSource(signalSource);
        this.gramChart.setSignalSource(signalSource);
    }

    public void openTableFile(File file) {
        eventTabPaneController.openTable(file, false);
    }

    protected void runSignalTask(Task<SignalSourceResult> task) {
        // Shows a cancellable progress dialog for a task that builds a signal, then runs the task
        // on a new thread so the UI stays responsive.
        ProgressDialog progressDlg = new ProgressDialogWithCancel(task);
        progressDlg.setTitle(coreBundle.getString("building.signal"));
        progressDlg.setHeaderText(MessageFormat.format(coreBundle.getString("reading.file.info"), ""));
        progressDlg.show();
        // onSucceeded runs on the JavaFX application thread, so bad files can be reported and the
        // signal opened from here.
        task.setOnSucceeded(workerStateEvent -> {
            try {
                // get() returns at once because the task has already succeeded; the checked
                // exceptions it declares are rethrown unchecked.
                task.get().showBadFilesIfPresent();
                signalSource = task.get().signal();
                signalSource.getCommonRootPath();
                openSignal(signalSource);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        new Thread(task).start();
    }

    /**
     * listen to the playback rate textField
     */
    private void initPlaybackRate() {
        // add filter to the txtfd to accept double positive value
        TextFieldFilterUtils.addPositiveDoubleFilter(txfdRate);
        // init the text to be soundPlayer available playback Rate
        if (swin != null && swin.getSoundPlayer() != null) {
            // The field starts with the player's current rate in two decimals, e.g. 1.0 shows as
            // 1.00.
            txfdRate.textProperty().setValue(df2.format(swin.getSoundPlayer().getPlaybackRate()));
        }

        // txt enter key, update soundPlayerPlayback, will check parsing error there
        txfdRate.setOnAction(event -> updateSoundPlayerRateChange());

        // when the text field losing focus, update SoundPlayer
        txfdRate.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateSoundPlayerRateChange();
            }
        });
    }

    private void updateSoundPlayerRateChange() {
        // The default locale's NumberFormat sets the decimal separator, so in a locale that uses
        // commas "1,5" parses as 1.5; parse reads the leading number and ignores trailing text.
        NumberFormat nf = NumberFormat.getInstance();
        double newRate = 1.0; // set default
        try {
            newRate = nf.parse(txfdRate.textProperty().getValue()).doubleValue();
            if (swin != null && swin.getSoundPlayer() != null)
                swin.getSoundPlayer().setPlaybackRate(newRate);
        } catch (ParseException e) {
            sLog.error("Error Parsing playback rate,: " + txfdRate.getText());
            sLog.error("return to original value: " + swin.getSoundPlayer().getPlaybackRate());
            txfdRate.textProperty().setValue(df2.format(swin.getSoundPlayer().getPlaybackRate()));
        }
    }

    @FXML
    private void onStop() {
        // Bound to the Stop button and, through initializeAccelerators, to Alt+S.
        swin.getSoundPlayer().stopAndReload();
    }

    /**
     * plays, pauses or resumes depending on the state of the soundPlayer
     */
    @FXML
    private void onPlay() {
        // One button toggles: PAUSED resumes, PLAYING pauses, and any other status starts fresh
        // playback of the active selection's time range if there is one, otherwise of the visible
        // range; e.g. with no selection and the view showing times 2000 to 5000, only that span
        // plays.
        EventDefinition selection = swin.getActiveSelection();
        if (swin.getSoundPlayer().getStatus().equals(SoundPlayer.PlayStatus.PAUSED)) {
            swin.getSoundPlayer().play();
        } else if (swin.getSoundPlayer().getStatus().equals(SoundPlayer.PlayStatus.PLAYING)) {
            swin.getSoundPlayer().pause();
        } else {
            // set soundPlayer play range to active selection range
            // else set it to visible time range of the chart
            if (selection != null) {
                swin.getSoundPlayer().setStartTime(selection.getMinTime());
                swin.getSoundPlayer().setStopTime(selection.getMaxTime());
                sLog.debug("setting play range to " + selection.getMinTime() + ", " + selection.getMaxTime());
            } else {
                swin.getSoundPlayer().setStartTime(swin.getVisibleStartTime());
                swin.getSoundPlayer().setStopTime(swin.getVisibleEndTime());
            }

            try {
                // set signal and channel map whenever it's going through Play
                swin.getSoundPlayer().setSignal(signalSource);
                // The signal and channel map are set on each fresh start so playback follows the
                // source and channels shown now; errors opening the audio line or reading the
                // signal are only logged.
                swin.getSoundPlayer().setChannelMap(swin.getChannelMap());
                swin.getSoundPlayer().play();
            } catch (UnsupportedAudioFileException | LineUnavailableException | IOException e) {
                sLog.error("Error during sound playback. ", e);
            }
        }
    }

    @FXML
    private void onSettings() {
        try {
            // Opens the same dialog as the gear action; a load failure is rethrown unchecked.
            this.showGramParams();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void onDelete() {
        // Bound to Backspace in initializeAccelerators, as onClear is to Escape and onCommit to
        // Enter.
        swin.deleteActiveSelection();
    }

    private void onClear() {
        swin.clearSelection();
    }

    private void onCommit() {
        swin.commitSelection();
    }

    @Override
    @FXML
    protected void onZoomAllH() {
        // The zoom handlers pass fixed factors to the chart window: 1.3 to zoom in and 0.7 to zoom
        // out. The two are not reciprocals, since 1.3 times 0.7 is 0.91.
        swin.zoomAllX();
    }

    @Override
    @FXML
    protected void onZoomAllV() {
        swin.zoomAllY();
    }

    @Override
    @FXML
    protected void onZoomInH() {
        swin.zoomX(1.3);
    }

    @Override
    @FXML
    protected void onZoomInV() {
        swin.zoomY(1.3);
    }

    @Override
    @FXML
    protected void onZoomOutH() {
        swin.zoomX(0.7);
    }

    @Override
    @FXML
    protected void onZoomOutV() {
        swin.zoomY(0.7);
    }

    @SuppressWarnings("fxml")
    @FXML
    void fitAll() {
        // Fits the horizontal axis first, then the vertical one.
        onZoomAllH();
        onZoomAllV();
    }

    @SuppressWarnings("fxml")
    @FXML
    void zoomToSelection() {
        // Passes the active selection to the chart window, so with no selection null is passed.
        swin.zoomToSelection(swin.getActiveSelection());
    }

    @SuppressWarnings("fxml")
    @FXML
    public void onPageForward() {
        // The same amount, 20, is passed for paging in both directions.
        swin.pageForward(20);
    }

    @SuppressWarnings("fxml")
    @FXML
    public void onPageBackward() {
        swin.pageBackward(20);
    }

    /**
     * set the stage view with a new signal source + selection + selected channel map
     *
     * @param source          the new signal source
     * @param selected        the selected range representing the selection from a EventDefinition
     * @param selectedChanMap the channel map selected from an EventDefinition
     */
    public void setSignalSourceView(SignalSource source, EventDefinition selected, int[] selectedChanMap) {
        // clean up the selections before the new signal gets loaded
        sLog.info("setting new signal, clean up the selections first");
        // Tables are offered for saving before the new source replaces the old one.
        offerToSaveAndRemoveAllEventTables(true);

        // set the source, the gramChart will have view of the source
        this.signalSource = source;
        // The chart window receives the selection and channel map along with the source, while the
        // spectrogram chart receives only the source.
        swin.setSignalSourceView(source, selected, selectedChanMap);
        gramChart.setSignalSource(this.signalSource);
    }

    public static FXMLLoader getFxmlLoader() {
        // Builds a loader for this view from an absolute classpath path, using the raven-core
        // bundle for the default locale.
        URL fxmlLocation = WaveViewController.class.getResource("/edu/nornedor/raven/core/view/WaveView.fxml");
        ResourceBundle bundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        return new FXMLLoader(fxmlLocation, bundle);
    }

    private void showGramParams() throws IOException {
        // The dialog stage is built on the first call and reused afterwards; application modality
        // blocks input to other windows while it is open, though show() returns at once instead of
        // waiting for it to close.
        if (stgGramParams == null) {
            sLog.debug("Gram stage is null, creating one");
            stgGramParams = new Stage();
            stgGramParams.setTitle(coreBundle.getString("configure.spectrogram.parameters"));
            FXMLLoader paramsView = new FXMLLoader(this.getClass().getResource("/edu/nornedor/raven/core/view/gramParams.fxml"), coreBundle);
            Scene scene = new Scene(paramsView.load());
            stgGramParams.setScene(scene);
            stgGramParams.getIcons().add(Application.getIcon());
            stgGramParams.initModality(Modality.APPLICATION_MODAL);
            gramParamsController = paramsView.getController();
            gramParamsController.setResourceBundle(coreBundle);
            scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

            // remove gramParams Stage by giving X button
            stgGramParams.setOnCloseRequest(event -> {
                sLog.info("Gram param Stage is closing by x button");
                // 'cancel and close' will make no changes to the original gram params
                gramParamsController.cancelAndClose();
            });
        }

        // With no signal loaded, the sample rate and chart are not passed, so the dialog keeps
        // whatever it was given on an earlier call, if any.
        if (this.signalSource != null) {
            double sampleRate = this.signalSource.getSignalFormat().getSampleRate();
            sLog.info("setting signal source sample rate to gramParamController: " + sampleRate);
            gramParamsController.setSampleRate(sampleRate);
            gramParamsController.setGramChart(gramChart);
        }

        // Each opening reloads the dialog's fields from the current parameters, so edits abandoned
        // earlier do not persist.
        gramParamsController.initUI(getGramParameters(), swin);
        stgGramParams.show();
    }

    public GramParameters getGramParameters() {
        // read the gram parameters from gramChart first, then from the chart window
        if (gramChart != null) {
            return gramChart.getGramParams();
        } else if (swin != null) {
            return swin.getGramParameters();
        } else return new GramParameters();
    }

    /**
     * set the current stage visible for this WaveViewController
     *
     * @param stage Stage of the View Wave
     */
    public void setStage(Stage stage) {
        this.myStage = stage;
        this.myStage.getIcons().add(Application.getIcon());

        // Playback stops as soon as the X is pressed, and stays stopped even if the user cancels;
        // consuming the event is what keeps the stage open.
        this.myStage.setOnCloseRequest(event -> {
            sLog.info("Wave View Stage is closing by x button");
            swin.getSoundPlayer().stop();
            if (!offerToSaveAndRemoveAllEventTables(false)) {
                sLog.info("user doesn't confirm closing tables, e.g., canceled, don't close wave view stage");
                event.consume();
            }
            // other wise continue closing the waView window
        });
    }

    @FXML
    public void onOpenTable() {
        // Tables can only be opened once a signal is loaded; otherwise the request is only logged.
        if (this.eventTabPaneController == null || this.signalSource == null) {
            sLog.error("EventTableTabController is null or signalSource is null");
            return;
        }

        // open Table chooser to a table. add table tab into this viewWaveWindow
        if (openTableChooser == null) {
            openTableChooser = new FileChooser();
            openTableChooser.setTitle(coreBundle.getString("table.open.select"));
            openTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
        }

        RavenFileUtils.setLastDirFromPref(lastDirTable, openTableChooser);
        File fileTable = openTableChooser.showOpenDialog(this.myStage);
        if (fileTable != null && fileTable.exists()) {
            // reset the last dir for other applications to use
            lastDirTable.setValue(fileTable.getParent());
            Application.getPreferenceManager().storePreference(lastDirTable);
            this.eventTabPaneController.openTable(fileTable, false);
        }
    }

    @FXML
    public void onSaveTable() {
        // Saving is refused, with only a log line, when there is no table controller, no current
        // table, or the current table has no selections.
        if (eventTabPaneController == null || eventTabPaneController.getCurrentTable() == null || eventTabPaneController.getCurrentTable().getSelectionList().isEmpty()) {
            sLog.error("No item in the table to save");
            return;
        }

        if (saveTableChooser == null) {
            saveTableChooser = new FileChooser();
            saveTableChooser.setTitle(coreBundle.getString("table.save.select"));
            saveTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
        }

        RavenFileUtils.setLastDirFromPref(lastDirTable, saveTableChooser);

        String name = eventTabPaneController.getCurrentTable().getName();
        // The suggested name is the table's name plus the extension, so a table named Table 1
        // suggests Table 1.raventable.
        saveTableChooser.setInitialFileName(name + ".raventable");
        File fileTable = saveTableChooser.showSaveDialog(this.myStage);
        if (fileTable != null) {
            // reset the last dir for other applications to use
            lastDirTable.setValue(fileTable.getParent());
            Application.getPreferenceManager().storePreference(lastDirTable);
            try {
                // Success shows a notification at the top left with the saved path; an IOException
                // shows a blocking error alert instead.
                this.eventTabPaneController.saveCurrentTable(fileTable);
                Notifications.create().title(coreBundle.getString("event.table.saved")).text(MessageFormat.format(coreBundle.getString("table.save.ok"), fileTable.toPath())).position(Pos.TOP_LEFT).showInformation();
            } catch (IOException e) {
                Alert alert = RavenAlert.error(coreBundle.getString("error"), e.getLocalizedMessage());
                alert.setHeaderText(coreBundle.getString("table.save.fail"));
                alert.showAndWait();
            }
        }
    }

    /**
     * request if SaveTable for each of the tableTab, have them saved or close the tables, if click yes.
     * note: we don't know how the user would close all tables, e.g., use X button or menu item.
     * if the user use X buttons on tablePane, let it be.
     * if the user use X button on waveView or through menu button, close corresponding tables
     *
     *@return true if user confirms the close, return false if user cancel this action
     * note: in a given call,  if the user confirms the close, then we can close the stage
     */
    public boolean offerToSaveAndRemoveAllEventTables(boolean force) {
        // With no chart window or table controller there are no tables to close, so callers may go
        // ahead.
        if (swin == null || eventTabPaneController == null) return true;

        return eventTabPaneController.offerToSaveAndCloseAllTabs(coreBundle.getString("wave.spectrogram.view"), force);
    }


    @FXML
    private void onClose() {
        // If setStage was never called, the menu item does nothing; otherwise the stage closes
        // only when the user confirms closing the tables.
        if (this.myStage != null) {
            sLog.info("Wave View stage closing by File menu");
            if (!offerToSaveAndRemoveAllEventTables(false)) {
                sLog.info("user doesn't confirm closing the tables, e.g. canceled, " +
                        " don't close the wave view stage");
                return;
            }
            this.myStage.close();
        }
    }

    private void addExportImageMenus() {
        sLog.info("Adding export image menus");
        // The submenu is cleared and rebuilt from the chart window's current charts, so it matches
        // the charts present when the File menu opens and holds no entries left from earlier
        // builds.
        menuExportImage.getItems().clear();
        ArrayList<SignalChart> charts = swin.getSignalCharts();

        if (charts.isEmpty()) {
            sLog.info("No chart to add to export image menu");
            return;
        }
        // An all-charts item is added only when there are two or more charts, ahead of one item
        // per chart.
        if (charts.size() > 1) {
            MenuItem mItem = new MenuItem(coreBundle.getString("charts.all"));
            mItem.setOnAction(event -> this.exportAllChartsToPng());
            menuExportImage.getItems().add(mItem);
        }
        for (SignalChart chart : charts) {
            String name = chart.getViewName();
            MenuItem mItem = new MenuItem(name);
            // Each lambda captures its own chart, so each menu item exports the chart it was built
            // for.
            mItem.setOnAction(event -> this.exportChartToPng(chart));
            menuExportImage.getItems().add(mItem);
        }
    }

    @SuppressWarnings("unchecked")
    private void exportChartToPng(SignalChart<Long, Number> signalChart) {
        BaseChart chart = signalChart.getChart();
        sLog.info("exporting: " + signalChart.getViewName() + chart.getTitle());
        if (exportImageChooser == null) {
            exportImageChooser = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser
                    .ExtensionFilter("PNG", "*.png");
            exportImageChooser.getExtensionFilters().add(filter);
        }

        exportImageChooser.setTitle(coreBundle.getString("chart.export.select.image"));
        RavenFileUtils.setLastDirFromPref(lastDirPng, exportImageChooser);

        exportImageChooser.setInitialFileName(signalChart.getViewName() + ".png");
        File loc = exportImageChooser.showSaveDialog(myStage);
        // Cancelling the chooser ends the export without changing the stored folder.
        if (loc == null) return;

        // reset the last image dir for others to use
        lastDirPng.setValue(loc.getParent());
        Application.getPreferenceManager().storePreference(lastDirPng);

        // Writing the PNG runs inside a Task on a new thread while a progress dialog tracks it;
        // the success notification comes from onSucceeded on the application thread.
        Task<Void> exportTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                chart.exportToPNG(loc.toPath());
                return null;
            }
        };
        exportTask.setOnSucceeded(event -> Notifications.create().title(coreBundle.getString("chart.image.exported")).text(loc.toString()).position(Pos.TOP_LEFT).showInformation());
        ProgressDialog progressDlg = new ProgressDialog(exportTask);
        progressDlg.setTitle(coreBundle.getString("exporting.image"));
        progressDlg.setHeaderText(MessageFormat.format(coreBundle.getString("writing.image.file.to.0"), loc));
        progressDlg.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDlg.show();
        new Thread(exportTask).start();
    }

    private void exportAllChartsToPng() {
        sLog.info("Export all charts to png");
        if (exportImageChooser == null) {
            exportImageChooser = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser
                    .ExtensionFilter("PNG", "*.png");
            exportImageChooser.getExtensionFilters().add(filter);
        }
        exportImageChooser.setTitle(coreBundle.getString("chart.export.select.image"));
        RavenFileUtils.setLastDirFromPref(lastDirPng, exportImageChooser);
        // Same flow as the single-chart export, but the whole signal pane is written and the
        // suggested name is fixed.
        exportImageChooser.setInitialFileName("allCharts.png");
        File loc = exportImageChooser.showSaveDialog(myStage);
        if (loc == null) return;

        // reset the last image dir for others to use
        lastDirPng.setValue(loc.getParent());
        Application.getPreferenceManager().storePreference(lastDirPng);

        // The task runs swin.exportSignalPaneToPNG off the application thread with the path chosen
        // above.
        Task<Void> exportTask = new Task<>() {
            @Override
            protected Void call() {
                swin.exportSignalPaneToPNG(loc.toPath());
                return null;
            }
        };
        exportTask.setOnSucceeded(event -> Notifications.create().title(coreBundle.getString("charts.exported")).text(MessageFormat.format(coreBundle.getString("charts.exported.png"), loc)).position(Pos.TOP_LEFT).showInformation());
        ProgressDialog progressDlg = new ProgressDialog(exportTask);
        progressDlg.setTitle(coreBundle.getString("exporting.image"));
        progressDlg.setHeaderText(MessageFormat.format(coreBundle.getString("writing.image.file.to.0"), loc));
        progressDlg.getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        progressDlg.show();
        new Thread(exportTask).start();
    }

    @FXML
    private void onMenuFileShown() {
        sLog.info("File Menu Shown");
        // The export-image submenu is rebuilt every time this handler runs, so it lists the charts
        // present at that moment.
        addExportImageMenus();
    }
}
