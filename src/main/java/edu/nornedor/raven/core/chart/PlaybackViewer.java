package edu.nornedor.raven.core.chart;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.paint.Color;

/** A chart that shows a playback bar following the position of a sound player. */
public interface PlaybackViewer {

    /** @param micros the player's current position in microseconds */
    void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> micros);

    BooleanProperty getPlaybackBarVisibleProperty();

    void setPlaybackBarVisible(boolean visible);

    void setPlaybackBarColor(Color color);
}
