package com.quanonix.rti;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Test helper: starts the web-service stand-in (stubs/web_service.py) the way the README does,
 * on a free loopback port, with its reports in a temporary file.
 */
public class WebService implements AutoCloseable {
    public final int port;
    public final File reports;
    private final Process process;

    public WebService() throws IOException {
        reports = File.createTempFile("reports", ".jsonl");
        reports.delete();
        process = new ProcessBuilder("python3", "stubs/web_service.py", "--port", "0",
                "--reports", reports.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        port = Integer.parseInt(line.substring("listening on ".length()));
    }

    /** The text of the session QR code for a transaction id. */
    public String qrText(String id) {
        return "http://127.0.0.1:" + port + "/download_app?id=" + id;
    }

    /** The reports the service recorded, one JSON object a line. */
    public List<String> reports() throws IOException {
        return reports.exists() ? Files.readAllLines(reports.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    @Override
    public void close() {
        process.destroy();
        reports.delete();
    }
}
