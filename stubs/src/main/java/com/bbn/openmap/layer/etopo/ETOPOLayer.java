// Replacement for OpenMap's ETOPOLayer, written from this project's callers; not OpenMap's code.
package com.bbn.openmap.layer.etopo;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Holds an ETOPO elevation grid (raw big-endian 16-bit metres, row 0 at 90N, rows southward) in
 * dataBuffer. Only the data loading is used; the layer draws nothing.
 */
public class ETOPOLayer extends OMGraphicHandlerLayer {

    private static final long serialVersionUID = 1L;

    protected String path;
    protected int minuteSpacing = 5;
    protected int bufferWidth;
    protected int bufferHeight;
    protected short[] dataBuffer = new short[0];

    public ETOPOLayer(String pathToETOPODir) {
        path = pathToETOPODir;
    }

    /**
     * Loads the file of the directory named ETOPO&lt;minuteSpacing&gt; (any case, any extension)
     * whose size fits the grid; prints a message and leaves dataBuffer empty if there is none.
     */
    protected void loadBuffer() {
        bufferWidth = 360 * 60 / minuteSpacing;
        bufferHeight = 180 * 60 / minuteSpacing;
        dataBuffer = new short[0];
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().toLowerCase().matches("etopo" + minuteSpacing + "(\\..*)?")
                        && f.length() == 2L * bufferWidth * bufferHeight) {
                    try {
                        short[] data = new short[bufferWidth * bufferHeight];
                        ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.BIG_ENDIAN).asShortBuffer().get(data);
                        dataBuffer = data;
                        return;
                    } catch (Exception e) {
                        System.err.println("ETOPOLayer: cannot read " + f + ": " + e);
                    }
                }
            }
        }
        System.err.println("ETOPOLayer: no ETOPO" + minuteSpacing + " file of " + 2L * bufferWidth * bufferHeight + " bytes in " + path);
    }
}
