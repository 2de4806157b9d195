package com.telvavia.aslam;

/**
 * Forwards results to the outer class and keeps only the message from errors tagged -3 or -1;
 * other errors are dropped.
 */
final class Audioplayer_1594183471_da39b2bd0f$16 implements TrackLookup.ErrorListener {
   final Audioplayer_1594183471_da39b2bd0f outer;
   final AudioItem item;

   Audioplayer_1594183471_da39b2bd0f$16(Audioplayer_1594183471_da39b2bd0f this$0, AudioItem pItem) {
      this.outer = this$0;
      this.item = pItem;
   }

   @Override
   public final void onResult(TrackResult result) {
      Audioplayer_1594183471_da39b2bd0f.access$3300(this.outer, this.item, result);
   }

   @Override
   public final void onError(String message, int requestTag) {
      if(requestTag == -3 || requestTag == -1) {
         this.outer.lastErrorMessage = message;
      }

   }
}
