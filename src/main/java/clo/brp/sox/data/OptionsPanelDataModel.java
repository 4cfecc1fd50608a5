package clo.brp.sox.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Conversion options. The sample rate and gain (dB) are passed to SoX as written; the quality is
 * "Very High" or "High".
 */
@Getter
@Setter
public class OptionsPanelDataModel {

    private boolean preserveFolders;
    private boolean splitChannels;
    private boolean changeBits;
    private int bits = 16;
    /** FLAC compression level, 0 to 8. */
    private int flacCompression = 5;
    private boolean wavpcm;
    private boolean changeSampleRate;
    private String sampleRate = "48000";
    private String quality = "Very High";
    private boolean changeGain;
    private String gainValue = "0";
}
