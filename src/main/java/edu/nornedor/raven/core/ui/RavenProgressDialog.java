package edu.nornedor.raven.core.ui;

import javafx.concurrent.Worker;

import org.controlsfx.dialog.ProgressDialog;

/**
 * Progress dialog for a background worker. It closes itself when the worker ends.
 */
public class RavenProgressDialog extends ProgressDialog {

    public RavenProgressDialog(Worker<?> worker) {
        super(worker);
    }
}
