package com.telvavia.aslam;

/**
 * Shows dialog 2 with only the item's title and path, leaving artist, album, year and comment
 * empty.
 */
final class Audioplayer_1594183471_da39b2bd0f$18 implements Runnable {
   final Audioplayer_1594183471_da39b2bd0f outer;
   final AudioItem item;

   Audioplayer_1594183471_da39b2bd0f$18(Audioplayer_1594183471_da39b2bd0f this$0, AudioItem pItem) {
      this.outer = this$0;
      this.item = pItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1594183471_da39b2bd0f.access$5300(this.outer);
      Audioplayer_1594183471_da39b2bd0f.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audioplayer_1594183471_da39b2bd0f.access$5100(this.outer);
      this.outer.trackInfoShown = true;
      this.outer.showDialog(2);
   }
}
