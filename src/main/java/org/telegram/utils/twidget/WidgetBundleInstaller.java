package org.telegram.utils.twidget;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Process;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Installs and integrity-checks the widget sandbox JavaScript bundle.
 * <p>
 * Reads 'manifest.txt' from the application assets, checks whether the folder named
 * after the manifest hash is already extracted and, if not, extracts the bundle from
 * the assets via {@link AssetManager}, verifying each file with its SHA-256 checksum.
 */
public abstract class WidgetBundleInstaller {

    /** Cached reference to the locally extracted bundle directory. */
    private static File cacheDir;

    /** Background executor for asynchronous sandbox disk operations. */
    final static ExecutorService ioExecutor = Executors.newFixedThreadPool(2, runnable -> {
        // setThreadPriority applies to the calling thread, so it must run inside the new thread.
        final Thread thread = new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "widget-sandbox-io");
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Ensures the JS bundle is extracted and available locally.
     * <p>
     * Logic lifecycle:
     * 1. Reads the local "WidgetSandbox/manifest.txt" via {@link AssetManager}.
     * 2. Computes a SHA-256 hash prefix to name a unique extraction folder.
     * 3. If the extracted directory already contains a "ready" marker, reuses it.
     * 4. If not extracted, copies files to {@link File} directory, checking each file SHA-256.
     *
     * @param ctx Application or activity {@link Context}.
     * @return The uniquely hashed {@link File} directory containing the JS bundle.
     * @throws IOException if asset I/O or file creation fails.
     * @throws NoSuchAlgorithmException if the JVM doesn't support SHA-256.
     */
    public static synchronized File ensureBundleExtracted(Context ctx) throws IOException, NoSuchAlgorithmException {
        // Memoized under the class lock; concurrent first calls extract only once.
        if (cacheDir != null) {
            return cacheDir;
        }

        AssetManager assets = ctx.getApplicationContext().getAssets();
        String manifest;
        try (InputStream manifestIn = assets.open("WidgetSandbox/manifest.txt")) {
            manifest = readStreamAsString(manifestIn);
        }

        // Compute SHA-256 of the manifest to identify the extraction version
        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
        byte[] manifestHash = hasher.digest(manifest.getBytes(StandardCharsets.UTF_8));
        StringBuilder hashBld = new StringBuilder();
        // The first 12 digest bytes give a 24-char hex folder name, so a changed manifest extracts
        // into a new folder.
        for (int i = 0; i < 12; i++) {
            hashBld.append(String.format("%02x", manifestHash[i] & 0xFF));
        }

        // Resolve or create the unique cache folder
        File filesRoot = new File(ctx.getFilesDir(), "widget-sandbox/" + hashBld);
        File readyFile = new File(filesRoot, "ready");
        // Without the marker every listed file is extracted again, overwriting partial output from
        // an earlier failed run.
        if (!readyFile.isFile()) {
            String[] tokens = manifest.split("\n");
            for (String token : tokens) {
                if (token.isEmpty()) continue;
                // Each non-empty line is "<hex digest> <path>"; the limit of 2 lets the path
                // contain spaces.
                String[] pair = token.split(" ", 2);
                String relPath = pair[1];
                // Paths must stay inside filesRoot.
                if (relPath.contains("..") || relPath.startsWith("/")) {
                    throw new IllegalArgumentException("Invalid bundle path");
                }
                File targetFile = new File(filesRoot, relPath);
                if (!targetFile.getParentFile().isDirectory() && !targetFile.getParentFile().mkdirs()) {
                    throw new IllegalStateException("Cannot create bundle directory");
                }

                // Extract the individual file while simultaneously verifying its SHA-256
                MessageDigest fileHasher = MessageDigest.getInstance("SHA-256");
                // The file is written before its digest is checked; on a mismatch it stays on
                // disk, but the ready marker is never written.
                try (InputStream in = assets.open("WidgetSandbox/WidgetJS/" + relPath); FileOutputStream out = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        fileHasher.update(buffer, 0, read);
                        out.write(buffer, 0, read);
                    }
                }

                // Verify match, throw if there is a tampering mismatch
                StringBuilder fileHashBld = new StringBuilder();
                for (byte b : fileHasher.digest()) {
                    // Lowercase hex, so manifest digests must be lowercase to match.
                    fileHashBld.append(String.format("%02x", b & 0xFF));
                }
                if (!pair[0].equals(fileHashBld.toString())) {
                    throw new IllegalStateException("Bundle checksum mismatch: " + relPath);
                }
            }

            // Mark the extraction as finished and valid
            try (FileOutputStream out = new FileOutputStream(readyFile)) {
                out.write(1);
            }
        }
        // Set only after success; a throwing call leaves it null so the next call retries.
        cacheDir = filesRoot;
        return cacheDir;
    }

    /**
     * Helper to read an entire {@link InputStream} into a UTF-8 string.
     *
     * @param in The stream to read from.
     * @return The read string.
     * @throws IOException on I/O failure.
     */
    @NonNull
    static String readStreamAsString(@NonNull InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x4000];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bout.write(buffer, 0, count);
        }
        return new String(bout.toByteArray(), StandardCharsets.UTF_8);
    }
}
