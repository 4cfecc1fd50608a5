/*
 * Stand-in for the sound output device: this machine has none. The line takes what is written
 * to it and, when closed, stores it as a WAV file at the path named by the system property
 * "stub.sound.out" (read when the line is opened; default stub-sound-out.wav in the temp folder).
 * Its position is the number of frames written, and writes are paced roughly in real time while
 * the line is started (they block while it is stopped), as a device's buffer would pace them.
 */
package stubs.sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

public class FileSourceDataLine implements SourceDataLine {
    public static final String OUT_PROPERTY = "stub.sound.out";
    /** Seconds the written audio may run ahead of the time the line has been started. */
    private static final double AHEAD = 0.05;
    private static final System.Logger logger = System.getLogger(FileSourceDataLine.class.getName());

    private AudioFormat format;
    private ByteArrayOutputStream data;
    private Path out;
    private volatile boolean open;
    private volatile long framesWritten;
    private boolean running;
    private long runNanos;
    private long startedAt;

    public void open(AudioFormat format, int bufferSize) { open(format); }

    public synchronized void open(AudioFormat format) {
        if (open) return;
        this.format = format;
        data = new ByteArrayOutputStream();
        out = Path.of(System.getProperty(OUT_PROPERTY,
                Path.of(System.getProperty("java.io.tmpdir"), "stub-sound-out.wav").toString()));
        framesWritten = 0;
        runNanos = 0;
        open = true;
    }

    public void open() { open(new AudioFormat(44100, 16, 1, true, false)); }

    public synchronized void close() {
        if (!open) return;
        stop();
        open = false;
        if (framesWritten == 0) return;
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data.toByteArray()),
                format, framesWritten)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, out.toFile());
            logger.log(System.Logger.Level.INFO,
                    "Sound output stand-in: " + framesWritten + " frames written to " + out);
        } catch (IOException e) {
            logger.log(System.Logger.Level.ERROR, "Sound output stand-in could not write " + out, e);
        }
    }

    public synchronized void start() {
        if (open && !running) {
            startedAt = System.nanoTime();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            runNanos += System.nanoTime() - startedAt;
            running = false;
        }
    }

    private synchronized double runSeconds() {
        return (runNanos + (running ? System.nanoTime() - startedAt : 0)) / 1e9;
    }

    /** Blocks while the written audio is more than {@code ahead} seconds past the running time. */
    private void waitForPlayback(double ahead) {
        while (open && framesWritten / format.getFrameRate() > runSeconds() + ahead) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public int write(byte[] b, int off, int len) {
        waitForPlayback(AHEAD);
        synchronized (this) {
            if (!open) return 0;
            data.write(b, off, len);
            framesWritten += len / format.getFrameSize();
        }
        return len;
    }

    public void drain() { waitForPlayback(0); }
    public void flush() { }
    public synchronized boolean isRunning() { return running; }
    public boolean isActive() { return isRunning(); }
    public boolean isOpen() { return open; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() {
        return format == null ? 0 : (int) (AHEAD * format.getFrameRate()) * format.getFrameSize();
    }
    public int available() { return getBufferSize(); }
    public int getFramePosition() { return (int) framesWritten; }
    public long getLongFramePosition() { return framesWritten; }
    public long getMicrosecondPosition() {
        return format == null ? 0 : (long) (framesWritten * 1e6 / format.getFrameRate());
    }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    public Line.Info getLineInfo() { return new Line.Info(SourceDataLine.class); }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }
}
