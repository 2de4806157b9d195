package com.telvavia.aslam;

final class Audioplayer_1594184002_4d2747f303$18 implements Runnable {
    final Audioplayer_1594184002_4d2747f303 outer;
    final AudioItem item;

    Audioplayer_1594184002_4d2747f303$18(final Audioplayer_1594184002_4d2747f303 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1594184002_4d2747f303.access$5300(this.outer);
        Audioplayer_1594184002_4d2747f303.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.path;
        Audioplayer_1594184002_4d2747f303.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
