package host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A phone's VideoView: its own code runs (Robolectric's ShadowVideoView only records the calls),
 * so once its surface is shown (Phone.showSurfaces) and it is given a URI, it opens its
 * MediaPlayer, which the phone's media player (Phone.setUpMediaPlayer) prepares and plays, and
 * hands the player's prepared, info, error and completion reports to the app's listeners.
 */
@Implements(VideoView.class)
public class NetworkVideoView extends ShadowSurfaceView {
}
