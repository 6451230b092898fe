/*
 * Downloads the two fixed-size files of a speech model over HTTPS into a staging directory in
 * no-backup storage, resuming partial files with Range requests, checking each file's length and
 * SHA-256, then moving the whole directory into place at once. A single-thread executor runs
 * downloads and removals one at a time. Synchronized entry points and the volatile busy, paused
 * and recognizing flags keep download, removal and recognition from overlapping. The worker keeps
 * status updated with a user-facing message, and a pause request takes effect at the worker's next
 * network check.
 */
package com.cyravan.termitchat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/** Resumable, integrity-checked storage for the on-device Russian model. */
final class LocalVoiceModel {
    /**
     * Names both the final directory and the staging directory with the .download suffix, so
     * partial data never looks installed.
     */
    private static final String RELEASE = "gigaam-v3-ctc-int8-4fb5407";
    private static final String SOURCE =
            "https://huggingface.co/csukuangfj/sherpa-onnx-nemo-ctc-punct-giga-am-v3-russian-2025-12-16/resolve/4fb5407ff028a69fec516cdf4c10fac9ddea7c16/";
    // Free space kept in addition to the still missing model bytes.
    private static final long DISK_RESERVE = 8L * 1024 * 1024;
    /**
     * Each asset pairs a file name with its exact byte length and its expected SHA-256 in hex.
     */
    private static final Asset[] ASSETS = {
            new Asset("model.int8.onnx", 224_893_661,
                    "d5fea8df94263c285e54b21e5774b707c707192d3bdbeffd7b1eb07fb6743b35"),
            new Asset("tokens.txt", 2007,
                    "142de7570b3de5b3035ce111a89c228e80e6085273731d944093ddf24fa539cd"),
    };
    /**
     * 224,893,661 + 2,007 = 224,895,668 bytes.
     */
    static final long MODEL_BYTES = ASSETS[0].bytes + ASSETS[1].bytes;

    private static LocalVoiceModel instance;
    private final ConnectivityManager network; private final java.io.File incoming, ready, root;
    private final java.util.concurrent.ExecutorService worker =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker thread writes these and other threads read them; busy covers
     * both a download and a removal.
     */
    private volatile boolean busy, paused, recognizing; private volatile String status = "";

    private LocalVoiceModel(Context context) {
        network = context.getSystemService(ConnectivityManager.class);
        root = new java.io.File(context.getNoBackupFilesDir(), "local-models");
        incoming = new java.io.File(root, RELEASE + ".download");
        ready = new java.io.File(root, RELEASE);
    }

    /**
     * Holds the application context, so the singleton keeps no reference to the caller's context.
     */
    static synchronized LocalVoiceModel get(Context context) {
        if (instance == null) instance = new LocalVoiceModel(context.getApplicationContext());
        return instance;
    }

    /**
     * Only lengths are checked here; hashes are checked before the staging directory is moved into
     * place.
     */
    boolean installed() {
        for (Asset asset : ASSETS) {
            java.io.File file = new java.io.File(ready, asset.name);
            if (!file.isFile() || file.length() != asset.bytes) return false;
        }
        return true;
    }

    /**
     * Each staging file is capped at its expected length, so a 3000-byte leftover tokens file
     * counts as 2007.
     */
    long downloadedBytes() {
        if (installed()) return MODEL_BYTES;
        long total = 0; for (Asset asset : ASSETS) {
            total += Math.min(asset.bytes, new java.io.File(incoming, asset.name).length());
        }
        return total;
    }

    /**
     * Measures the volume of the no-backup directory, which exists even before root is created.
     */
    long availableBytes() { return root.getParentFile().getUsableSpace(); }
    boolean busy() { return busy; }
    boolean recognizing() { return recognizing; }
    String status() { return status; }

    /**
     * Reserves the installed model for one recognition; the recognizing flag blocks download and
     * remove until closeAfterRecognition.
     */
    synchronized java.io.File openForRecognition() {
        if (busy || recognizing || !installed()) return null;
        recognizing = true; return ready;
    }

