import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// SoundPlayer keeps a table of sound resource paths and plays one track at a
// time; a new player is created on a separate thread.
public final class SoundPlayer implements Runnable, PlayerListener {

    private int maxTracks;         // number of track slots
    public boolean muted;

    private Player player;

    private int currentTrack = -1;

    private int[] trackTypes;
    private String[] trackLocators;

    private static GraphicsUtil resources = new GraphicsUtil();

    private Thread playThread; // player creation thread
    private int requestedTrack = -1; // track requested from the creation thread
    private int loopCount = 1; // loop count requested from the creation thread
    private int volume = -1;

    private static final String[] mimeTypes = {"audio/midi", "audio/amr",
        "audio/mpeg", "audio/x-wav", "audio/x-mmf"};

    // file extensions, in the same order as mimeTypes
    private static final String[] fileExtensions = {".mid", ".amr",
        ".mp3", ".wav", ".mmf"};


    private final void allocate(int size) {
        trackLocators = new String[size];
        trackTypes = new int[size];
    }

    public final void run() {
        if (player == null) {
            try {
                player = Manager.createPlayer(GraphicsUtil.openStream(trackLocators[requestedTrack]),
                        mimeTypes[trackTypes[requestedTrack]]);
                player.addPlayerListener(this);
                try {
                    player.realize();
                    player.prefetch();
                } catch (Exception e) {}
                try {
                    player.setLoopCount(loopCount);
                } catch (Exception e) {}
                applyVolume();
                player.start();
                applyVolume();
                currentTrack = requestedTrack;
            } catch (Exception e) {}
        }
        playThread = null;
    }
    public final void playerUpdate(Player player, String event, Object eventData) {
        GameScreen.onMediaEvent(requestedTrack, event);
    }
    // Stores a path in the first free slot and returns the slot, or -1 when full.
    private final int registerTrack(String locator){

        int i = 0;
        int type = 0;

        for (i = 0; i < maxTracks; i++)
            if (trackLocators[i] == null) break;

        if (i == maxTracks) return -1;
        for (type = 0; type < fileExtensions.length; type++)
            if (locator.endsWith(fileExtensions[type])) break;
        if (type == fileExtensions.length){
            trackTypes[i] = -1; // unregistered type
        } else
            trackTypes[i] = type;
        trackLocators[i] = locator;

        return i;
    }

    // Frees a track slot.
    private final void clearTrack(int index){
        if (trackLocators[index] == null) return;
        trackLocators[index] = null;
        trackTypes[index] = -1;
        currentTrack = -1;
    }


    // Restarts the current player for the same track, otherwise closes it and
    // creates a new one on a separate thread. A loop count of 0 loops forever.
    private final void playTrack(int track, int loops){

        if (trackLocators[track] == null){
            return;
        }
        if (loops == 0) loops = -1;
        try {
            if (player != null && currentTrack == track){
                try {
                    player.stop();
                } catch (Exception e) {}
                try {
                    player.setMediaTime(0);
                } catch (Exception e) {}
                try {
                    player.setLoopCount(loops);
                } catch (Exception e) {}
                applyVolume();
                player.start();
                applyVolume();
                currentTrack = track;
                return;
            }
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {}
                try {
                    player.deallocate();
                } catch (Exception e) {}
                try {
                    player.close();
                } catch (Exception e) {}
                player = null;
            }
            if (playThread == null) {
                playThread = new Thread(this);
                requestedTrack = track;
                loopCount = loops;
                playThread.start();
            }
        } catch(Exception e) {
        }
    }

    private final void stopPlayback(){
        if (player == null) {
            return;
        }
        int oldVolume = volume;
        // silence the player before stopping, keeping the stored volume; a player whose volume
        // was never set keeps its own level, as nothing would give it back on a restart
        if (volume >= 0) setVolume(0);
        volume = oldVolume;
        try {
            player.stop();
        } catch (Exception e) {
        }
        loopCount = 1;
    }

    private final void applyVolume() {
        try {
            if (player == null || volume < 0) return;
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception e) {}
    }



    public SoundPlayer(int maxTracks) {
        if (maxTracks <= 0) throw new IllegalArgumentException("0");
        allocate(maxTracks);
        this.maxTracks = maxTracks;
    }
    public final int addTrack(String loc) { return registerTrack(loc); }
    public final void play(int track, int loopCount) {
        if (muted) {
            return;
        }
        playTrack(track, loopCount);
    }
    public final void stop() { stopPlayback(); }
    public final void removeTrack(int index) {
        if (index < 0) {
            for(int i=0; i<maxTracks; i++) {
                clearTrack(i);
            }
        } else {
            clearTrack(index);
        }
    }
    public final void setVolume(int newVolume) {
        volume = newVolume;
        applyVolume();
    }
    public final void setMuted(boolean mute) {
        if (mute) stopPlayback();
        muted = mute;
    }
}
