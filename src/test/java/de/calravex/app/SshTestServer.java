package de.calravex.app;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.forward.RejectAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SSH server on loopback for the tests: password, public key and keyboard-interactive logins,
 * a line echo shell, exec through sh, SFTP under a folder, and forwarding allowed or refused.
 */
final class SshTestServer implements AutoCloseable {
    static final String USER = "calra";
    static final String PASSWORD = "pw";
    final SshServer sshd = SshServer.setUpDefaultServer();
    /**
     * A copy-on-write list, since the authenticator reads it on SSHD threads while a test may be
     * adding to it; entries have the "type base64" form that PublicKeyEntry.toString gives for the
     * offered key.
     */
    private final List<String> authorized = new CopyOnWriteArrayList<>();

    SshTestServer(Path root, int port, boolean forwarding) throws IOException {
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // Given no file, the provider keeps its generated host key in memory only, so every new
        // instance presents a different host key, which otherHostKeyIsRefusedUntilForgotten relies
        // on.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // The default authenticator sends one password prompt and checks the answer with the
        // password authenticator above, so pw passes.
        sshd.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator());
        sshd.setPublickeyAuthenticator((user, key, session) -> authorized.contains(PublicKeyEntry.toString(key)));
        sshd.setShellFactory(channel -> new EchoShell());
        // Each exec request runs the whole command string with the host's sh.
        sshd.setCommandFactory((channel, command) -> new Exec(command));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // SFTP paths resolve under root, so each server's files stay inside its temp folder.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // Refusing forwarding is how a jump hop that allows no forwarding is modelled.
        sshd.setForwardingFilter(forwarding ? AcceptAllForwardingFilter.INSTANCE : RejectAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    int port() {
        return sshd.getPort();
    }

    /** Lets the key of an OpenSSH public key line log in. */
    void authorize(String publicKeyLine) {
        String[] parts = publicKeyLine.split(" ");
        // Only the key type and base64 key are kept, without any trailing comment, to match the
        // authenticator's form; a line with no space throws ArrayIndexOutOfBoundsException.
        authorized.add(parts[0] + " " + parts[1]);
    }

    /** Ssh.connect options with a password login; extra is more JSON members, each led by a comma. */
    String login(String sessionId, String extra) {
        // Values are not escaped, and extra goes just before the closing brace: login("s1",
        // ",\"cols\":100") ends with "password":"pw","cols":100}.
        return "{\"sessionId\":\"" + sessionId + "\",\"host\":\"127.0.0.1\",\"port\":" + port()
                + ",\"username\":\"" + USER + "\",\"authType\":\"password\",\"password\":\"" + PASSWORD + "\"" + extra + "}";
    }

    /** A jump hop through this server, as the connect options name one. */
    String hop(String name) {
        // No authType is given, so the hop falls back to the password default that
        // jumpChainParsing checks.
        return "{\"name\":\"" + name + "\",\"host\":\"127.0.0.1\",\"port\":" + port()
                + ",\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD + "\"}";
    }

    @Override
    public void close() throws IOException {
        // true asks SSHD to stop at once rather than wait for sessions to close.
        sshd.stop(true);
    }

    /** Waits until the session's terminal output holds text. */
    static void awaitTerm(AppHarness app, String sessionId, String text) {
        // All output is rebuilt from every recorded event on each poll, so text that is split
        // across several termData chunks still matches; the events list is locked while it is
        // read.
        AppHarness.pumpUntil(() -> {
            StringBuilder all = new StringBuilder();
            synchronized (app.events) {
                for (JSObject e : app.events) {
                    JSObject d = (JSObject) e.opt("data");
                    if ("termData".equals(e.optString("event")) && sessionId.equals(d.optString("sessionId"))) {
                        // Terminal data arrives base64-encoded and is decoded as UTF-8.
                        all.append(new String(Base64.decode(d.optString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
                    }
                }
            }
            return all.toString().contains(text);
        });
    }

    /** Runs the command with sh and hands back its output and exit code. */
    private static final class Exec implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        Exec(String command) {
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                try {
                    // Output reaches the channel only after the process exits, standard output
                    // first, then errors and the exit code; if the process cannot start, the exit
                    // is 255 with the exception text.
                    Process p = new ProcessBuilder("sh", "-c", command).start();
                    int code = p.waitFor();
                    out.write(p.getInputStream().readAllBytes());
                    out.flush();
                    err.write(p.getErrorStream().readAllBytes());
                    err.flush();
                    exit.onExit(code);
                } catch (Exception e) {
                    exit.onExit(255, String.valueOf(e));
                }
            }).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }

    /** Says "ready COLSxROWS", then echoes each line and the new size on a resize; "exit" ends it. */
    private static final class EchoShell implements Command {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            // A window-change request raises WINCH, and the listener reads COLUMNS and LINES again
            // from env, so it reports the size after the change.
            env.addSignalListener((ch, signal) -> say("size " + size(env)), Signal.WINCH);
            say("ready " + size(env));
            // Input is read on its own thread so that start returns to SSHD at once.
            new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    // Reading stops at the line exit or at end of input; either way the shell then
                    // reports exit code 0.
                    for (String line; (line = r.readLine()) != null && !line.equals("exit"); ) say("echo " + line);
                } catch (IOException ignored) { }
                exit.onExit(0);
            }).start();
        }

        private static String size(Environment env) {
            return env.getEnv().get(Environment.ENV_COLUMNS) + "x" + env.getEnv().get(Environment.ENV_LINES);
        }

        /**
         * Synchronized because the WINCH listener and the reader thread both write to out; each
         * message ends in CRLF.
         */
        private synchronized void say(String text) {
            try {
                out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) { }
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
