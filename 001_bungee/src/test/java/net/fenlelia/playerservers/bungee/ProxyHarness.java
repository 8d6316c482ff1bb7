package net.fenlelia.playerservers.bungee;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;

import net.md_5.bungee.StandInProxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the proxy stand-in in a folder with the packaged plugin jar in plugins/, as the README's start does,
 * records what it prints, and reaches the plugin's members by reflection (its classes live in the plugin's
 * own class loader).
 */
public class ProxyHarness implements AutoCloseable {
    /**
     * The build must set plugin.jar; without it new File(null) throws and the class fails to load.
     */
    public static final File JAR = new File(System.getProperty("plugin.jar"));

    public final File folder;
    public final File data;
    public StandInProxy proxy;
    public Object pl;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    public ProxyHarness(File folder, boolean onlineMode) throws IOException {
        this.folder = folder;
        data = new File(folder, "plugins/PlayerServers");
        data.mkdirs();
        // Copying without replace throws when the jar is already there, so each harness needs its
        // own folder.
        Files.copy(JAR.toPath(), new File(folder, "plugins/PlayerServers.jar").toPath());
        // The proxy's own config.yml sits in the proxy folder, not in the plugin's data folder.
        Files.write(new File(folder, "config.yml").toPath(), ("default_server: lobby\nonline_mode: " + onlineMode + "\n").getBytes());
    }

    public ProxyHarness start() throws Exception {
        // The real stdout is kept to echo into and to restore on close.
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array write, so both sinks get them.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                stdout.write(b, off, len);
                // Proxy threads print while tests read the output, so both sides lock the buffer.
                synchronized (out) {
                    out.write(b, off, len);
                }
            }
        }, true));
        proxy = StandInProxy.start(folder);
        // The plugin's classes belong to its own class loader, so it is held as Object and reached
        // through call.
        pl = proxy.getPluginManager().getPlugin("PlayerServers");
        return this;
    }

    public String output() {
        synchronized (out) {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Waits up to 30 s until the output holds the text that many times. */
    public void waitFor(String text, int times) throws InterruptedException {
        // 300 checks 100 ms apart make the 30 s.
        for (int i = 0; i < 300 && count(text) < times; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(text) >= times, "not printed " + times + " times: " + text);
    }

    private int count(String text) {
        String all = output();
        // Counts non-overlapping occurrences: "ab" in "abxab" removes 4 of 5 chars, and 4 / 2 = 2.
        return (all.length() - all.replace(text, "").length()) / text.length();
    }

    /** Writes a file of the plugin's data folder. */
    public File write(String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8);
    }

    /** A resource of the plugin jar. */
    public static String resource(String name) throws IOException {
        try (JarFile jar = new JarFile(JAR)) {
            return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls the public method of that name whose parameters take the arguments, else reads the public field. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // getMethods covers public methods, inherited ones too. Its order is unspecified, so when
        // several overloads fit, which one runs is not fixed.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                return m.invoke(target, args);
            }
        }
        // With no fitting method, a public field is read; NoSuchFieldException is thrown when
        // there is neither.
        return target.getClass().getField(name).get(target);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            // wrap turns a primitive parameter into its box, so an Integer argument fits an int. A
            // null argument fits any parameter.
            if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        // Works even when start never ran. The proxy ends before stdout is restored, so its last
        // output is still recorded.
        if (proxy != null) {
            proxy.end();
        }
        if (stdout != null) {
            System.setOut(stdout);
        }
    }
}
