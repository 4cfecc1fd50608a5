/**
 * Packages listed under "opens" allow deep reflection by the named modules only. Packages listed
 * under "exports" allow compile-time use by any module.
 */
module edu.nornedor.raven.core {
    requires javafx.base;
    // Modules that read this one also read javafx.graphics, so they can use types such as Stage
    // that appear in its exported API without their own requires.
    requires transitive javafx.graphics;

    requires javafx.fxml;
    requires java.prefs;
    requires java.naming;

    requires org.apache.commons.compress;
    requires com.google.guice;
    requires net.synedra.validatorfx;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.core;
    requires java.desktop;
    requires org.slf4j;
    requires com.google.common;
    requires JTransforms;
    requires sox.java;

    // Lombok is needed at compile time but optional at run time.
    requires static lombok;

    requires com.google.gson;
    requires javafx.media;
    requires javafx.controls;
    requires javafx.swing;
    requires org.kordamp.ikonli.materialdesign;
    requires org.kordamp.ikonli.materialdesign2;
    requires org.kordamp.ikonli.bootstrapicons;
    requires org.kordamp.ikonli.coreui;
    requires org.hildan.fxgson;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires ch.qos.logback.classic;
    requires ch.qos.logback.core;
    requires org.controlsfx.controls;
    requires com.calendarfx.view;
    requires java.management;

    exports edu.nornedor.raven.core;
    // javafx.graphics gets this package because its launcher constructs and starts the Application
    // subclass that lives here.
    exports clo.brp.sox to javafx.graphics;
    exports edu.nornedor.raven.core.fft;
    exports edu.nornedor.raven.core.view;
    exports edu.nornedor.raven.core.table;
    exports edu.nornedor.raven.core.chart;
    exports edu.nornedor.raven.core.audio;
    exports edu.nornedor.raven.core.audio.sox;
    exports edu.nornedor.raven.core.exception;
    exports edu.nornedor.raven.core.json;
    exports edu.nornedor.raven.core.gram;
    exports edu.nornedor.raven.core.colormap;
    exports edu.nornedor.raven.core.comp;
    exports edu.nornedor.raven.core.file;
    exports edu.nornedor.ornith.raven.util;
    exports edu.nornedor.ornith.raven.product;
    exports edu.nornedor.ornith.raven.prefs;
    exports edu.nornedor.ornith.raven.preset;
    exports edu.nornedor.ornith.raven.lang;
    exports edu.nornedor.raven.core.ui;
    exports edu.nornedor.raven.core.utils;
    exports edu.nornedor.ornith.raven.fonts;

    // Gson needs run-time reflective access, private members included, to read and write fields,
    // and FXMLLoader needs it to inject @FXML fields and call controller methods.
    opens edu.nornedor.raven.core.gram to com.google.gson, javafx.fxml;
    opens edu.nornedor.raven.core.audio to com.google.gson;
    opens edu.nornedor.raven.core.comp to com.google.gson;
    opens edu.nornedor.raven.core.utils to com.google.gson;
    opens edu.nornedor.raven.core.chart to com.google.gson;
    opens clo.brp.sox to com.google.gson;
    opens clo.brp.sox.data to com.google.gson;

    opens edu.nornedor.raven.core to javafx.fxml;
    opens clo.brp.sox.ui to javafx.fxml;
    opens edu.nornedor.raven.core.ui to javafx.fxml, com.google.gson;
    opens edu.nornedor.raven.core.view to javafx.fxml, com.google.gson;
    opens edu.nornedor.raven.core.table to javafx.fxml, com.google.gson;
    // Guice needs reflective access here to construct and inject the classes it binds.
    opens edu.nornedor.ornith.raven.prefs to com.google.guice, com.google.gson, edu.nornedor.ornith.raven.merged.module;
    opens edu.nornedor.ornith.raven.product to com.google.guice, edu.nornedor.ornith.raven.merged.module;
    opens edu.nornedor.ornith.raven.preset to com.google.gson;
    opens edu.nornedor.ornith.raven.lang to com.google.guice, edu.nornedor.ornith.raven.merged.module;
    opens edu.nornedor.raven.core.json to com.google.gson, com.google.guice, edu.nornedor.ornith.raven.merged.module;
    // Without a uses line, ServiceLoader.load for these service types fails at run time with
    // ServiceConfigurationError.
    uses javax.sound.sampled.AudioFormat.Encoding;
    uses javax.sound.sampled.AudioFileFormat.Type;
    uses javax.sound.sampled.spi.AudioFileReader;

    // Support for Raven's preset system
    uses java.util.ServiceLoader;
    // Implementations of this interface are found through ServiceLoader in any module on the
    // module path that provides it.
    uses edu.nornedor.ornith.raven.preset.PresetTypeProvider;
}
