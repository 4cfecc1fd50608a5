/*
 * Groups the format, option and rename panel models into the one object the controller saves as
 * JSON and restores.
 */
package clo.brp.sox.data;

import lombok.Getter;

/**
 * The settings of the Compass window's panels.
 */
@Getter
public class RavenCompassDataModel {

    private final FormatPanelDataModel formatModel = new FormatPanelDataModel();
    private final OptionsPanelDataModel optionsModel = new OptionsPanelDataModel();
    private final RenamePanelDataModel renameModel = new RenamePanelDataModel();
}
