package edu.nornedor.raven.core.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;

import org.hildan.fxgson.FxGson;

/**
 * The Gson used to save and load the library's objects: JavaFX properties, and {@link Path},
 * {@link Instant} and {@link Duration} as strings.
 */
public class RavenGson {

    private static final Gson gson = FxGson.coreBuilder()
            .registerTypeHierarchyAdapter(Path.class, stringAdapter(Path::of))
            .registerTypeAdapter(Instant.class, stringAdapter(Instant::parse))
            .registerTypeAdapter(Duration.class, stringAdapter(Duration::parse))
            .create();

    private RavenGson() {
    }

    public static Gson getGson() {
        return gson;
    }

    /** An adapter writing a value as its toString() and reading it back with parse. */
    private static <T> TypeAdapter<T> stringAdapter(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }
}
