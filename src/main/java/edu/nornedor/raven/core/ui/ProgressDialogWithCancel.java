package edu.nornedor.raven.core.ui;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Progress dialog with a Cancel button. Cancel, or closing the dialog, cancels the worker.
 */
public class ProgressDialogWithCancel extends ProgressDialog {

    public ProgressDialogWithCancel(Worker<?> worker) {
        super(worker);
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        setOnCloseRequest(event -> worker.cancel());
    }
}
