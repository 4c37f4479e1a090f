package unnamed;

/**
 * Empty marker type of the TimeoutTask constructor that the app calls; callers pass null.
 */
final class AccessMarker {
}
