package com.telvavia.aslam;

import android.widget.Toast;

final class Audioplayer_1594184002_4d2747f303$19 implements Runnable {
    final Audioplayer_1594184002_4d2747f303 outer;

    Audioplayer_1594184002_4d2747f303$19(final Audioplayer_1594184002_4d2747f303 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
