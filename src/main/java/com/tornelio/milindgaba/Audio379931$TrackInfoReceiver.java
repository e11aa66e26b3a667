package com.tornelio.milindgaba;

final class Audio379931$TrackInfoReceiver
  implements TrackInfoCallback
{
  final Audio379931 owner;
  final AudioItem track;
  
  Audio379931$TrackInfoReceiver(Audio379931 activity, AudioItem item)
  {
    owner = activity;
    track = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    owner.removeDialog(3);
    Audio379931.access$5300(owner);
    owner.trackInfoTitle = track.title;
    // With null trackInfo, artist, album and year become empty strings, not null. Shoutcast is
    // always cleared.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;
    Audio379931.access$5100(owner);
    owner.showingTrackInfo = true;
    // Here access$5500 runs after the fields are set, unlike in ShowTrackInfoTask.
    Audio379931.access$5500(owner);
    owner.showDialog(2);
  }
}
