/*
 * Checks a fixed HTTPS endpoint for update metadata, downloads the advertised APK into the app
 * cache with resumable retries, and accepts it only after hash, size, package, version, SDK and
 * signer checks. check() reads bounded JSON into an UpdateInfo, and download() hands that object
 * to transfer(). transfer() fills a ".part" file, then verify() checks it before it is renamed to
 * its hash-based final name. A cached file that already passes verify() is returned without any
 * network access. The hash-and-size check is shared by the resume path, the end of each transfer
 * and verify().
 */
package cn.belnevex.suibo.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateClient {
  /**
   * open() rejects any URL whose scheme is not https or whose host differs from the one here, so
   * this constant must keep that host.
   */
  public static final String UPDATE_URL = "https://app.suibo.example/suibo/update.json";
  /**
   * Connect and read timeout for every connection from open(); transfer() raises the read timeout
   * to 30 seconds for the APK body.
   */
  private static final int TIMEOUT_MS = 10_000;
  private static final int BUFFER_SIZE = 8 * 1024;

  private UpdateClient() {}

  public static long currentCode(Context context) throws PackageManager.NameNotFoundException {
    PackageInfo info = packageInfo(context, 0);
    // getLongVersionCode exists from API 28; older devices fall back to the int versionCode, and
    // verify() requires an update to be strictly above this value.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  public static String currentName(Context context) throws PackageManager.NameNotFoundException {
    return packageInfo(context, 0).versionName;
  }

  /**
   * Any status other than 200 fails, including redirects because open() does not follow them; the
   * body is capped at MAX_JSON_BYTES before parsing, and the connection is closed whether parsing
   * succeeds or throws.
   */
  public static UpdateInfo check() throws Exception {
    HttpURLConnection connection = open(UPDATE_URL);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("update check failed");
      }
      return UpdateInfo.parse(readBounded(connection.getInputStream(), UpdateInfo.MAX_JSON_BYTES));
    } finally {
      connection.disconnect();
    }
  }

  public static File download(Context context, UpdateInfo update, Progress progress) throws Exception {
    if (update == null) {
      throw new IllegalArgumentException("missing update metadata");
    }
    File directory = new File(context.getCacheDir(), "suibo-updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("cannot prepare update cache");
    }
    File target = new File(directory, update.sha256 + ".apk");
    // A cached file is reused only if the full verify() passes; otherwise control falls through to
    // a fresh download that later replaces it.
    if (target.isFile()) {
      try {
        verify(context, target, update);
        return target;
      } catch (Exception cached) {
        // Replace only after the cached file fails package-manager verification.
      }
    }
    // Bytes land in a ".part" sibling so an unfinished or unverified file never carries the final
    // name; a part left by an earlier call is resumed by transfer().
    File partial = new File(directory, target.getName() + ".part");
    transfer(update, partial, progress, UpdateClient::open);
    try {
      verify(context, partial, update);
    } catch (Exception failed) {
      // A rejected part is deleted so the next call starts from zero instead of resuming bad
      // bytes.
      partial.delete();
      throw failed;
    }
    // File.renameTo is not guaranteed to replace an existing file, so a stale cached copy is
    // removed first.
    if (target.exists() && !target.delete()) {
      throw new IOException("cannot replace update cache");
    }
    if (!partial.renameTo(target)) {
      throw new IOException("cannot finalize update");
    }
    return target;
  }

  /**
   * Makes up to four requests, each resuming from the current part length; an InvalidDownload
   * deletes the part and stops at once, while other IOExceptions are retried after a backoff;
   * download() supplies open() as the connection source.
   */
  static void transfer(UpdateInfo update, File partial, Progress progress,
      ConnectionFactory connections) throws Exception {
    IOException lastRecoverable = null;
    for (int requestAttempt = 0; requestAttempt < 4; requestAttempt++) {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("download cancelled");
      }
      long resumeAt = partial.isFile() ? partial.length() : 0;
      // A part longer than the expected size cannot be a prefix of the APK, so it is discarded and
      // the download restarts at 0.
      if (resumeAt > update.size) {
        if (!partial.delete()) {
          throw new IOException("cannot reset partial update");
        }
        resumeAt = 0;
      }
      if (progress != null) {
        progress.onProgress(resumeAt, update.size);
      }
      // A part already at full length needs no request; if its hash is wrong the bytes are bad, so
      // it is deleted and InvalidDownload ends the retries.
      if (resumeAt == update.size) {
        try {
          verifyHashAndSize(partial, update);
          return;
        } catch (IOException staleHash) {
          partial.delete();
          throw new InvalidDownload("update hash mismatch");
        }
      }

      HttpURLConnection connection = null;
      try {
        connection = connections.open(update.apkUrl);
        connection.setReadTimeout(30_000);
        // Asking for identity encoding keeps the byte counts, Content-Length and Content-Range in
        // terms of the raw file on disk.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (resumeAt > 0) {
          // For example, with 1000 bytes on disk this asks for "bytes=1000-", the rest of the
          // file.
          connection.setRequestProperty("Range", "bytes=" + resumeAt + "-");
        }
        int status = connection.getResponseCode();
        // 416 means the server will not serve from this offset; the part is deleted and the loop
        // continues without backoff, using up one attempt and restarting at 0.
        if (status == 416 && resumeAt > 0) {
          if (!partial.delete()) {
            throw new IOException("cannot reset partial update");
          }
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
          // 408, 429 and 5xx become plain IOExceptions and are retried; every other status,
          // including 3xx, is an InvalidDownload.
          if (status == 408 || status == 429 || status >= 500) {
            throw new IOException("temporary update server failure");
          }
          throw new InvalidDownload("update server rejected download");
        }

        // A 200 answer carries the whole file even if a range was requested, so offset stays 0 and
        // the stream below truncates the part.
        long offset = 0;
        // With size 5000 and resumeAt 1000, only "bytes 1000-4999/5000" is accepted; the write
        // then appends after the existing 1000 bytes.
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          String contentRange = connection.getHeaderField("Content-Range");
          Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
              .matcher(contentRange == null ? "" : contentRange);
          if (!range.matches() || Long.parseLong(range.group(1)) != resumeAt
              || Long.parseLong(range.group(2)) != update.size - 1
              || Long.parseLong(range.group(3)) != update.size) {
            throw new InvalidDownload("invalid update byte range");
          }
          offset = resumeAt;
        }
        long contentLength = connection.getContentLengthLong();
        // A length of -1 means unknown and is allowed; otherwise it must equal the remaining
        // bytes, 4000 in the example above.
        if (contentLength >= 0 && contentLength != update.size - offset) {
          throw new InvalidDownload("invalid update size");
        }

        try (InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(partial, offset > 0)) {
          byte[] buffer = new byte[BUFFER_SIZE];
          int read;
          while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException("download cancelled");
            }
            // The total is checked before writing, so more than size bytes never reach the disk.
            offset += read;
            if (offset > update.size) {
              throw new InvalidDownload("download exceeds expected size");
            }
            output.write(buffer, 0, read);
            if (progress != null) {
              progress.onProgress(offset, update.size);
            }
          }
        }
        // An early end of stream is retryable; the next attempt resumes from the bytes already
        // written.
        if (offset != update.size) {
          throw new IOException("update connection interrupted");
        }
        try {
          verifyHashAndSize(partial, update);
        } catch (IOException staleHash) {
          partial.delete();
          throw new InvalidDownload("update hash mismatch");
        }
        return;
      } catch (InvalidDownload invalid) {
        partial.delete();
        throw invalid;
      } catch (IOException failure) {
        lastRecoverable = failure;
        // Cancellation arrives as InterruptedIOException and is rethrown; SocketTimeoutException
        // is a subclass that signals a stalled connection, so it is kept for a retry.
        if (failure instanceof InterruptedIOException
            && !(failure instanceof SocketTimeoutException)) {
          throw failure;
        }
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
      if (requestAttempt < 3) {
        // After attempts 0, 1 and 2 this waits 4, 8 and 16 ticks of 250 ms (1, 2 and 4 seconds),
        // reporting on-disk progress each tick; an interrupt ends the wait via
        // InterruptedException.
        for (int backoff = 0; backoff < (4 << requestAttempt); backoff++) {
          if (progress != null) {
            progress.onProgress(partial.length(), update.size);
          }
          Thread.sleep(250);
        }
      }
    }
    // lastRecoverable is null only when no attempt recorded an IOException, which happens when
    // every attempt ended in a 416 reset.
    throw lastRecoverable == null ? new IOException("update download interrupted") : lastRecoverable;
  }

  /**
   * Hash and size are checked before the package manager parses the APK; the package must then
   * match this app's name, the metadata's version and minSdk, run on this device, be newer than
   * the installed build and share its signer set.
   */
  public static void verify(Context context, File apk, UpdateInfo update) throws Exception {
    if (update == null || apk == null) {
      throw new IllegalArgumentException("missing update");
    }
    verifyHashAndSize(apk, update);
    PackageManager manager = context.getPackageManager();
    // Signer data lands in signingInfo from API 28 and in signatures before it; sameCurrentSigners
    // reads the field matching the same version check.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
    if (archive == null || archive.applicationInfo == null) {
      throw new SecurityException("invalid update package");
    }
    long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archive.getLongVersionCode() : archive.versionCode;
    if (!context.getPackageName().equals(archive.packageName)
        || archiveCode != update.versionCode
        || !update.versionName.equals(archive.versionName)
        || Build.VERSION.SDK_INT < update.minSdk
        || archive.applicationInfo.minSdkVersion != update.minSdk
        || update.versionCode <= currentCode(context)
        || !sameCurrentSigners(installed, archive)) {
      throw new SecurityException("invalid update package");
    }
  }

  private static PackageInfo packageInfo(Context context, int extraFlags) throws PackageManager.NameNotFoundException {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), extraFlags);
  }

  /**
   * The scheme and host are checked before connecting, and with redirects disabled a response
   * cannot move the request to another host.
   */
  private static HttpURLConnection open(String value) throws IOException {
    URL url = new URL(value);
    if (!"https".equals(url.getProtocol()) || !"app.suibo.example".equals(url.getHost())) {
      throw new IOException("invalid update endpoint");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    connection.setUseCaches(false);
    return connection;
  }

  private static byte[] readBounded(InputStream stream, int maximum) throws IOException {
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[BUFFER_SIZE];
      int total = 0;
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        // The limit is checked before writing, so a body of exactly maximum bytes is accepted and
        // one byte more fails.
        if (total > maximum) {
          throw new IOException("metadata too large");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private static void verifyHashAndSize(File apk, UpdateInfo update) throws IOException {
    // The cheap length check runs first so a file of the wrong size is never hashed.
    if (!apk.isFile() || apk.length() != update.size) {
      throw new IOException("cached update invalid");
    }
    try (InputStream input = new FileInputStream(apk)) {
      MessageDigest digest = sha256();
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
      if (!MessageDigest.isEqual(digest.digest(), hex(update.sha256))) {
        throw new IOException("cached update hash mismatch");
      }
    }
  }

  /**
   * Every Java platform must provide SHA-256; the checked exception is wrapped only to match
   * callers' IOException signatures.
   */
  private static MessageDigest sha256() throws IOException {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (Exception impossible) {
      throw new IOException(impossible);
    }
  }

  /**
   * Turns 64 hex digits into 32 bytes, two digits per byte, so "ff" gives (byte) 255, which is -1;
   * short or non-hex input surfaces as IOException.
   */
  private static byte[] hex(String value) throws IOException {
    byte[] bytes = new byte[32];
    for (int index = 0; index < bytes.length; index++) {
      try {
        bytes[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
      } catch (Exception invalid) {
        throw new IOException(invalid);
      }
    }
    return bytes;
  }

  /**
   * Compares the two sides as sets of encoded certificates, so order and duplicates do not matter;
   * a missing or empty side gives false.
   */
  private static boolean sameCurrentSigners(PackageInfo current, PackageInfo archive) {
    Signature[] expected;
    Signature[] actual;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (current.signingInfo == null || archive.signingInfo == null) {
        return false;
      }
      expected = current.signingInfo.getApkContentsSigners();
      actual = archive.signingInfo.getApkContentsSigners();
    } else {
      expected = current.signatures;
      actual = archive.signatures;
    }
    if (expected == null || actual == null || expected.length == 0 || actual.length == 0) {
      return false;
    }
    Set<ByteArray> expectedSet = new HashSet<>();
    Set<ByteArray> actualSet = new HashSet<>();
    for (Signature signature : expected) {
      expectedSet.add(new ByteArray(signature.toByteArray()));
    }
    for (Signature signature : actual) {
      actualSet.add(new ByteArray(signature.toByteArray()));
    }
    return expectedSet.equals(actualSet);
  }

  /**
   * Called on the downloading thread with bytes on disk and the expected size; completed can drop
   * back to 0 after a reset.
   */
  public interface Progress {
    void onProgress(long completed, long total);
  }

  interface ConnectionFactory {
    HttpURLConnection open(String url) throws IOException;
  }

  /**
   * Marks a failure that must not be retried; transfer() deletes the part before rethrowing it.
   */
  private static final class InvalidDownload extends IOException {
    InvalidDownload(String message) {
      super(message);
    }
  }

  /**
   * Wraps a byte array so HashSet compares certificates by content rather than by array identity.
   */
  private static final class ByteArray {
    private final byte[] value;

    ByteArray(byte[] value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ByteArray && Arrays.equals(value, ((ByteArray) other).value);
    }

    @Override
    public int hashCode() {
      return Arrays.hashCode(value);
    }
  }
}
