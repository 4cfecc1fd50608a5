package edu.nornedor.raven.core.chart;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/** Base of the signal charts: a JavaFX chart with a selection area that can be saved as an image. */
public abstract class BaseChart extends Chart {

    /** The overlay on which selections are drawn and shown. */
    public abstract SelectionRegion getSelectionArea();

    /**
     * Writes a PNG snapshot of this chart. Works from any thread: the snapshot is taken on the FX thread.
     *
     * @param path file to write
     * @throws IOException if the image cannot be taken or written
     */
    public void exportToPNG(Path path) throws IOException {
        exportNodeToPNG(this, path);
    }

    /**
     * Writes a PNG snapshot of a node. Works from any thread: the snapshot is taken on the FX thread.
     *
     * @param node node to take
     * @param path file to write
     * @throws IOException if the image cannot be taken or written
     */
    public static void exportNodeToPNG(Node node, Path path) throws IOException {
        WritableImage image;
        if (Platform.isFxApplicationThread()) {
            image = node.snapshot(null, null);
        } else {
            CompletableFuture<WritableImage> future = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    future.complete(node.snapshot(null, null));
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                }
            });
            try {
                image = future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            }
        }
        BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
        if (!ImageIO.write(bufferedImage, "png", path.toFile())) {
            throw new IOException("No PNG writer for " + path);
        }
    }
}
