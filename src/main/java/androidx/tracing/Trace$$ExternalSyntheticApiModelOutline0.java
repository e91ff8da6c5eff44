/*
 * Static helpers that build platform objects (a job trigger content URI, a video codec performance
 * point) or pass gesture-exclusion rectangles to a time bar, each in a single call.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.media.MediaCodecInfo;
import android.net.Uri;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /**
     * Arguments reach the constructor unchanged, in width, height, frame-rate order.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void m() {
    }

    /**
     * The list goes straight to the view, which reads the rectangles in its own local coordinates.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
