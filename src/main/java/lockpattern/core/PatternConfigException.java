package lockpattern.core;

/**
 * The pattern lock's configuration names an encrypter class that cannot be made.
 */
public class PatternConfigException extends RuntimeException {
}
