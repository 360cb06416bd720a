/*
 * Holds a static flag that TextAppearance reads to choose synchronous font loading.
 */
package app.style;

public class FontLoadingState {
    private static boolean inProgress = false;

    public static boolean getInProgress() {
        return inProgress;
    }
}
