package com.mivorio.dev278432.app601131;

final class Audio147061$16 implements Downloader.DownloadListener {

    final Audio147061 this$0;
    final AudioItem val$item;

    Audio147061$16(Audio147061 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata sm) {
        Audio147061.showTrackInfo(this$0, val$item, sm);
    }

    @Override
    public final void onError(String htmlStr, int where) {
        // Only error codes -3 and -1 store the returned HTML in lastBadHtml. Any other code keeps
        // the previous value.
        switch (where) {
            case -3:
            case -1:
                this$0.lastBadHtml = htmlStr;
                break;
            default:
                break;
        }
    }
}
