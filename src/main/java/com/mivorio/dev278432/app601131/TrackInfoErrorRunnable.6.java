/*
 * Runnable that closes the track info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev278432.app601131;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
    final Audio147118 owner;
      
    TrackInfoErrorRunnable(Audio147118 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run() 
    {
        // 3 is the track info progress dialog
        owner.removeDialog(3) ;
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  

}
