/*
 * Parses update metadata from JSON into immutable fields and rejects anything outside strict type,
 * range and format rules. parse(byte[]) caps the size and decodes UTF-8 strictly, then reads each
 * field through string() or number(). validateUrl() ties the APK URL to one host and to a path
 * built from the already checked version name. Field failures all raise IllegalArgumentException
 * with the same message, and toJson() writes the fields back with the schema and application id
 * that parse() demands.
 */
package cn.belnevex.suibo.update;

import cn.belnevex.suibo.BuildConfig;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Strict minimal update metadata. */
public final class UpdateInfo {
  public static final long MAX_APK_BYTES = 80L * 1024L * 1024L;
  public static final int MAX_JSON_BYTES = 64 * 1024;
  private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}");
  private static final Pattern SHA256 = Pattern.compile("[0-9a-fA-F]{64}");

  public final long versionCode;
  public final String versionName;
  public final String apkUrl;
  public final String sha256;
  public final long size;
  public final int minSdk;
  public final String notes;

  private UpdateInfo(long versionCode, String versionName, String apkUrl, String sha256,
      long size, int minSdk, String notes) {
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.apkUrl = apkUrl;
    // Lowercasing makes the cache file name in download() the same whichever hex case the metadata
    // used.
    this.sha256 = sha256.toLowerCase(java.util.Locale.ROOT);
    this.size = size;
    this.minSdk = minSdk;
    this.notes = notes;
  }

  public String toJson() throws Exception {
    return new JSONObject()
        .put("schema", 1)
        .put("applicationId", BuildConfig.APPLICATION_ID)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("apkUrl", apkUrl)
        .put("sha256", sha256)
        .put("size", size)
        .put("minSdk", minSdk)
        .put("notes", notes)
        .toString();
  }

  public static UpdateInfo parse(String json) throws Exception {
    return parse(json.getBytes(StandardCharsets.UTF_8));
  }

  public static UpdateInfo parse(byte[] bytes) throws Exception {
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_JSON_BYTES) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    String json;
    try {
      // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
      json = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(java.nio.ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException invalid) {
      throw new IllegalArgumentException("invalid update metadata", invalid);
    }
    // Keys that are not read below are ignored.
    JSONObject object = new JSONObject(json);
    number(object, "schema", 1, 1);
    string(object, "applicationId", BuildConfig.APPLICATION_ID);
    long code = number(object, "versionCode", 1, 1_000_000_000L);
    String name = string(object, "versionName", null);
    if (name.length() > 32 || !VERSION.matcher(name).matches()) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    String url = string(object, "apkUrl", null);
    // This runs after the version name is validated, because the expected path is built from it.
    validateUrl(url, name);
    String sha256 = string(object, "sha256", null);
    if (!SHA256.matcher(sha256).matches()) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    long size = number(object, "size", 1, MAX_APK_BYTES);
    // The bounds keep the value well inside int range, so the cast is exact.
    int minSdk = (int) number(object, "minSdk", 26, 100);
    String notes = string(object, "notes", null);
    if (notes.length() > 4000) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    return new UpdateInfo(code, name, url, sha256, size, minSdk, notes);
  }

  private static void validateUrl(String value, String version) {
    URI uri;
    try {
      uri = URI.create(value);
    } catch (Exception invalid) {
      throw new IllegalArgumentException("invalid update metadata", invalid);
    }
    // For version "2.1.0", only an https URL on the pinned host with path
    // "/suibo/releases/suibo-2.1.0.apk" passes, optionally on port 443; the raw path is compared,
    // so percent-encoded variants fail.
    if (!"https".equals(uri.getScheme())
        || !"app.suibo.example".equals(uri.getHost())
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || uri.getUserInfo() != null
        || uri.getQuery() != null
        || uri.getFragment() != null
        || !("/suibo/releases/suibo-" + version + ".apk").equals(uri.getRawPath())) {
      throw new IllegalArgumentException("invalid update metadata");
    }
  }

  /**
   * A null required value accepts any string; JSON null, numbers or a missing key fail because
   * opt() then gives no String.
   */
  private static String string(JSONObject object, String name, String required) {
    Object value = object.opt(name);
    if (!(value instanceof String) || required != null && !required.equals(value)) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    return (String) value;
  }

  /**
   * Only integral boxed types pass, so 1.0 or "1" is rejected; both bounds are inclusive.
   */
  private static long number(JSONObject object, String name, long minimum, long maximum) {
    Object value = object.opt(name);
    if (!(value instanceof Integer) && !(value instanceof Long)
        && !(value instanceof Short) && !(value instanceof Byte)) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    long number = ((Number) value).longValue();
    if (number < minimum || number > maximum) {
      throw new IllegalArgumentException("invalid update metadata");
    }
    return number;
  }
}
