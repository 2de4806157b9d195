package com.telvavia.aslam;

/**
 * Fills the track-info fields from the lookup and shows dialog 2; a null info leaves artist, album
 * and year empty.
 */
final class Audioplayer_1594183471_da39b2bd0f$17 implements TrackInfoListener {
   final Audioplayer_1594183471_da39b2bd0f outer;
   final AudioItem item;

   Audioplayer_1594183471_da39b2bd0f$17(Audioplayer_1594183471_da39b2bd0f this$0, AudioItem pItem) {
      this.outer = this$0;
      this.item = pItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so both never appear at once.
      this.outer.removeDialog(3);
      Audioplayer_1594183471_da39b2bd0f.access$5300(this.outer);
      this.outer.trackTitle = this.item.title;
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audioplayer_1594183471_da39b2bd0f.access$5100(this.outer);
      this.outer.trackInfoShown = true;
      Audioplayer_1594183471_da39b2bd0f.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
