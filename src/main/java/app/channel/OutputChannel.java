/*
 * Pairs a buffered output stream with a one-shot latch; anyone awaiting ready blocks until it is
 * counted down once.
 */
package app.channel;

import java.io.BufferedOutputStream;
import java.util.concurrent.CountDownLatch;

public final class OutputChannel {
    public final BufferedOutputStream stream;
    public final CountDownLatch ready = new CountDownLatch(1);

    public OutputChannel(BufferedOutputStream stream) {
        this.stream = stream;
    }
}
