package edu.nornedor.raven.core.sound;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundPlayer {
  private static final Logger sLog = LoggerFactory.getLogger(SoundPlayer.class);
  /**
   * Byte order of the PCM output format.
   */
  public static final boolean DEFAULT_BIG_ENDIAN = false;

  /** Time update interval in ms. */
  private static final long TIME_UPDATE_INTERVAL = 40;
  private final Playback player;
  /**
   * Single-thread executors: a newly submitted playback waits until the previous run() returns.
   */
  private final ExecutorService playExecutor = Executors.newFixedThreadPool(1,
          new DaemonThreadFactory("playback"));
  private final ExecutorService timerExecutor = Executors.newFixedThreadPool(1,
          new DaemonThreadFactory("timer"));

  private long startTime = 0;
  private long stopTime = 0;
  private final SimpleFloatProperty volume = new SimpleFloatProperty(1f);
  private SignalSource signal;
  private int[] channelMap;
  private final DoubleProperty playbackRate = new SimpleDoubleProperty(1.0);

  private final ReadOnlyObjectWrapper<Long> currentTime
          = new ReadOnlyObjectWrapper<>(this, "currentTime");


  public SoundPlayer() {
    setStatus(PlayStatus.UNKNOWN);
    player = new Playback();
  }

  public final Double getPlaybackRate() {
    return playbackRate.getValue();
  }

  /**
   * Set the playback rate.
   * @param rate The rate at which to multiply the sample rate to get the playback speed.
   */
  public final void setPlaybackRate(final Double rate) {
    playbackRate.set(rate);
  }

  public final DoubleProperty playbackRateProperty() {
    return playbackRate;
  }

  public ReadOnlyObjectProperty<Long> currentTimeProperty() {
    return currentTimePropertyImpl().getReadOnlyProperty();
  }

  private ReadOnlyObjectWrapper<Long> currentTimePropertyImpl() {
    return currentTime;
  }

  /***************************************************************************
   *                                                                         *
   *                             MEDIA PLAYER                                *
   *                                                                         *
   **************************************************************************/
  public void play() {
    sLog.debug("player.play() " + getStatus());
    // PAUSED resumes and READY or STOPPED starts a new playback; PLAYING, COMPLETE and UNKNOWN are
    // ignored. A stop closed the line, so STOPPED prepares a new one and queues a run first.
    switch (getStatus()) {
      case PAUSED:
        player.resume();
        break;
      case READY:
        player.play();
        break;
      case STOPPED:
        stopAndReload();
        player.play();
        break;
      default:
        break;
    }
  }

  public void pause() {
    player.pause();
  }

  public void stop() {
    stop(false);
  }

  public void stopAndReload() {
    stop(true);
  }

  private void stop(boolean reload) {
    sLog.info("SoundPlayer.stop()  Status: " + getStatus());
    // Nothing is stopped while the status is still UNKNOWN, that is, before any signal was
    // prepared.
    if (getStatus() != null && getStatus() != PlayStatus.UNKNOWN) {
      player.stop();
    }
    // run() closes the line when it ends, so reloading prepares a fresh line and queues a new
    // playback run.
    if (signal != null && reload) {
      try {
        player.prepare();
        playExecutor.submit(player);
      }
      catch (Exception e) {
        sLog.error("Error in SoundPlayer.stop()", e);
      }
    }
  }

  /**
   * Set the time in the signal at which playback shall start.
   * @param startTime Play-time in nanoseconds since signal start.
   */
  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  /**
   * Set the playtime in the signal at which playback shall stop.
   * @param stopTime Play-time in nanoseconds since signal start.
   */
  public void setStopTime(final long stopTime) {
    this.stopTime = stopTime;
  }

  public void setSignal(final SignalSource signal) throws UnsupportedAudioFileException,
          LineUnavailableException, IOException {
    // Preparing opens the line and queues a run that waits until play() is called.
    this.signal = signal;
    player.prepare();
    playExecutor.submit(player);
  }

  /**
   * Set the control to the given level, constrained by the control's min/max values.
   * @param level Intensity from 0-1, rescaled in between min/max values of control.
   * @param control FloatControl to be set.
   */
  private void setControl(float level, final FloatControl control) {
    // Level is clamped to [0,1] and mapped linearly onto the control's range; with a range of -80
    // to 6, level 0.5 gives -37.
    if (level > 1) level = 1;
    if (level < 0) level = 0;
    final float range = control.getMaximum() - control.getMinimum();
    control.setValue(control.getMinimum() + (range * level));
  }

  public final Float getVolume() {
    return volume.getValue();
  }

  public final void setVolume(final Float volume) {
    this.volume.set(volume);
  }

  public final FloatProperty volumeProperty() {
    return volume;
  }


  /***************************************************************************
   *                                                                         *
   *                            PROPERTIES                                   *
   *                                                                         *
   **************************************************************************/

    /**
     * The playing status.
     */

  private ReadOnlyObjectWrapper<PlayStatus> status;
  private void setStatus(final PlayStatus value) {
    statusPropertyImpl().set(value);
  }

  public final PlayStatus getStatus() {
    // The status wrapper is created lazily, so UNKNOWN is reported until the first setStatus.
    return status == null ? PlayStatus.UNKNOWN : status.get();
  }

  public ReadOnlyObjectProperty<PlayStatus> statusProperty() {
    return statusPropertyImpl().getReadOnlyProperty();
  }

  private ReadOnlyObjectWrapper<PlayStatus> statusPropertyImpl() {
    if (status == null) {
      status = new ReadOnlyObjectWrapper<>() {
        @Override
        protected void invalidated() {
        }

        @Override
        public Object getBean() {
          return SoundPlayer.this;
        }

        @Override
        public String getName() {
          return "status";
        }
      };
    }
    return status;
  }

  /***************************************************************************
   *                                                                         *
   *                             HELPER FUNCTIONS                            *
   *                                                                         *
   **************************************************************************/

  /**
   * Converts a float to a 16-bit signed PCM sample represented as two
   * little-endian bytes (array of two bytes, little end first).
   * @param input The floating-point sample value to be converted.
   *           Values outside the range [-1,1] are clamped.
   * @return A two-element array with the first element being the least-significant byte.
   */
  private static byte[] float2Short(final float input) {
    // Scales by 32767, so 0.5 becomes 16383 and -1 becomes -32767; -32768 is never produced.
    // Little-endian order matches DEFAULT_BIG_ENDIAN being false.
    final short converted = (short) (Math.max(Math.min(input, 1), -1) * Short.MAX_VALUE);
    return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(converted).array();
  }

  public int[] getChannelMap() {
    return channelMap;
  }

  public void setChannelMap(int[] channelMap) {
    this.channelMap = channelMap;
  }

  /***************************************************************************
   *                                                                         *
   *                          SUPPORTING CLASSES                             *
   *                                                                         *
   **************************************************************************/

  /**
   * All known states of the player.
   */
  public static enum PlayStatus {
    UNKNOWN, READY, PLAYING, COMPLETE, STOPPED, PAUSED
  }


  private class Playback implements Runnable {
    private boolean running;
    private boolean paused;
    private final Object pauseLock = new Object();
    private SourceDataLine outputLine;
    private final TimeUpdater timeUpdater = new TimeUpdater();

    public Playback() {
      // The listener clamps the volume to [0,1]. It applies gain only to an open line that
      // supports MASTER_GAIN; otherwise the value is taken when prepareImpl next opens a line.
      volumeProperty().addListener((value, oldValue, newValue) -> {
        float gain;
        if (newValue.floatValue() < 0)
          gain = 0;
        else if (newValue.floatValue() > 1)
          gain = 1;
        else
          gain = newValue.floatValue();
        if (outputLine != null && outputLine.isOpen() &&
                outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
          final FloatControl control = (FloatControl) outputLine.getControl(
                  FloatControl.Type.MASTER_GAIN);
          setControl(gain, control);
        }
      });
    }

    /**
     * Opens the output line for the signal's sample rate unless one is open in that format,
     * applies the current volume as gain and marks the player ready.
     */
    private void prepareImpl() throws LineUnavailableException {
      // Paused during preparation, then cleared once the line is ready.
      paused = true;
      sLog.debug("preparing media " + signal);

      RavenAudioFileFormat signalFormat = signal.getSignalFormat();
      // Output is always 16-bit signed mono with 2-byte frames, at a frame rate equal to the
      // signal's sample rate.
      final AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
              signalFormat.getSampleRate(),
              16, 1,
              2,
              signalFormat.getSampleRate(),
              DEFAULT_BIG_ENDIAN);

      final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

      // An open line is reused while its format fits the signal. Gain is applied here only when a
      // line is created; after that the volume listener keeps it current.
      if (outputLine != null && outputLine.isOpen() && !outputLine.getFormat().matches(format)) {
        outputLine.close();
      }
      if (outputLine == null || !outputLine.isOpen()) {
        // Create line if there isn't one
        outputLine = (SourceDataLine) AudioSystem.getLine(info);
        outputLine.open(format);
        // Apply the current volume as gain
        if (outputLine.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
          FloatControl control =
                  (FloatControl) outputLine.getControl(FloatControl.Type.MASTER_GAIN);
          setControl(getVolume(), control);
        }
      }
      timeUpdater.setDataLine(outputLine);

      setStatus(PlayStatus.READY);
      paused = false;
    }

    /**
     * Plays sound loaded into sound buffer.
     */
    @Override
    public void run() {
      running = true;
      try {
        // Polls every 100 ms until play() moves the status away from READY, STOPPED or COMPLETE;
        // until then this run holds the single playback thread. The reader and the line are taken
        // after it, so the run plays the signal set last.
        while(getStatus() == PlayStatus.READY || getStatus() == PlayStatus.STOPPED
              || getStatus() == PlayStatus.COMPLETE) {
          Thread.sleep(100);
        }
      }
      catch (final InterruptedException e) {
        return;
      }
      // A reload may open the next run's line before this run has left; this run keeps to its own.
      final SourceDataLine line = outputLine;
      try (SignalReader reader = signal.getReader()) {
        line.start();
        sLog.debug("playback startTime, stopTime {}, {}", startTime, stopTime);

        // Frame offset is the sample rate times seconds; for example 44100 Hz and a start time of
        // 2e9 ns give frame 88200.
        final long startFrame = (long) Math.floor(signal.getSignalFormat()
                                                       .getSampleRate() * (startTime/1.e9));
        long skip = reader.skip(startFrame);
        sLog.info("Skipped {} samples.", skip);
        final long stopFrame = (long) Math.floor(signal.getSignalFormat()
                                                      .getSampleRate() * (stopTime/1.e9));
        // The count is the distance between the two frames whatever their order, so a stop time
        // before the start time still plays that many samples forward from the start frame.
        long playNumSamples = Math.abs(stopFrame - startFrame);
        // The buffer below is sized by an int, so the count is capped at Integer.MAX_VALUE.
        if (playNumSamples > Integer.MAX_VALUE) {
          sLog.error("Requested number of playback samples {} exceeds int max value.",
                  playNumSamples);
          playNumSamples = Integer.MAX_VALUE;
        }
        double index = 0;
        sLog.debug("playing from frame " + startFrame + " to " + stopFrame + ", index = " + index
                + ", running = " + running + ", paused = " + paused);
        // The whole range is read into one mono row before any output, so memory grows with the
        // length of the selection.
        float[][] samples = new float[1][(int) playNumSamples];
        int[] channelMap = getChannelMap();
        // Without a usable map, one whose length equals the channel count is built that selects
        // only the first channel.
        if (channelMap == null ||
            channelMap.length > signal.getSignalFormat().getNumChannels()) {
          sLog.info("Channel Map is null.  Set play first channel");
          channelMap = new int[signal.getSignalFormat().getNumChannels()];
          channelMap[0] = 1;
        }
        sLog.debug("SoundPlayer Channel Map: " + Arrays.toString(channelMap));
        int readSamples = reader.readData((int) playNumSamples, channelMap, samples, 0);
        sLog.info("Read {} samples in buffer, {}s.",
                  readSamples, readSamples/signal.getSignalFormat().getSampleRate());
        while (running && Math.ceil(index) < playNumSamples) {
          synchronized (pauseLock) {
            // Rechecked under the lock because stop() may have cleared it since the loop test.
            if (!running) { // may have changed
              break;
            }
            if (paused) {
              try {
                pauseLock.wait(); // blocks until resumed or stopped
              }
              catch (InterruptedException e) {
                break;
              }
              // check if paused and running haven't changed while blocking
              if (!running) {
                break;
              }
            }
          }
          // Whole, in-range indexes are written directly; fractional ones fall through to
          // interpolation. At rate 1.5 the indexes are 0, 1.5, 3, and 1.5 is the midpoint of
          // samples 1 and 2.
          if (index == Math.floor(index) && (int) index >= 0 && (int) index < playNumSamples) {
            line.write(float2Short(samples[0][(int) index]), 0, 2);
          } else {
            // Linear interpolation
            int left = (int) Math.floor(index);
            int right = (int) Math.ceil(index);

            float interp = (float) (samples[0][left] + (samples[0][right] - samples[0][left])
                    * ((index - left) / (right - left)));
            line.write(float2Short(interp),0,2);
          }
          // The rate is read on every sample, so changing it takes effect during playback.
          index += playbackRate.get();
        }
        // Drain before close so the audio still buffered in the line is heard.
        line.drain();
        sLog.debug("Played " + playNumSamples + " bytes. Exiting run().");

        line.close();
        reader.close();
        // Once a reload, or a play after a stop, has prepared another line, the timer and the status
        // are the next run's.
        if (line != outputLine) {
          return;
        }
        timeUpdater.stop();

        // COMPLETE when the index reached the end, STOPPED when stop() ended the loop early.
        if (Math.ceil(index) < playNumSamples) {
          setStatus(PlayStatus.STOPPED);
        }
        else {
          setStatus(PlayStatus.COMPLETE);
        }
      }
      catch(final Exception e){
        sLog.error("Error in Playback.run()", e);
        line.close();
        timeUpdater.stop();
        setStatus(PlayStatus.STOPPED);
      }
    }

    void stop() {
      running = false;
      setStatus(PlayStatus.STOPPED);
      if (outputLine != null) {
        // Update time on stop
        currentTime.set((long) (outputLine.getMicrosecondPosition() * playbackRate.get()
                                    + startTime/1000.0));
        outputLine.stop();
        outputLine.close();
      }
      // Wakes a run() blocked in pauseLock.wait() so it sees running as false and leaves its loop.
      synchronized (pauseLock) {
        paused = false;
        pauseLock.notifyAll(); // unblock thread
      }
      timeUpdater.stop();
    }

    void pause() {
      paused = true;
      setStatus(PlayStatus.PAUSED);
      outputLine.stop();

      timeUpdater.pause();
    }

    void play() {
      running = true;
      setStatus(PlayStatus.PLAYING);
      paused = false;

      // Each play() queues another timer run on the single timer thread, then clears the timer's
      // pause flag.
      timerExecutor.submit(timeUpdater);
      timeUpdater.start();
    }

    void resume() {
      // Done under the lock so a run() waiting on pauseLock wakes to paused being false.
      synchronized (pauseLock) {
        outputLine.start();
        paused = false;
        setStatus(PlayStatus.PLAYING);
        pauseLock.notifyAll(); // Unblocks thread
      }

      timeUpdater.start();
    }

    void prepare() throws LineUnavailableException {
      prepareImpl();
    }
  }

  private class TimeUpdater implements Runnable {
    SourceDataLine dataLine;
    private boolean running = false;
    private final Object pauseLock = new Object();
    private boolean paused;

    TimeUpdater() {

    }

    public void setDataLine(SourceDataLine outputLine) {
      this.dataLine = outputLine;
    }

    @Override
    public void run() {
      running = true;
      try {
        // Check for pause
        while (running) {
          synchronized (pauseLock) {
            if (!running) { // may have changed
              break;
            }
            if (paused) {
              try {
                pauseLock.wait(); // will cause this Thread to block until
                // pause is set to false
              } catch (InterruptedException e) {
                break;
              }
              // check if paused and running haven't changed while blocking
              if (!running) {
                break;
              }
            }
          }

          Thread.sleep(TIME_UPDATE_INTERVAL);
          if (stopTime > startTime) {
            // Time is in microseconds: the line position scaled by the rate plus the start offset.
            // With a start of 2e9 ns, a position of 500000 µs at rate 2 gives 3000000.
            currentTime.set((long) (dataLine.getMicrosecondPosition() * playbackRate.get()
                                        + startTime/1000.0));
          }
          else {
            // When the stop time is not after the start time, the clock counts down from the start
            // offset.
            currentTime.set((long) (startTime/1000.0 - dataLine.getMicrosecondPosition() * playbackRate.get()));
          }
        }
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    public void stop() {
      running = false;
    }

    public void pause() {
      paused = true;
    }

    public void start() {
      synchronized(pauseLock) {
        paused = false;
        pauseLock.notifyAll();
      }
    }
  }
}
