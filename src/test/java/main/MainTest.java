/*
 * Runs main on a FEN with three moves, captures standard output, and expects exactly the score
 * computed directly from the same moves, followed by one line separator.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import evaluation.bitboard.BitBoardEvaluator;
import evaluation.bitboard.Position;

class MainTest {

    @Test
    void printsTheScoreAfterTheMoves() throws Exception {
        String fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[] {fen, "e2e4", "d7d5", "e4d5"});
        } finally {
            // Restoring System.out in finally keeps later tests printing normally, even if main
            // throws.
            System.setOut(out);
        }

        Position position = new Position(fen);
        position.makeMove("e2e4");
        position.makeMove("d7d5");
        position.makeMove("e4d5");
        BitBoardEvaluator evaluator = new BitBoardEvaluator(new Settings("settings.properties"));
        evaluator.setPosition(position);
        int score = evaluator.evaluate(Integer.MIN_VALUE, Integer.MAX_VALUE);
        assertEquals(score + System.lineSeparator(), printed.toString());
    }
}
