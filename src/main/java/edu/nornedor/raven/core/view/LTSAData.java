package edu.nornedor.raven.core.view;

import com.google.gson.Gson;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.exception.DataVersionException;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds the data from an LTSA so that it can be serialized with GSON
 * and written out to a file.
 */
public class LTSAData implements Serializable {
    /**
     * Serializable, though saveToBinary writes the fields as separate stream objects, with signal
     * and params as JSON strings.
     */
    private final static Logger sLog = LoggerFactory.getLogger(LTSAData.class);
    /**
     * File extension for the binary LTSA format.
     */
    public static final String EXT = ".ravenltsa";

    private final float[][] data;
    private final SignalSource signal;
    /**
     * Not set by the constructor; null until setParams is called.
     */
    public LtsaParams params;

    /**
     * Written by name as the first stream object. loadFromBinary rejects any other value with
     * DataVersionException.
     */
    private enum DataVersion {
        VERSION_1;
    }

    public LTSAData(float[][] data, SignalSource signal) {
        this.data = data;
        this.signal = signal;
    }

    /**
     * Take an instance of this class, serialize it, then write it to a file.
     * The order is StringVersion, StringSignal, StringParams, 2D FloatArray data.
     * @param path where to write the data file to
     * @throws IOException if there is an IO error
     */
    public void saveToBinary(Path path) throws IOException {
        // Needs at least one row.
        sLog.info("Writing ltsaData {}x{} to file {}", data.length, data[0].length, path.getFileName());
        Gson gson = RavenGson.getGson();
        String signalJson = gson.toJson(this.signal);
        String paramsJson = gson.toJson(this.params);
        // Write order: version, signal JSON, params JSON, data array. loadFromBinary reads in
        // exactly this order, so both must change together.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path.toString()))) {
            out.writeObject(DataVersion.VERSION_1.toString());
            out.writeObject(signalJson);
            out.writeObject(paramsJson);
            out.writeObject(data);
        } catch (IOException e) {
            // Any failure reaches the caller wrapped as an IOException.
            throw new IOException(e);
        }
    }

    /**
     * Saves data to a CSV file. Not used for loading
     * @param path where to write the file to
     * @throws IOException if there is an IO error
     */
    public void saveToCSV(Path path) throws IOException {
        // Empty data writes no file. The bin count is taken from the first row.
        if (data == null || data.length < 1 || data[0].length < 1) {
            sLog.error("Failed to export to CSV, empty data");
            return;
        }
        sLog.info("Writing ltsaData {}x{} to CSV file {}", data.length, data[0].length, path.getFileName());
        int frames = data.length;
        int bins = data[0].length;
        try (PrintWriter csvFile = new PrintWriter(new BufferedWriter(new FileWriter(path.toString())))) {
            // Two header lines, "Frames,n" and "Bins,n", then one comma-separated line per frame.
            csvFile.print("Frames," + frames);
            csvFile.println();
            csvFile.print("Bins," + bins);
            csvFile.println();
            for (int frame = 0; frame < data.length; frame++) {
                for (int bin = 0; bin < data[frame].length; bin++) {
                    csvFile.print(data[frame][bin]);
                    // if not last element print comma
                    if (bin < data[frame].length-1) {
                        csvFile.print(",");
                    }
                }
                csvFile.println();
            }
        } catch (IOException e) {
            // Write errors are logged and passed on to the caller.
            sLog.error("Failed to save to csv:"+e);
            throw e;
        }
    }

    /**
     * Take a path to a file saved with {@link LTSAData}, deserialize it,
     * then create a new instance of this class with the read in data.
     * @param path path to the file to be read in
     * @return an instance of this class
     * @throws IOException if there is an IO error
     * @throws DataVersionException if reading old data
     */
    public static LTSAData loadFromBinary(Path path) throws IOException, DataVersionException {
        Gson gson = RavenGson.getGson();
        sLog.info("Reading LTSA data from {}", path.getFileName());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path.toString()))) {
            // Set before the first readObject so every object in the stream goes through the
            // filter. A rejected class fails the read with an IOException.
            in.setObjectInputFilter(LTSAData::checkStoredClass);
            final String stringVersion = (String) in.readObject();
            // A null version string throws NullPointerException, which is not wrapped as
            // IOException.
            if (!Objects.requireNonNull(stringVersion).equals(DataVersion.VERSION_1.toString())) {
                throw new DataVersionException("Could not load data version " + stringVersion);
            }
            final String stringSignal = (String) in.readObject();
            final String stringParams = (String) in.readObject();
            final float[][] dataFile = (float[][]) in.readObject();
            // Signal and params are rebuilt from JSON with the same RavenGson used for writing.
            final LTSAData ltsaData = new LTSAData(dataFile, gson.fromJson(stringSignal, SignalSource.class));
            ltsaData.setParams(gson.fromJson(stringParams, LtsaParams.class));
            // set n bins from data
            ltsaData.getParams().setBins(dataFile[0].length);
            return ltsaData;
        } catch (IOException | ClassNotFoundException e) {
            // ClassNotFoundException is also reported as an IOException.
            throw new IOException(e);
        }
    }

    /**
     * Limit the classes read from an LTSA file to those written by {@link #saveToBinary(Path)}.
     */
    private static ObjectInputFilter.Status checkStoredClass(ObjectInputFilter.FilterInfo info) {
        Class<?> serialClass = info.serialClass();
        if (serialClass == null) {
            // A null class means the filter is checking limits, not a class; UNDECIDED leaves that
            // to other filters.
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Only the types saveToBinary writes are allowed: the strings and the 2D float array with
        // its rows.
        if (serialClass == String.class || serialClass == float[][].class || serialClass == float[].class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /*
        GETTERS AND SETTERS
     */
    public float[][] getData() {
        return data;
    }

    public SignalSource getSignal() {
        return signal;
    }

    public LtsaParams getParams() {
        return params;
    }

    public void setParams(LtsaParams params) {
        this.params = params;
    }
}
