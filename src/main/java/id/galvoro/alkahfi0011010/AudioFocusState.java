package id.galvoro.alkahfi0011010;

/**
 * Whether AudioService holds the audio focus.
 */
public enum AudioFocusState {
    FOCUSED,
    UNFOCUSED
}
