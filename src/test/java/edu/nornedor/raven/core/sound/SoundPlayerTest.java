/*
 * Plays selections of SoX-made 440 Hz tones through SoundPlayer. The system property
 * stub.sound.out names the WAV file that receives the output, and the test reads that file back as
 * 16-bit samples to compare with the source tone. Each player is given a playback rate, start and
 * stop times in nanoseconds, and a signal, and is played until its status leaves PLAYING. The
 * tests cover rates 1 and 1.5, playing again after a stop or a stop-and-reload during a 20-minute
 * signal, a signal set last at 16 kHz, and the time reported after pause and stop.
 */
package edu.nornedor.raven.core.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays through the sound output stand-in (stubs/, on the test class path), which writes what it
 * is given to the WAV file named by the system property stub.sound.out.
 */
class SoundPlayerTest {

    private static final int RATE = 8000;

    @TempDir
    Path dir;
    private SignalSource signal;
    private short[] tone;

    @BeforeEach
    void makeSignal() throws Exception {
        // Each test gets a fresh 2 s tone folder at 8000 Hz and that tone's samples for
        // comparison.
        signal = signal("audio", RATE);
        tone = samples(dir.resolve("audio/tone.wav"));
    }

    private SignalSource signal(String folder, int rate) throws Exception {
        // createDirectory fails if the folder exists, so each folder name can be used once per
        // test.
        final Path audio = Files.createDirectory(dir.resolve(folder));
        final Process sox = new ProcessBuilder("sox", "-n", "-r", "" + rate, "-c", "1", "-b", "16",
                audio.resolve("tone.wav").toString(), "synth", "2", "sine", "440").inheritIO().start();
        assertEquals(0, sox.waitFor());
        return SignalSourceBuilder.ofPath(audio, "wav", null, true);
    }

    @AfterEach
    void clearOutput() {
        // Cleared so that a later test never writes into a previous test's output file.
        System.clearProperty("stub.sound.out");
    }

    @Test
    void playsTheSelectionToItsEndAtRateOneAndOneAndAHalf() throws Exception {
        // Selection 0.25 s .. 0.75 s = 4000 frames.
        final short[] atRate1 = playToEnd(1.0, dir.resolve("rate1.wav"));
        assertEquals(4000, atRate1.length);
        for (int i = 0; i < atRate1.length; i++) {
            // The selection starts at 0.25 s × 8000 = frame 2000; a difference of 1 is allowed for
            // rounding.
            assertEquals(tone[2000 + i], atRate1[i], 1, "frame " + i);
        }
        // Indexes 0, 1.5, 3 ... 3999: every other frame is the midpoint of two samples.
        final short[] atRate15 = playToEnd(1.5, dir.resolve("rate15.wav"));
        // 4000 frames / 1.5 = 2666.7, which rounds up to 2667 output frames.
        assertEquals(2667, atRate15.length);
        for (int i = 0; i < atRate15.length; i++) {
            // For i = 1 the indexes are 3/2 = 1 and 4/2 = 2, the midpoint of tone[2001] and
            // tone[2002]; for i = 2 both are 3, which is tone[2003].
            assertEquals((tone[2000 + 3 * i / 2] + tone[2000 + (3 * i + 1) / 2]) / 2.0, atRate15[i], 2, "frame " + i);
        }
    }

