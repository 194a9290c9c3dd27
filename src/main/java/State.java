/**
 * Holds one static int, current, that any class in the package can read or write.
 */
final class State {
    public static int current;
}
