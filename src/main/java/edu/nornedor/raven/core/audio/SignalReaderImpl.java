package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.audio.sox.SampleFormat;
import edu.nornedor.raven.core.audio.sox.SoxDecoder;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link SignalReader} interface and also implements
 * {@link AutoCloseable}.
 * It is important to Close this class when this is done with it because it
 * does open file streams.
 */
public class SignalReaderImpl implements SignalReader, AutoCloseable {

    /**
     * Flag to fill gaps in audio files
     */
    private final boolean padGaps;

    /**
     * Signal source for atomic file to extent info
     */
    private final SignalSource signal;

    /**
     * The current file we are reading
     */
    private SignalFile currentFile;

    /**
     * Index of current file in signalFile's list
     */
    private int fileIndex = 0;

    /**
     * Total samples read so far
     */
    private long samplesReadTotal;

    /**
     * total samples read in current file
     */
    private long samplesReadPerFile;

    /**
     * the logger for the class
     */
    private final static Logger sLog = LoggerFactory.getLogger(SignalReaderImpl.class);
    /**
     * The sequential decoder
     */
    private SequentialDecoder decoder;
    /**
     * padding in current file (gap filling)
     */
    private long padding = 0;

    /**
     * The constructor that sets up all of the necessary stuff.
     *
     * @param signal The signal source we are reading from.
     * @param padGaps Flag for whether or not we fill gaps in in audio files
     * @throws UnsupportedAudioFileException when the first file of the signal can't be opened
     */

    public SignalReaderImpl(SignalSource signal, boolean padGaps) throws UnsupportedAudioFileException {
        this.padGaps = padGaps;
        this.signal = signal;
        try {
            // The first file is opened at once. An empty file list or an open failure surfaces as
            // UnsupportedAudioFileException carrying only the message.
            setFile(signal.getFileList().get(0));
        } catch (Exception e) {
            throw new UnsupportedAudioFileException(e.getMessage());
        }
    }

    /**
     * Attempts to read enough audio frames to fill up the given
     * <code>floatBuffer</code>, starting at the given offset. If there are
     * enough samples remaining in the source, the buffer will be completely
     * filled.
     *
     * @param requestSize number of samples to read
     * @param channelMap the channels to read (1 = read)
     * @param floatBuffer PCM data to be read
     * @param offset The offset of floatBuffer at which to write the samples read
     * @return number of audio samples that were actually written to the buffer, or -1 at the end of the signal
     * @throws java.io.IOException If an I/O error occurs
     */

