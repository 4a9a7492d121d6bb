// Stand-in for media3-transformer's ExportResult: a type only; the app reads nothing from it.
package androidx.media3.transformer;

public final class ExportResult {
  ExportResult() {}
}
