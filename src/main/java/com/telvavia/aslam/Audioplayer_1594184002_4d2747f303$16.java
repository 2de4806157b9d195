package com.telvavia.aslam;

/**
 * Forwards results to the activity; on error only codes -3 and -1 store the message, other codes
 * are ignored.
 */
final class Audioplayer_1594184002_4d2747f303$16 implements TrackLookup.ErrorListener {
    final Audioplayer_1594184002_4d2747f303 outer;
    final AudioItem item;

    Audioplayer_1594184002_4d2747f303$16(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Audioplayer_1594184002_4d2747f303.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.outer.errorMessage = message;
        }
    }
}
