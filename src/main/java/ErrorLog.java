/** The game's error log: an error that the game survives is reported here with where it happened. */
final class ErrorLog {

    static void log(Exception ex, String where) {
        System.err.println("error in " + where + ": " + ex);
    }
}
