/*
 * Holds the chosen input and output formats, defaulting to WAV in and FLAC out.
 */
package clo.brp.sox.data;

import clo.brp.sox.Extension;

import lombok.Getter;
import lombok.Setter;

/**
 * Input and output audio formats.
 */
@Getter
@Setter
public class FormatPanelDataModel {

    private Extension inputFormat = Extension.WAV;
    private Extension outputFormat = Extension.FLAC;
}
