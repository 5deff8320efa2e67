package id.galvoro.alkahfi0011010;

/**
 * What an AudioPlayer may be asked to do beyond playing and pausing.
 */
public enum PlayerCapability {
    SEEK_TO
}
