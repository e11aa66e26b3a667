package com.tornelio.milindgaba;

/**
 * Forwards a media result for one track to its owning Audio379931 through access$3300.
 */
final class Audio379931$TrackSourceListener
  implements MediaSource.MediaSourceListener
{
  final Audio379931 owner;
  final AudioItem track;
  
  Audio379931$TrackSourceListener(Audio379931 activity, AudioItem item)
  {
    owner = activity;
    track = item;
  }
  
  @Override
  public final void onResult(MediaResult result)
  {
    Audio379931.access$3300(owner, track, result);
  }
  
  @Override
  public final void onFailure(String message, int code)
  {
    // Only failure codes -3 and -1 store the message in lastMetadataHtml. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastMetadataHtml = message;
    }
  }
}
