/*
 * Both strings are set once and only read back. The constructor stores them as passed, null
 * included.
 */
package media.audio.mp3.music.player.model;

/**
 * A radio genre or station: its name and the id the radio directory knows it by.
 */
public class RadioStation {

    private String name = null;
    private String id = null;

    public RadioStation(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {   return name;    }
    public String getId() { return id;  }
}
