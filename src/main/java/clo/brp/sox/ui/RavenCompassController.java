/*
 * Binds the Compass window's controls to a RavenCompassDataModel and runs conversions. initialize
 * fills the choice lists, ties each dependent control's disabled state to its checkbox and shows a
 * fresh model's defaults. postStartup then restores the folders and JSON settings from the
 * preferences, and saveCurrentSettings writes them back. onConvert snapshots the panels into a
 * SoxTaskConfiguration and runs a ConversionTask on a daemon thread, with progress and status
 * bound to the task; finish unbinds them and re-enables the button once the task succeeds or
 * fails.
 */
package clo.brp.sox.ui;

import clo.brp.sox.ConversionResult;
import clo.brp.sox.ConversionTask;
import clo.brp.sox.Extension;
import clo.brp.sox.RavenCompassPreferences;
import clo.brp.sox.SoxTaskConfiguration;
import clo.brp.sox.data.FormatPanelDataModel;
import clo.brp.sox.data.OptionsPanelDataModel;
import clo.brp.sox.data.RavenCompassDataModel;
import clo.brp.sox.data.RenamePanelDataModel;

import com.google.gson.Gson;

import edu.nornedor.ornith.raven.prefs.PreferenceManager;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;

import java.io.File;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of RavenCompass.fxml: folders, formats, options and renaming, the conversion run and
 * its result.
 */
public class RavenCompassController {

    private static final Logger sLog = LoggerFactory.getLogger(RavenCompassController.class);

    /**
     * Injected by FXMLLoader with the bundle given to the loader; onConvert and its handlers read
     * their status texts from it.
     */
    @FXML private ResourceBundle resources;
    @FXML private TextField txtInputFolder;
    @FXML private TextField txtOutputFolder;
    @FXML private ComboBox<Extension> cboInputFormat;
    @FXML private ComboBox<Extension> cboOutputFormat;
    @FXML private CheckBox chkPreserveFolders;
    @FXML private CheckBox chkSplitChannels;
    @FXML private CheckBox chkChangeBits;
    @FXML private ComboBox<Integer> cboBits;
    @FXML private Spinner<Integer> spnFlacCompression;
    @FXML private CheckBox chkWavpcm;
    @FXML private CheckBox chkChangeSampleRate;
    @FXML private TextField txtSampleRate;
    @FXML private ComboBox<String> cboQuality;
    @FXML private CheckBox chkChangeGain;
    @FXML private TextField txtGain;
    @FXML private CheckBox chkRename;
    @FXML private CheckBox chkBrpFormat;
    @FXML private CheckBox chkCreateFolders;
    @FXML private TextField txtPrefix;
    @FXML private Button btnConvert;
    @FXML private ProgressBar progressBar;
    @FXML private Label lblStatus;
    @FXML private ListView<String> lstResults;

    /**
     * Owner of the directory dialogs; it stays null until initializeAccelerators, and a null owner
     * leaves the chooser unowned.
     */
    private Stage stage;

    @FXML
    private void initialize() {
        cboInputFormat.getItems().setAll(Extension.values());
        cboOutputFormat.getItems().setAll(Extension.values());
        cboBits.getItems().setAll(8, 16, 24, 32);
        cboQuality.getItems().setAll("Very High", "High");
        // Each dependent control is disabled while its checkbox is clear; its value stays in the
        // model and is still saved.
        cboBits.disableProperty().bind(chkChangeBits.selectedProperty().not());
        txtSampleRate.disableProperty().bind(chkChangeSampleRate.selectedProperty().not());
        cboQuality.disableProperty().bind(chkChangeSampleRate.selectedProperty().not());
        txtGain.disableProperty().bind(chkChangeGain.selectedProperty().not());
        chkBrpFormat.disableProperty().bind(chkRename.selectedProperty().not());
        // Create folders needs both rename and BRP format, since the day folder comes from the
        // date parsed in BRP mode.
        chkCreateFolders.disableProperty().bind(chkRename.selectedProperty().not().or(chkBrpFormat.selectedProperty().not()));
        txtPrefix.disableProperty().bind(chkRename.selectedProperty().not());
        setDataModel(new RavenCompassDataModel());
    }

