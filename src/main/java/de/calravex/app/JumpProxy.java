package de.calravex.app;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

/**
 * A JSch transport proxy over a direct-tcpip channel opened through `via`
 * (`getStreamForwarder`).
 *
 * <p>The channel writes into a growing {@link Pipe} instead of a fixed-size
 * buffer, so writes from the jump session never block on a full pipe; the
 * session on top of this proxy reads from the pipe's source.</p>
 *
 * <p>getSocket() stays null, as there is no socket behind this proxy.</p>
 *
 * <p>Connect rejections of the forwarded channel are rethrown as
 * {@link ForwardException} carrying the channel's exit status.</p>
 *
 * <p><b>Heap:</b> the pipe grows with what is queued; {@link Pipe#put} warns
 * once above 8 MB as a diagnostic signal that the reading side stopped
 * draining.</p>
 */
final class JumpProxy implements Proxy {

    /** FIFO decoupling the channel's writes from the reading session. */
    static final class Pipe {
        private static final byte[] NONE = new byte[0];
        /** Largest buffer size the pipe grows to. */
        private static final int MAX_BYTES = Integer.MAX_VALUE - 8;
        /** Queue size at which a diagnostic warning is emitted. */
        private static final int HIGH_WATER_BYTES = 8 * 1024 * 1024;
        /** Shrink the grown buffer back once it has been drained. */
        private static final int SHRINK_ABOVE_BYTES = 2 * 1024 * 1024;

        /** Ring buffer storing all queued bytes (capacity grows on demand). */
        private byte[] buf;
        private final int initialCapacity;
        /** Index of the first unread byte. */
        private int head = 0;
        /** Number of unread bytes currently in the buffer. */
        private int count = 0;
        private boolean eof = false;
        private boolean closed = false;
        private boolean warned = false;

        /** Milliseconds a blocking read waits for data before giving up (0 = no limit). */
        private int readTimeoutMs;

        Pipe(int capacity, int readTimeoutMs) {
            // Capacity is at least 1, so the ring index arithmetic never computes "% 0" while the
            // pipe is open.
            this.initialCapacity = Math.max(1, capacity);
            this.buf = new byte[this.initialCapacity];
            this.readTimeoutMs = Math.max(0, readTimeoutMs);
        }

        synchronized void setReadTimeout(int readTimeoutMs) {
            this.readTimeoutMs = Math.max(0, readTimeoutMs);
        }

        /** Written by the JSch channel. */
        final OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                Pipe.this.put(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                Pipe.this.put(b, off, len);
            }

            @Override
            public void close() {
                Pipe.this.finish();
            }
        };

