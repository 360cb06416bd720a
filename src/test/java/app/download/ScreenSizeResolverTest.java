/*
 * Checks how a screen size is chosen. An explicit WxH size wins, then a one-letter preset, then
 * the default string. When candidates are given, the result is the candidate nearest that target,
 * with the earlier one winning a tie.
 */
package app.download;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import app.download.ScreenSizeResolver.Size;

public class ScreenSizeResolverTest {

  private static Size resolve(String size, String resolution, Size... candidates) {
    // No varargs becomes a null list, so those calls take the no-candidate path; the default
    // passed is always 1024x768.
    return ScreenSizeResolver.resolveSize(size, resolution, "1024x768", candidates.length == 0 ? null : Arrays.asList(candidates));
  }

  @Test
  public void sizeThenPresetThenDefault() {
    assertEquals(new Size(640, 480), resolve("640X480", "H"));
    assertEquals(new Size(1280, 1024), resolve(null, "H"));
    assertEquals(new Size(800, 600), resolve(null, "L"));
    // an unknown letter or a malformed size falls back to the default
    assertEquals(new Size(1024, 768), resolve(null, "X"));
    assertEquals(new Size(1024, 768), resolve("1024 x 768", null));
    assertEquals(new Size(1024, 768), ScreenSizeResolver.resolveSize(null, null, "1024x768", Collections.<Size>emptyList()));
  }

  @Test
  public void nearestCandidateEarliestOnTies() {
    assertEquals(new Size(800, 600), resolve(null, "N", new Size(1280, 1024), new Size(800, 600)));
    // 900x700 is 100 away from both candidates on each side, so the one listed first wins; the
    // next line swaps the order and the result follows.
    assertEquals(new Size(800, 600), resolve("900x700", null, new Size(800, 600), new Size(1000, 800)));
    assertEquals(new Size(1000, 800), resolve("900x700", null, new Size(1000, 800), new Size(800, 600)));
    // a zero side or one too large for an int: the default 1024x768 is matched instead
    assertEquals(new Size(1000, 800), resolve("0x600", null, new Size(800, 600), new Size(1000, 800)));
    assertEquals(new Size(1000, 800), resolve("99999999999x600", null, new Size(800, 600), new Size(1000, 800)));
  }
}
