package com.elralor.asuite;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What ASuiteService keeps queued in ASuite_json.txt, read once its worker has rewritten the file. */
public final class QueuedReports {

    private QueuedReports() {
    }

    public static JSONArray of(ASuiteService service) throws Exception {
        if (service.worker != null) {
            service.worker.join(5000);
        }
        File file = service.getFileStreamPath("ASuite_json.txt");
        return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }
}
