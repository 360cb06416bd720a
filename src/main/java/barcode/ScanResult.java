/*
 * Immutable holder for one scan: the text read and the format name, as BarcodeScanner takes them
 * from the scanner's answer; either may be null.
 */
package barcode;

/**
 * What the scanner app read: the code's text and the name of its format.
 */
public class ScanResult {
  private final String contents;
  private final String formatName;

  public ScanResult(final String contents, final String formatName) {
    this.contents = contents;
    this.formatName = formatName;
  }

  public String getContents() {
    return contents;
  }

  public String getFormatName() {
    return formatName;
  }
}
