/*
 * Stand-in for the sound output device: this machine has none. Registered in
 * META-INF/services, it offers one mixer whose SourceDataLines write what is played to a WAV
 * file (see FileSourceDataLine).
 */
package stubs.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("File output", "stubs",
            "Stand-in sound device writing WAV files", "1.0") { };
    private static final Line.Info LINE_INFO = new Line.Info(SourceDataLine.class);
    private static final Mixer MIXER = new FileMixer();

    @Override
    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }

    /** The stand-in mixer: hands out a new FileSourceDataLine on each getLine. */
    private static class FileMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            return new FileSourceDataLine();
        }
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        /**
         * This stub always returns no lines, whereas a JDK mixer's getSourceLines lists the source
         * lines open on it; lines made by getLine are not tracked.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization not supported");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * open and close do nothing here, and isOpen always answers true, whereas a real mixer is
         * closed until opened and again after close.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("Control not supported: " + control);
        }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