        /** Read by the session using this proxy. */
        final InputStream source = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = Pipe.this.take(one, 0, 1);
                // The byte is masked to 0..255 so that 0xFF is not mistaken for -1, which means
                // EOF.
                return n < 0 ? -1 : (one[0] & 0xFF);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return Pipe.this.take(b, off, len);
            }

            @Override
            public int available() {
                return Pipe.this.size();
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        /** Bytes currently queued in the pipe. */
        private synchronized int size() {
            return count;
        }

        private synchronized void put(byte[] src, int off, int len) throws IOException {
            // Writes after finish or close fail. The channel sees the IOException.
            if (closed || eof) throw new IOException("Pipe closed");
            if (len <= 0) return;
            // Grow the ring buffer if needed, flattening to head=0.
            long required = (long) count + len;
            // Growing unwraps the ring: bytes from head to the end go first, then the wrapped part
            // from index 0. For example, capacity 256 KiB, 200 KiB queued and 100 KiB written
            // gives max(512, 300) = 512 KiB, with head 0.
            if (required > buf.length) {
                // The long arithmetic keeps count + len from overflowing int before it is compared
                // with MAX_BYTES.
                if (required > MAX_BYTES) {
                    throw new IOException("Pipe overflow");
                }
                int newCap = (int) Math.min(MAX_BYTES, Math.max(buf.length * 2L, required));
                byte[] newBuf = new byte[newCap];
                int firstChunk = Math.min(count, buf.length - head);
                System.arraycopy(buf, head, newBuf, 0, firstChunk);
                if (firstChunk < count) {
                    System.arraycopy(buf, 0, newBuf, firstChunk, count - firstChunk);
                }
                buf = newBuf;
                head = 0;
            }
            // Write into the ring buffer (split across the end if needed).
            int tail = (head + count) % buf.length;
            int firstPart = Math.min(len, buf.length - tail);
            System.arraycopy(src, off, buf, tail, firstPart);
            if (firstPart < len) {
                System.arraycopy(src, off + firstPart, buf, 0, len - firstPart);
            }
            count += len;
            // Warns once per fill. The flag resets when a drained buffer shrinks.
            if (!warned && count > HIGH_WATER_BYTES) {
                warned = true;
                Logger.getLogger("JumpProxy").warning("jump pipe holds " + count
                        + " bytes: the session behind it is not draining (stalled link or UI)");
            }
            // Wakes readers blocked in take.
            notifyAll();
        }

        private synchronized int take(byte[] dst, int off, int len) throws IOException {
            if (len <= 0) return 0;
            // The deadline is fixed once per call, so wakeups without data do not extend the total
            // wait.
            long deadline = readTimeoutMs > 0
                    ? System.currentTimeMillis() + readTimeoutMs : 0L;
            // Looping covers wakeups without data. closed is checked before eof, and queued bytes
            // are still returned before -1.
            while (count == 0) {
                if (closed) throw new IOException("Pipe closed");
                if (eof) return -1;
                try {
                    if (deadline == 0L) {
                        wait();
                    } else {
                        long wait = deadline - System.currentTimeMillis();
                        if (wait <= 0L) {
                            // Raised as SocketTimeoutException, just as a socket read with a
                            // timeout would be.
                            throw new SocketTimeoutException("Read timed out");
                        }
                        wait(wait);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interrupt into an I/O error.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted");
                }
            }
            // Read from the ring buffer (capped to a single contiguous segment).
            int contiguous = Math.min(len, Math.min(count, buf.length - head));
            System.arraycopy(buf, head, dst, off, contiguous);
            head = (head + contiguous) % buf.length;
            count -= contiguous;
            // The buffer shrinks back to the initial size only when fully drained and larger than
            // 2 MiB.
            if (count == 0 && buf.length > SHRINK_ABOVE_BYTES) {
                buf = new byte[initialCapacity];
                head = 0;
                warned = false;
            }
            return contiguous;
        }

        /** Channel side closed: data already queued is still delivered, then EOF. */
        private synchronized void finish() {
            eof = true;
            notifyAll();
        }

        /** Reading side closed: the whole backlog is released immediately. */
        synchronized void close() {
            closed = true;
            // Dropping the buffer frees the backlog at once. Any later put throws.
            buf = NONE;
            head = 0;
            count = 0;
            notifyAll();
        }
    }

    /** Channel exit status of an open refused as administratively prohibited. */
    static final int OPEN_ADMINISTRATIVELY_PROHIBITED = 1;

    /**
     * JSch channel rejection carrying the channel's exit status, so callers can
     * tell the failure reasons apart without string matching.
     */
    static final class ForwardException extends JSchException {
        final int reason;

        ForwardException(String message, int reason, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    private final Session via;
    private final Pipe pipe;
    private volatile ChannelDirectTCPIP channel;
    private volatile OutputStream out;

    JumpProxy(Session via, int readTimeout) {
        this.via = via;
        this.pipe = new Pipe(256 * 1024, readTimeout);
    }

    @Override
    public void connect(SocketFactory sf, String host, int port, int timeout) throws Exception {
        ChannelDirectTCPIP c = (ChannelDirectTCPIP) via.getStreamForwarder(host, port);
        channel = c;
        // The sink is set before connect, so data arriving right after the open lands in the pipe.
        c.setOutputStream(pipe.sink);
        out = c.getOutputStream();
        try {
            c.connect(timeout);
        } catch (JSchException e) {
            // The channel's exit status tells why the open failed; -1 means no
            // answer arrived.
            int reason = c.getExitStatus();
            close();
            String why;
            // Codes 1 and 2 follow the SSH channel-open failure reasons.
            if (reason == OPEN_ADMINISTRATIVELY_PROHIBITED) why = "administratively prohibited";
            else if (reason == 2) why = "connect failed";
            else if (reason == -1) why = via.isConnected() ? "timed out" : "session is down";
            else why = "open failed (" + reason + ")";
            throw new ForwardException("direct-tcpip to " + host + ":" + port + ": " + why, reason, e);
        }
    }

    /** Read timeout of the pipe (see {@link Pipe#setReadTimeout}). */
    void setReadTimeout(int readTimeout) {
        pipe.setReadTimeout(readTimeout);
    }

    @Override
    public Socket getSocket() {
        return null;
    }

    @Override
    public InputStream getInputStream() {
        return pipe.source;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() {
        // Discard the pipe's backlog, then disconnect the channel.
        pipe.close();
        ChannelDirectTCPIP c = channel;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Exception ignored) { }
        }
    }
}
