package main;

import evaluation.bitboard.BitBoardEvaluator;
import evaluation.bitboard.Position;

/**
 * Starts the program: evaluates a position given as a FEN, with moves played from it.
 *
 */
public final class Main {

    /**
     * Evaluates the position given on the command line and prints the score, from the side to
     * move's view.
     *
     * @param args  the FEN, then the moves in coordinate notation (e2e4, e7e8q)
     * @throws Exception if the settings file cannot be read
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            log("Usage: java -jar target/program.jar \"<FEN>\" [move ...]", false);
            System.exit(1);
        }
        try {
            Settings settings = new Settings("settings.properties");
            Position position = new Position(args[0]);
            for (int i = 1; i < args.length; i++) {
                position.makeMove(args[i]);
            }
            BitBoardEvaluator evaluator = new BitBoardEvaluator(settings);
            evaluator.setPosition(position);
            log(String.valueOf(evaluator.evaluate(Integer.MIN_VALUE, Integer.MAX_VALUE)), true);
        } catch (IllegalArgumentException e) {
            log(e.getMessage(), false);
            System.exit(1);
        }
    }

    /**
     * Writes a message as one line.
     *
     * @param message   the message
     * @param output    true for standard output, false for standard error
     */
    public static void log(String message, boolean output) {
        (output ? System.out : System.err).println(message);
    }
}