    synchronized void closeAfterRecognition() { recognizing = false; }

    /**
     * Returns at once and does nothing if busy, recognizing or already installed; paused is reset
     * so an earlier pause does not stop the new run.
     */
    synchronized void download(boolean allowMobileData) {
        if (busy || recognizing || installed()) return;
        busy = true; paused = false; status = "Готовим загрузку…";
        worker.execute(() -> {
            try {
                java.nio.file.Files.createDirectories(incoming.toPath());
                // Only missing bytes are counted: with 100,000,000 bytes staged, 124,895,668 bytes
                // plus the 8 MiB reserve must be free.
                long missing = MODEL_BYTES - downloadedBytes();
                if (availableBytes() < missing + DISK_RESERVE) {
                    status = "Недостаточно места. Освободите место и продолжите.";
                    return;
                }
                // A file that fails its check is deleted alone, so the other staged file keeps its
                // progress.
                for (Asset asset : ASSETS) {
                    java.io.File file = new java.io.File(incoming, asset.name);
                    transfer(asset, file, allowMobileData);
                    status = "Проверяем файлы…";
                    if (!verified(file, asset)) {
                        java.nio.file.Files.deleteIfExists(file.toPath());
                        status = "Не удалось проверить файл. Повторите загрузку.";
                        return;
                    }
                }
                // A pause that arrives after the last transfer still stops before install.
                if (paused) throw new InterruptedException("paused");
                // Moving the directory atomically means installed() sees either no files or both.
                java.nio.file.Files.move(incoming.toPath(), ready.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                status = "Модель установлена.";
            } catch (InterruptedException error) {
                // InterruptedException is used as a signal: the message "network" from
                // requireNetwork selects the connectivity hint, and any other message selects the
                // pause text.
                status = error.getMessage().equals("network")
                        ? "Подключитесь к Wi-Fi или разрешите мобильную сеть, затем продолжите."
                        : "Загрузка на паузе. Загруженная часть сохранена.";
            } catch (Exception error) {
                // Other failures, such as I/O or HTTP errors, report a pause if one was requested
                // and otherwise a hint to resume later.
                status = paused ? "Загрузка на паузе. Загруженная часть сохранена."
                        : "Загрузка прервалась. Продолжите, когда появится связь.";
            } finally { busy = false; }
        });
    }

    /**
     * Only sets the flag; the worker stops at its next requireNetwork check, before each transfer
     * or after each read buffer.
     */
    void pause() { if (busy) { paused = true; status = "Останавливаем загрузку…"; } }

    /**
     * Deletes the known files in both directories, then the directories; a directory that still
     * holds other files makes the delete throw, which reports a failure.
     */
    synchronized void remove() {
        if (busy || recognizing) return; busy = true;
        worker.execute(() -> {
            try {
                for (java.io.File directory : new java.io.File[] {ready, incoming}) {
                    for (Asset asset : ASSETS) {
                        java.nio.file.Files.deleteIfExists(
                                new java.io.File(directory, asset.name).toPath());
                    }
                    java.nio.file.Files.deleteIfExists(directory.toPath());
                }
                status = "Файлы модели удалены.";
            } catch (IOException e) {
                status = "Не удалось удалить файлы модели. Попробуйте ещё раз.";
            } finally { busy = false; }
        });
    }

    /**
     * A pause is checked first; then the active network must have internet, and Wi-Fi unless
     * mobile data is allowed.
     */
    private void requireNetwork(boolean allowMobileData) throws InterruptedException {
        if (paused) throw new InterruptedException("paused");
        NetworkCapabilities capabilities = network == null ? null
                : network.getNetworkCapabilities(network.getActiveNetwork());
        if (capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || (!allowMobileData && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
            throw new InterruptedException("network");
        }
    }

    private void transfer(Asset asset, java.io.File out, boolean allowMobileData)
            throws IOException, InterruptedException {
        // The current length of the staging file is the resume point.
        long offset = out.length();
        // A complete file is skipped without any network check.
        if (out.exists() && offset == asset.bytes) return;
        requireNetwork(allowMobileData);
        // A leftover longer than expected is deleted and fetched again from zero.
        if (offset > asset.bytes) { java.nio.file.Files.delete(out.toPath()); offset = 0; }
        status = "Загружаем файлы…";
        HttpURLConnection connection = connect(asset, offset);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // For tokens resumed at offset 1000 this must read "bytes 1000-2006/2007".
                String expected = "bytes " + offset + "-" + (asset.bytes - 1) + "/" + asset.bytes;
                if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("unexpected range");
                }
                if (offset > 0) status = "Продолжаем загрузку…";
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the server ignored Range, so offset resets and the file is
                // overwritten from the start.
                if (offset > 0) status = "Источник начал загрузку файла заново.";
                offset = 0;
            } else throw new IOException("unexpected HTTP status");
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.FileOutputStream output = new java.io.FileOutputStream(out, offset > 0)) {
                byte[] buffer = new byte[128 * 1024];
                int read; while ((read = input.read(buffer)) != -1) {
                    // Network and pause are checked after each buffer of up to 128 KiB, and growth
                    // past the expected length aborts before writing.
                    requireNetwork(allowMobileData); offset += read;
                    if (offset > asset.bytes) throw new IOException("model exceeds expected size");
                    output.write(buffer, 0, read);
                }
                // Flushed to disk before the length check and hash so both see the stored bytes.
                output.getFD().sync();
            }
            if (out.length() != asset.bytes) throw new IOException("model is incomplete");
        } finally { connection.disconnect(); }
    }

    /**
     * Redirects are followed by hand so each hop's scheme and host are checked; at most 6 requests
     * are made.
     */
    private static HttpURLConnection connect(Asset asset, long offset) throws IOException {
        URL url = new URL(SOURCE + asset.name + "?download=true");
        for (int redirects = 0; redirects < 6; redirects++) {
            String host = url.getHost();
            // Only HTTPS URLs on the allowed host and subdomain suffixes are contacted, including
            // after redirects.
            if (!"https".equals(url.getProtocol())
                    || !(host.equals("huggingface.co") || host.endsWith(".huggingface.co")
                            || host.endsWith(".hf.co"))) {
                throw new IOException("unexpected model host");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12_000);
            // Identity encoding keeps byte counts and Range offsets in raw file bytes.
            connection.setReadTimeout(12_000); connection.setRequestProperty("Accept-Encoding", "identity");
            // The Range header is sent again on every hop.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int code; try { code = connection.getResponseCode(); } catch (IOException e) {
                connection.disconnect(); throw e;
            }
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location"); connection.disconnect();
                if (location == null) throw new IOException("empty redirect");
                // A relative Location is resolved against the current URL.
                url = new URL(url, location);
            } else return connection;
        }
        throw new IOException("model redirects exceeded");
    }

    private static boolean verified(java.io.File file, Asset asset) throws Exception {
        // The cheap length check runs first; the whole file is then streamed through the digest.
        if (file.length() != asset.bytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream input = new DigestInputStream(
                java.nio.file.Files.newInputStream(file.toPath()), digest)) {
            byte[] buffer = new byte[128 * 1024];
            while (input.read(buffer) != -1) {
            }
        }
        // Two hex characters give one byte, so the 64-character string fills 32 bytes; "ff"
        // becomes (byte) 255, which is -1.
        byte[] expected = new byte[32];
        for (int index = 0; index < expected.length; index++) {
            int start = index * 2;
            expected[index] = (byte) Integer.parseInt(asset.sha256.substring(start, start + 2), 16);
        }
        return MessageDigest.isEqual(expected, digest.digest());
    }

    private static final class Asset {
        final String name; final long bytes; final String sha256;

        Asset(String name, long bytes, String sha256) {
            this.name = name; this.bytes = bytes; this.sha256 = sha256;
        }
    }
}