    /**
     * Shortcut+R starts the conversion.
     */
    public void initializeAccelerators(final Stage stage) {
        this.stage = stage;
        // The shortcut calls onConvert directly, and onConvert checks btnConvert itself, so a
        // repeat press during a run does nothing.
        stage.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN), this::onConvert);
    }

    /**
     * Restores the settings saved at the last close.
     */
    public void postStartup() {
        // Must run after initialize; the first touch of RavenCompassPreferences defines its
        // statics through Application's preference manager, so that manager must already exist.
        txtInputFolder.setText(RavenCompassPreferences.INPUT_FOLDER.getValue());
        txtOutputFolder.setText(RavenCompassPreferences.OUTPUT_FOLDER.getValue());
        final String settings = RavenCompassPreferences.SETTINGS.getValue();
        // Empty is the preference default and means nothing was saved yet, so the defaults from
        // initialize stay.
        if (settings != null && !settings.isEmpty()) {
            try {
                // Parse errors and exceptions thrown while applying the model are both caught and
                // logged, so startup goes on.
                setDataModel(new Gson().fromJson(settings, RavenCompassDataModel.class));
            } catch (RuntimeException e) {
                sLog.warn("Saved settings not restored: {}", e.getMessage());
            }
        }
    }

    public void saveCurrentSettings() {
        store(RavenCompassPreferences.INPUT_FOLDER, txtInputFolder.getText());
        store(RavenCompassPreferences.OUTPUT_FOLDER, txtOutputFolder.getText());
        // Settings are serialised from the controls, not from a kept model, so the saved JSON is
        // whatever is shown at close.
        store(RavenCompassPreferences.SETTINGS, new Gson().toJson(getDataModel()));
    }

    /**
     * Sets the value, which notifies the preference's listeners only if it changed, then always
     * writes and flushes it to the backing store.
     */
    private static void store(final StringPreference preference, final String value) {
        final PreferenceManager manager = Application.getPreferenceManager();
        preference.setValue(value);
        manager.storePreference(preference);
    }

    /**
     * The settings shown in the panels.
     */
    public RavenCompassDataModel getDataModel() {
        // A new model is built on each call; onConvert hands it to the task, so later edits to the
        // controls do not change it during a run.
        final RavenCompassDataModel data = new RavenCompassDataModel();
        final FormatPanelDataModel formats = data.getFormatModel();
        formats.setInputFormat(cboInputFormat.getValue());
        formats.setOutputFormat(cboOutputFormat.getValue());
        final OptionsPanelDataModel options = data.getOptionsModel();
        options.setPreserveFolders(chkPreserveFolders.isSelected());
        options.setSplitChannels(chkSplitChannels.isSelected());
        options.setChangeBits(chkChangeBits.isSelected());
        options.setBits(cboBits.getValue());
        options.setFlacCompression(spnFlacCompression.getValue());
        options.setWavpcm(chkWavpcm.isSelected());
        options.setChangeSampleRate(chkChangeSampleRate.isSelected());
        // Sample rate, gain and prefix are trimmed, so stray spaces in the fields do not reach SoX
        // arguments or file names.
        options.setSampleRate(txtSampleRate.getText().trim());
        options.setQuality(cboQuality.getValue());
        options.setChangeGain(chkChangeGain.isSelected());
        options.setGainValue(txtGain.getText().trim());
        final RenamePanelDataModel rename = data.getRenameModel();
        rename.setRename(chkRename.isSelected());
        rename.setBrpFormat(chkBrpFormat.isSelected());
        rename.setCreateFolders(chkCreateFolders.isSelected());
        rename.setPrefix(txtPrefix.getText().trim());
        return data;
    }

    /**
     * The reverse of getDataModel, field for field, so a field added to one also needs adding to
     * the other.
     */
    private void setDataModel(final RavenCompassDataModel data) {
        final FormatPanelDataModel formats = data.getFormatModel();
        cboInputFormat.setValue(formats.getInputFormat());
        cboOutputFormat.setValue(formats.getOutputFormat());
        final OptionsPanelDataModel options = data.getOptionsModel();
        chkPreserveFolders.setSelected(options.isPreserveFolders());
        chkSplitChannels.setSelected(options.isSplitChannels());
        chkChangeBits.setSelected(options.isChangeBits());
        cboBits.setValue(options.getBits());
        spnFlacCompression.getValueFactory().setValue(options.getFlacCompression());
        chkWavpcm.setSelected(options.isWavpcm());
        chkChangeSampleRate.setSelected(options.isChangeSampleRate());
        txtSampleRate.setText(options.getSampleRate());
        cboQuality.setValue(options.getQuality());
        chkChangeGain.setSelected(options.isChangeGain());
        txtGain.setText(options.getGainValue());
        final RenamePanelDataModel rename = data.getRenameModel();
        chkRename.setSelected(rename.isRename());
        chkBrpFormat.setSelected(rename.isBrpFormat());
        chkCreateFolders.setSelected(rename.isCreateFolders());
        txtPrefix.setText(rename.getPrefix());
    }

    @FXML
    private void onBrowseInput() {
        browse(txtInputFolder);
    }

    @FXML
    private void onBrowseOutput() {
        browse(txtOutputFolder);
    }

    private void browse(final TextField field) {
        final DirectoryChooser chooser = new DirectoryChooser();
        final File current = new File(field.getText());
        // The chooser starts in the field's folder only when the field names an existing
        // directory; otherwise the chooser's own default applies.
        if (current.isDirectory()) chooser.setInitialDirectory(current);
        final File dir = chooser.showDialog(stage);
        if (dir != null) field.setText(dir.getAbsolutePath());
    }

    @FXML
    private void onConvert() {
        // Guards the shortcut path, since an accelerator fires even while the button is disabled
        // during a run.
        if (btnConvert.isDisabled()) return;
        final String input = txtInputFolder.getText().trim();
        final String output = txtOutputFolder.getText().trim();
        // Blank folders stop here with a prompt; nothing is built or started.
        if (input.isEmpty() || output.isEmpty()) {
            lblStatus.setText(resources.getString("select.folders"));
            return;
        }
        // Path.of throws InvalidPathException on a malformed string, before any control has been
        // changed.
        final ConversionTask task = new ConversionTask(new SoxTaskConfiguration(Path.of(input), Path.of(output), getDataModel()));
        lstResults.getItems().clear();
        btnConvert.setDisable(true);
        // The bindings carry the task's updates to the controls on the FX thread; finish must
        // unbind them before setting values.
        progressBar.progressProperty().bind(task.progressProperty());
        lblStatus.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(e -> {
            final ConversionResult result = task.getValue();
            // Outputs are listed first, then each failure with its reason, in the order the task
            // recorded them.
            result.getOutputFiles().forEach(p -> lstResults.getItems().add(p.toString()));
            result.getFailedFiles().forEach((p, reason) ->
                    lstResults.getItems().add(resources.getString("failed") + " " + p + ": " + reason));
            // The pattern receives the output count as argument 0 and the failure count as
            // argument 1; three outputs and one failure fill in 3 and 1.
            finish(MessageFormat.format(resources.getString("conversion.done"),
                                        result.getOutputFiles().size(), result.getFailedFiles().size()));
        });
        // Reached only when call throws, for example when the input folder cannot be listed or the
        // output folder cannot be created; per-file errors end in onSucceeded.
        task.setOnFailed(e -> finish(MessageFormat.format(resources.getString("conversion.failed"),
                                                          task.getException().getMessage())));
        final Thread thread = new Thread(task, "compass-conversion");
        // A daemon thread, so an unfinished conversion does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void finish(final String status) {
        progressBar.progressProperty().unbind();
        // An indeterminate (negative) bar is reset to zero; a run over no files never calls
        // updateProgress and ends at the task's initial -1.
        if (progressBar.getProgress() < 0) progressBar.setProgress(0);
        lblStatus.textProperty().unbind();
        lblStatus.setText(status);
        btnConvert.setDisable(false);
    }
}
