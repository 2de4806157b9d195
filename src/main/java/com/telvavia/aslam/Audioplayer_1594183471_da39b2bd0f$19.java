package com.telvavia.aslam;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1594183471_da39b2bd0f$19 implements Runnable {
   final Audioplayer_1594183471_da39b2bd0f outer;

   Audioplayer_1594183471_da39b2bd0f$19(Audioplayer_1594183471_da39b2bd0f this$0) {
      this.outer = this$0;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
