package com.telvavia.aslam;

final class Audioplayer_1594184002_4d2747f303$17 implements TrackInfoListener {
    final Audioplayer_1594184002_4d2747f303 outer;
    final AudioItem item;

    Audioplayer_1594184002_4d2747f303$17(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so both are never open at once.
        this.outer.removeDialog(3);
        Audioplayer_1594184002_4d2747f303.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.path;
        Audioplayer_1594184002_4d2747f303.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        Audioplayer_1594184002_4d2747f303.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
