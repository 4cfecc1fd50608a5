package edu.nornedor.raven.core.audio;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.nornedor.raven.core.audio.sox.SoxUtils;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.file.AudioFileExtensionMatcher;
import edu.nornedor.raven.core.file.FilenameComparator;
import edu.nornedor.raven.core.file.RegularFileWithExtensionMatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for interacting with audio files
 */
public class AudioFileUtils {

    /**
     * Static logger
     */
    private static final Logger sLog = LoggerFactory.getLogger(AudioFileUtils.class);

    /**
     * Guava Cache: file to audio format object
     */
    private static final LoadingCache<File, RavenAudioFileFormat> fileFormatCache = CacheBuilder.newBuilder()
            .concurrencyLevel(20)
            .maximumSize(50000)
            .expireAfterAccess(AudioFileUtils.FILE_CACHE_EXPIRATION_MIN, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<File, RavenAudioFileFormat>() {
                        @Override
                        public RavenAudioFileFormat load(File file) throws Exception {
                            // SoX runs only on a cache miss. Whatever it throws reaches
                            // getFileFormat wrapped in an ExecutionException. Keys use File
                            // equality, so a relative and an absolute path to one file are
                            // separate entries.
                            return SoxUtils.getAudioFileFormat(file.toPath());
                        }
                    });

    /**
     * Expiration time in minutes of cache entries after their last access. Files modified
     * more recently than this are reread into the cache when their format is requested.
     */
    private static final long FILE_CACHE_EXPIRATION_MIN = 30;

    /**
     * Get the audio format object using cache if possible.
     * It's important to use this method instead of SoxUtils because
     * this method uses a cache that will reduce the number of SoX calls
     *
     * @param file File to get format object for
     * @return Audio file format object
     * @throws FileNotFoundException         file not found
     * @throws FileIoException               error reading or writing to file
     * @throws UnsupportedAudioFileTypeException unsupported file type
     */
    public static RavenAudioFileFormat getFileFormat(File file) throws
            FileNotFoundException, FileIoException, UnsupportedAudioFileTypeException {

        /*
         * Check to see if this needs to be reread by first getting the
         * last modified time and then comparing it to the expiration limit
         */
        try {
            // A file written within the last FILE_CACHE_EXPIRATION_MIN minutes is reloaded on
            // every call, because a cached format may have been read before the latest write.
            // Files older than that are served from the cache. toMinutes truncates, so a file
            // modified 29 min 59 s ago reads as 29 and is still refreshed. A timestamp in the
            // future gives a negative duration and is refreshed too.
            Instant lastModifiedTime = Files.getLastModifiedTime(file.toPath()).toInstant();
            if (Duration.between(lastModifiedTime, Instant.now()).toMinutes() < FILE_CACHE_EXPIRATION_MIN) {
                sLog.info("refreshing file format cache for " + file.getName());
                // Guava's refresh would swallow a loader failure and keep the old entry, so the
                // entry is dropped instead: the get below reloads it and reports a bad file.
                fileFormatCache.invalidate(file);
            }
        } catch (Exception e) {
            // This is only logged, for example when the file is missing. The get below then
            // reports the real error from the loader.
            sLog.error("Could not check last modified time for file " + file.getName(), e);
        }

        // result stays null when the cause is none of the types below, so callers must handle a
        // null format.
        RavenAudioFileFormat result = null;
        try {
            result = fileFormatCache.get(file);
        } catch (ExecutionException e) {
            // The project exceptions are matched before the general IOException. Any other
            // IOException becomes a FileIoException for this file.
            sLog.error(e.getCause().getMessage());
            if(e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException)e.getCause();
            } else if(e.getCause() instanceof FileIoException) {
                throw (FileIoException)e.getCause();
            } else if (e.getCause() instanceof UnsupportedAudioFileTypeException) {
                throw (UnsupportedAudioFileTypeException)e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw new FileIoException(e.getMessage(), file);
            }
        }
        return result;
    }

    /**
     * Prevent instantiation of this class
     */
    private AudioFileUtils() {
    }

    /**
     * Quickly check if path is an audio file, will not throw an exception
     * @param file file to check
     */
    public static boolean isAudioFile(File file){
        // Directories are rejected without a SoX call.
        if(file.isDirectory()){
            return false;
        }

        try{
            // Goes through the cache, so repeated checks of the same file do not start SoX again.
            // Any exception or a null format means false.
            return getFileFormat(file) != null;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Valid extensions for file check
     */
    public final static List<String> VALID_EXT = Arrays.asList(
            ".flac", ".wav", ".mp3", ".aif", ".aiff", ".ogg");

    /**
     * Very lightweight file check that does not do anything other than check file extensions.
     * Could be even better by checking magic number.
     * Quickly check if path is an audio file, will not throw an exception
     * @param file file to check
     */
    public static boolean isProbablyAudioFile(File file){
        boolean isAudioFile = false;
        if (file != null && file.exists() && file.isFile()) {
            // Only the last dot counts, so "a.b.WAV" yields ".WAV", lowercased to ".wav". The dot
            // is kept so the result matches the entries in VALID_EXT.
            int dotIndex = file.getName().lastIndexOf(".");
            if (dotIndex < 0) {
                return false;
            }
            String extension = file.getName().substring(dotIndex)
                    .toLowerCase();
            isAudioFile = !extension.isEmpty() && VALID_EXT.contains(extension);
        }
        return isAudioFile;
    }

   /**
    * Searches all subdirectories to any depth and sorts with FilenameComparator. On any error this
    * returns null, not an empty list.
    */
   public static List<Path> getListFile(Path folderPath, String extension) {
        List<Path> listFiles = null;
        // try-with-resources closes the Files.find stream and the directory handles it holds.
        try(Stream<Path> stream = Files.find(
                folderPath
                , Integer.MAX_VALUE
                , new RegularFileWithExtensionMatcher(extension))) {

            listFiles = stream.sorted(
                    new FilenameComparator()).collect(Collectors.toList());
        } catch (Exception e) {
            sLog.error("Error build list file for {} extension. {}", extension, e.getMessage());
        }

        return listFiles;
    }

    /**
     * Loop through and create list of all audio files in a directory
     * @param directory directory to get audio files in
     * @return list of audio files in directory
     */
    public static List<Path> getAllAudioFiles(Path directory) {
        // Same walk as getListFile, but filtered by AudioFileExtensionMatcher. Returns null if the
        // walk fails.
        List<Path> listFiles = null;
        try(Stream<Path> stream = Files.find(
                directory
                , Integer.MAX_VALUE
                , new AudioFileExtensionMatcher())) {

            listFiles = stream.sorted(
                    new FilenameComparator()).collect(Collectors.toList());
        } catch (Exception e) {
            sLog.error("Error listing audio files. {}", e.getMessage());
        }

        return listFiles;
    }

}
