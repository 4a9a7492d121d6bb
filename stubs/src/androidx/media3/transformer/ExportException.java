// Stand-in for media3-transformer's ExportException: why a stand-in export (a plain copy) failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
  private static final long serialVersionUID = 1L;

  ExportException(String message, Throwable cause) { super(message, cause); }
}
