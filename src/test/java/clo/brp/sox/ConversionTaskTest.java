/*
 * Tests ConversionTask by running it on the test thread against audio files made with the external
 * sox command. The one-time setup builds the Guice injector, asks it for the Application and
 * starts the JavaFX toolkit. The sox helper runs a command, fails the test on a nonzero exit and
 * returns the merged output; tone uses it to write a short sine file, and convert wraps a
 * configuration in a task, runs it and returns its result. The tests cover a folder with one
 * unreadable file, channel splitting, renaming into a day folder, and input equal to output.
 */
package clo.brp.sox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clo.brp.sox.data.RavenCompassDataModel;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.product.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConversionTaskTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        // Only the side effects of creating the Application matter here; the instance itself is
        // dropped.
        Guice.createInjector(new RavenCompassModule()).getInstance(Application.class);
        try {
            // The toolkit can be started only once per JVM, and other test classes in the same run
            // may already have done so.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
    }

    static String sox(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("sox"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the process cannot stall on a full
        // pipe; stderr is merged in so a failure shows sox's message.
        final String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    static void tone(final Path file, final int channels) throws Exception {
        Files.createDirectories(file.getParent());
        // Half a second at 8000 Hz gives 4000 samples, the count the tests read back with sox --i
        // -s.
        sox("-n", "-r", "8000", "-c", Integer.toString(channels), "-b", "16", file.toString(), "synth", "0.5", "sine", "440");
    }

    ConversionResult convert(final Path in, final Path out, final RavenCompassDataModel data) throws Exception {
        final ConversionTask task = new ConversionTask(new SoxTaskConfiguration(in, out, data));
        task.run();
        return task.get();
    }

    @Test
    void convertsFolderOfWavToFlacAndGoesOnAfterAFailure() throws Exception {
        final Path in = dir.resolve("in");
        tone(in.resolve("a.wav"), 1);
        tone(in.resolve("sub/b.wav"), 1);
        // Eight arbitrary bytes are not a valid WAV, so conversion of this file is expected to
        // fail while the others go on.
        Files.write(in.resolve("bad.wav"), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        final Path out = Files.createDirectories(dir.resolve("out"));

        final ConversionResult result = convert(in, out, new RavenCompassDataModel());

        // b.wav sits in a subfolder but its output is expected directly in the output folder.
        for (String name : List.of("a", "b")) {
            final Path flac = out.resolve(name + ".flac");
            assertTrue(result.getOutputFiles().contains(flac));
            assertEquals("4000", sox("--i", "-s", flac.toString()));
        }
        assertEquals(List.of(in.resolve("bad.wav")), List.copyOf(result.getFailedFiles().keySet()));
        assertTrue(result.getFailedFiles().get(in.resolve("bad.wav")).contains("FAIL"));
        assertFalse(result.getOutputFiles().contains(out.resolve("bad.flac")));
    }

    @Test
    void splitsStereoFileIntoMonoChannelFiles() throws Exception {
        final Path in = dir.resolve("in");
        tone(in.resolve("st.wav"), 2);
        final Path out = Files.createDirectories(dir.resolve("out"));
        final RavenCompassDataModel data = new RavenCompassDataModel();
        data.getOptionsModel().setSplitChannels(true);

        convert(in, out, data);

        assertEquals("1", sox("--i", "-c", out.resolve("st_CH01.flac").toString()));
        assertEquals("1", sox("--i", "-c", out.resolve("st_CH02.flac").toString()));
    }

    @Test
    void brpRenameWithCreateFoldersPutsFileInDayFolder() throws Exception {
        final Path in = dir.resolve("in");
        // The date and time in the name feed the new name, where the prefix replaces the leading
        // part, and the day folder under FLAC.
        tone(in.resolve("rec_20240131_235959.wav"), 1);
        final Path out = Files.createDirectories(dir.resolve("out"));
        final RavenCompassDataModel data = new RavenCompassDataModel();
        data.getRenameModel().setRename(true);
        data.getRenameModel().setBrpFormat(true);
        data.getRenameModel().setCreateFolders(true);
        data.getRenameModel().setPrefix("site");

        convert(in, out, data);

        assertTrue(Files.isRegularFile(out.resolve("FLAC/20240131/site_20240131_235959.flac")));
    }

    @Test
    void refusesInputEqualToOutput() throws Exception {
        final Path wav = dir.resolve("a.wav");
        tone(wav, 1);
        final RavenCompassDataModel data = new RavenCompassDataModel();
        // With WAV output and the same folder for input and output, the file would be written over
        // itself, so it must be reported as failed and keep its 4000 samples.
        data.getFormatModel().setOutputFormat(Extension.WAV);

        final ConversionResult result = convert(dir, dir, data);

        assertTrue(result.getOutputFiles().isEmpty());
        assertTrue(result.getFailedFiles().containsKey(wav));
        assertEquals("4000", sox("--i", "-s", wav.toString()));
    }
}