    @Override
    public int readData(int requestSize
            , int[] channelMap
            , float[][] floatBuffer
            , int offset)
            throws IOException {

        sLog.trace("==> current file: {}  reading {} samples, {} read so far, padding is {}",
                currentFile.getFilePath().getFileName(), requestSize,
                samplesReadTotal, padding);

        // With padGaps the end is measured against the composite extent, which includes the gaps.
        // Otherwise it is measured against the raw extent.
        SimpleExtent extent = padGaps ? signal.getExtentComposite() : signal.getExtentRaw();
        //If we have passed the end of the signal
        if (samplesReadTotal >= extent.getSpan()) {
            sLog.info("End of signal.");
            return -1;
        }

        //Make sure a file is open
        if (currentFile == null) {
            try {
                setFile(signal.getFileList().get(fileIndex));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        int samplesRead = 0, thisTime = 0;
        // we need to read more data than available in the current file so it continues on to the next file
        long remainingRequest = requestSize;
        while (remainingRequest > 0) {
            // Without padGaps the decoder is always asked. With padGaps it is asked only while
            // real samples remain in the current file.
            if ( !padGaps || (samplesReadPerFile < currentFile.getSamplesRaw())) {
                // The cast cannot overflow, because remainingRequest never exceeds requestSize,
                // which is an int.
                thisTime = decoder.decodeSequential(
                        (int) remainingRequest
                        , channelMap
                        , floatBuffer
                        , offset + samplesRead);
                samplesReadPerFile += thisTime;
                samplesReadTotal += thisTime;
                samplesRead += thisTime;
                remainingRequest -= thisTime;
                // A decoder that ends before the reported length (an estimate for mp3) ends the
                // file; with padGaps the missing samples are padded.
                if (thisTime == 0) {
                    if (padGaps) padding += currentFile.getSamplesRaw() - samplesReadPerFile;
                    samplesReadPerFile = Math.max(samplesReadPerFile, currentFile.getSamplesRaw());
                }
            }
            //If we are trying to read more than this file actually has
            //and padding remains, add padding.
            //Once the padding is used up, we move on to the next file in list
            if (remainingRequest > 0 && (samplesReadPerFile >= currentFile.getSamplesRaw())) {
                // exhausted data in this file, fill with padding
                if (padGaps) {
                    // Padded zeros count against the file, the total and the request alike. This
                    // keeps samplesReadTotal in step with the composite extent.
                    while (padding > 0 && remainingRequest > 0) {
                        for (float[] row : floatBuffer) row[offset + samplesRead] = 0;
                        samplesReadTotal++;
                        samplesReadPerFile++;
                        samplesRead++;
                        padding--;
                        remainingRequest--;
                    }
                }
                //Exhausted padding in this file, move to next file.
                if (padding <= 0) {
                    try {
                        // The reader moves to the next file only once its padding is used up.
                        // setFile resets padding and the per-file count.
                        if (signal.getFileList().size() > fileIndex + 1) {
                            setFile(signal.getFileList().get(++fileIndex));
                        } else {
                            //We are at the end of the last file
                            sLog.info("Reached end of signal.");
                            // On the last file this returns fewer samples than requested.
                            return samplesRead;
                        }
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            }
        }

        return samplesRead; //return the total number of samples read
    }

    /**
     * Skips, or at least attempts to skip, the given number of audio samples
     * in the source.
     *
     * @param skipSize number of samples to skip
     * @return actual number of samples skipped
     * @throws java.io.IOException If an I/O error occurs
     */
    @Override
    public long skip(long skipSize) throws IOException {

        if (currentFile == null) {
            try {
                setFile(signal.getFileList().get(fileIndex));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        sLog.debug("Skip size requested: {}", skipSize);

        long samplesRead = 0, thisTime = 0;
        while (samplesRead < skipSize) {
            // make sure we dont skip more than the data in the current file
            long maxSkip = Math.min(Math.max(0, currentFile.getSamplesRaw() - samplesReadPerFile), skipSize - samplesRead);
            thisTime = decoder.skip(maxSkip);

            samplesReadTotal += thisTime;
            samplesReadPerFile += thisTime;

            // When the data of the file is used up, the padding is counted as skipped
            // directly instead of being decoded
            if ( padGaps && (samplesReadPerFile >= currentFile.getSamplesRaw())) {
                // exhausted data in this file, fill with padding
                long maxPadding = Math.min(skipSize - (samplesRead + thisTime), padding);
                // Gap samples are counted as skipped without decoding. Example: expected 1200, raw
                // 1000, skipSize 2500, thisTime 1000. Then maxPadding is min(1500, 200) = 200, and
                // this pass skips 1200.
                sLog.debug("Adding padding of {} to skipped", maxPadding);
                thisTime += Math.min(maxPadding, skipSize - samplesRead);
                // we can now exhaust all the padding
                padding -= maxPadding;
                samplesReadTotal += maxPadding;
                samplesReadPerFile += maxPadding;
            }

            samplesRead += thisTime;
            sLog.debug("skipped total: {}  per file: {}", samplesReadTotal, samplesReadPerFile);
            // The reader stays in the current file once the request is met, so the next read
            // continues from there.
            if ( samplesRead >= skipSize) return samplesRead;

            if ( samplesReadPerFile >= currentFile.getSamplesRaw()) {
                // data of this file is used up, so move to next file
                if (signal.getFileList().size() > fileIndex + 1) {
                    sLog.debug("moving to next file to skip more. skipped = {}, i = {}", thisTime, skipSize);
                    // setFile recomputes padding for the new file before the loop skips into it.
                    setFile(signal.getFileList().get(++fileIndex));
                } else {
                    sLog.error("End of file list, skipped = {}, i = {}, samples expected = {}, padding = {}", samplesRead, skipSize, signal.getExtentComposite().getSpan(), padGaps);
                    // The file list is exhausted, so fewer than skipSize samples are reported.
                    return samplesRead;
                }
            } //end if
        }
        return samplesRead;
    }

    /**
     * The reader owns one decoder at a time. The old one is closed before the next file's decoder
     * is opened. Padding is expected minus raw samples, for example 1200 - 1000 = 200, and is
     * always 0 without padGaps.
     */
    private void setFile(SignalFile file) {
        currentFile = file;
        if (decoder != null) decoder.close();
        padding =  padGaps ?  currentFile.getSamplesExpected() - currentFile.getSamplesRaw() : 0;
        samplesReadPerFile = 0;
        decoder = getDecoder(file);
    }

    private SequentialDecoder getDecoder(SignalFile file) {
        int channels = file.getFileFormat().getNumChannels();
        // Every file gets a new SoX decoder with its own channel count, producing FLOAT_32
        // samples.
        return new SoxDecoder(file.getFilePath().toFile(), channels, 0, SampleFormat.FLOAT_32);
    }

    @Override
    public void close() throws Exception {
        // Only the current decoder needs closing here, because setFile has already closed the
        // earlier ones.
        if (decoder != null) decoder.close();
    }
}
