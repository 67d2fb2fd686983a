package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the program on an instance folder with a free HTTP port, for tests of other packages.
 */
public class RunTestAccess {
    private final Run run = new Run();
    private final int port;

    private RunTestAccess(int port) {
        this.port = port;
    }

    /** Starts the program on inst (its config.xml made here, with extra elements after web-server). */
    public static RunTestAccess start(File inst, String... elements) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.write(new File(inst, "config.xml").toPath(), ("<config version=\"1.0\"><web-server><http bind=\"127.0.0.1:"
                + port + "\"/></web-server>" + String.join("", elements) + "</config>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(AppConfig.INST_PROP, inst.getPath());
        RunTestAccess access = new RunTestAccess(port);
        access.run.start();
        return access;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        run.stop();
    }
}