    @Test
    void playsAgainAfterAStopOrAStopAndReloadWhileALongSelectionIsRead() throws Exception {
        final Path audio = Files.createDirectory(dir.resolve("long"));
        assertEquals(0, new ProcessBuilder("sox", dir.resolve("audio/tone.wav").toString(),
                audio.resolve("tone.wav").toString(), "pad", "0", "1198").inheritIO().start().waitFor());
        signal = SignalSourceBuilder.ofPath(audio, "wav", null, true);
        for (final boolean reload : new boolean[] {false, true}) {
            final Path out = dir.resolve("again-" + reload + ".wav");
            final SoundPlayer player = player(1.0, out);
            // 1.2e12 ns is 1200 s, so play runs over the whole long signal.
            player.setStopTime(1_200_000_000_000L);
            player.play();
            // Stopped while the run still reads the 20 minutes, then played again over 0.25 s .. 0.75 s.
            Thread.sleep(150);
            if (reload) {
                player.stopAndReload();
            } else {
                player.stop();
            }
            Thread.sleep(100);
            // The start stays at 0.25 s, so a 0.75 s stop gives 0.5 s × 8000 = 4000 frames.
            player.setStopTime(750_000_000L);
            assertEquals(4000, playToEnd(player, out).length);
        }
    }

    @Test
    void playsTheSignalSetLastAtItsRate() throws Exception {
        final Path out = dir.resolve("second.wav");
        final SoundPlayer player = player(1.0, out);
        // The signal set after creating the player has a rate of 16000 Hz, so the output file must
        // use that rate.
        player.setSignal(signal("audio16k", 2 * RATE));
        final short[] played = playToEnd(player, out);
        final short[] second = samples(dir.resolve("audio16k/tone.wav"));
        assertEquals(2 * RATE, AudioSystem.getAudioFileFormat(out.toFile()).getFormat().getSampleRate());
        // The selection 0.25 s .. 0.75 s at 16000 Hz is frames 4000 to 11999, 8000 in all.
        assertEquals(8000, played.length);
        for (int i = 0; i < played.length; i++) {
            assertEquals(second[4000 + i], played[i], 1, "frame " + i);
        }
    }

    @Test
    void stopAfterPauseReportsThePlayedTimeAtTheRate() throws Exception {
        final Path out = dir.resolve("stopped.wav");
        System.setProperty("stub.sound.out", out.toString());
        final SoundPlayer player = new SoundPlayer();
        player.setPlaybackRate(2.0);
        player.setStartTime(100_000_000L);
        // Starts at 0.1 s at double speed, with a stop time far beyond what plays in 400 ms.
        player.setStopTime(2_000_000_000L);
        player.setSignal(signal);
        player.play();
        Thread.sleep(400);
        player.pause();
        Thread.sleep(100);
        player.stop();
        Thread.sleep(200);
        // Each frame written stands for two signal samples at rate 2.
        final double playedMicros = samples(out).length * 2 * 1e6 / RATE;
        // The current time is in microseconds: 0.1 s is 100000, and for example 1600 frames
        // written give 1600 × 2 × 1e6 / 8000 = 400000 more, with 1 ms of slack.
        assertEquals(100_000 + playedMicros, player.currentTimeProperty().get(), 1000);
    }

    private short[] playToEnd(double rate, Path out) throws Exception {
        return playToEnd(player(rate, out), out);
    }

    /** A player of the selection 0.25 s .. 0.75 s with its signal set, writing to out. */
    private SoundPlayer player(double rate, Path out) throws Exception {
        System.setProperty("stub.sound.out", out.toString());
        final SoundPlayer player = new SoundPlayer();
        player.setPlaybackRate(rate);
        player.setStartTime(250_000_000L);
        player.setStopTime(750_000_000L);
        player.setSignal(signal);
        return player;
    }

    private static short[] playToEnd(SoundPlayer player, Path out) throws Exception {
        player.play();
        // Polls for at most 500 × 20 ms = 10 s, then requires COMPLETE rather than a player still
        // running or stopped.
        for (int i = 0; i < 500 && player.getStatus() == SoundPlayer.PlayStatus.PLAYING; i++) {
            Thread.sleep(20);
        }
        assertEquals(SoundPlayer.PlayStatus.COMPLETE, player.getStatus());
        return samples(out);
    }

    private static short[] samples(Path wav) throws Exception {
        final File file = wav.toFile();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            // WAV PCM data is little-endian; the files read here are 16-bit mono, so every two
            // bytes are one sample.
            final ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            final short[] samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            return samples;
        }
    }
}
