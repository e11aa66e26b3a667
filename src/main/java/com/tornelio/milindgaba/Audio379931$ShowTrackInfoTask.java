package com.tornelio.milindgaba;

/**
 * Shows dialog 2 for a track using only its title and description. The other fields are cleared,
 * so nothing from an earlier track remains.
 */
final class Audio379931$ShowTrackInfoTask
  implements Runnable
{
  final Audio379931 owner;
  final AudioItem track;
  
  Audio379931$ShowTrackInfoTask(Audio379931 activity, AudioItem item)
  {
    owner = activity;
    track = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio379931.access$5300(owner);
    // access$5500 runs before the fields are set here, unlike in TrackInfoReceiver.
    Audio379931.access$5500(owner);
    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    Audio379931.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
