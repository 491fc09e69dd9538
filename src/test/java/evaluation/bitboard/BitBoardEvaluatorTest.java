/*
 * Tests the bitboard evaluator's scores on positions built from FEN strings, using the project's
 * settings file with chosen weights overridden per test. The helpers chain together: settings
 * loads and overrides, evaluator sets a position, score evaluates over the widest window, and cost
 * measures how much the score moves when one weight goes from 0 to 100. The checks cover the start
 * position's balance, the sign change with the side to move, the quick exit's window bounds, the
 * pin award under the advance strategy, and pawn-structure penalties.
 */
package evaluation.bitboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import main.Settings;

class BitBoardEvaluatorTest {

    private static final String PIN_AWARD = "Evaluator.BitBoard.PinningEnemyPieceWithKingAward";
    private static final String WEAK_FIELD_PENALTY = "Evaluator.BitBoard.WeakFieldInPawnStructurePenalty";
    private static final String MULTIPLE_PIECE_PENALTY = "Evaluator.MultiplePiecePenalty";
    private static final String UNSUPPORTED_PENALTY = "Evaluator.UnsupportedPenalty";

    /** The project's settings file, with some keys set to other values. */
    private static Settings settings(String... keysAndValues) throws IOException {
        Settings settings = new Settings("settings.properties");
        // Arguments come as key and value pairs; an odd count makes i + 1 run past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // This overrides the loaded value in memory only; the file on disk is left as it is.
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    private static BitBoardEvaluator evaluator(String fen, Settings settings) {
        BitBoardEvaluator evaluator = new BitBoardEvaluator(settings);
        evaluator.setPosition(new Position(fen));
        return evaluator;
    }

    private static int score(BitBoardEvaluator evaluator) {
        // This is the same widest window Main uses, so its result is the full score that the
        // quick-exit test compares against.
        return evaluator.evaluate(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static int score(String fen, String... keysAndValues) throws IOException {
        return score(evaluator(fen, settings(keysAndValues)));
    }

    /** How much the score drops when a weight goes from 0 to 100. */
    private static int cost(String fen, String key) throws IOException {
        // A penalty that is counted twice for the side to move gives 0 - (-200) = 200.
        return score(fen, key, "0") - score(fen, key, "100");
    }

    @Test
    void startPositionScoresZeroForEitherSide() throws IOException {
        assertEquals(0, score("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"));
        assertEquals(0, score("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b KQkq - 0 1"));
    }

    @Test
    void knightUpScoresForWhiteFromTheSideToMovesView() throws IOException {
        // Black's b8 knight is missing, so white is ahead; the same position with black to move
        // must score below zero.
        assertTrue(score("r1bqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") > 0);
        assertTrue(score("r1bqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR b KQkq - 0 1") < 0);
    }

    @Test
    void quickExitReturnsTheCheapScoreOnlyOutsideTheWindowByMargin() throws IOException {
        String fen = "rnb1kbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 1";
        Settings settings = settings();
        int scale = settings.getInt("Evaluator.Scale");
        int margin = settings.getInt("Evaluator.Margin");
        Position position = new Position(fen);
        // The cheap score is counted from white's view, which matches the side to move here. Black
        // is a queen short, and the e4 pawn adds to white's advancement.
        int cheap = position.material[0] - position.material[1]
                + scale * (position.advancement[0] - position.advancement[1]);
        BitBoardEvaluator evaluator = evaluator(fen, settings);
        int full = score(evaluator);
        // Without this difference, the window checks below could not tell the cheap score from the
        // full one.
        assertNotEquals(cheap, full);

        // The boundary is inclusive: beta exactly margin × scale below the cheap score still exits
        // early, while one above it does not.
        assertEquals(cheap, evaluator.evaluate(-10, cheap - margin * scale));
        assertEquals(full, evaluator.evaluate(-10, cheap - margin * scale + 1));
        assertEquals(cheap, evaluator.evaluate(cheap + margin * scale, cheap + margin * scale + 10));
    }

    @Test
    void pinToTheKingCountsOnlyWithTheAdvanceStrategy() throws IOException {
        // The white bishop on b5 pins the knight on c6 to the king on e8, with d7 empty between:
        String fen = "4k3/8/2n5/1B6/8/8/8/4K3 w - - 0 1";
        // An award of 1000 lifts the score by exactly 1000, so the b5–c6–e8 pin is counted once.
        assertEquals(1000, score(fen, PIN_AWARD, "1000") - score(fen, PIN_AWARD, "0"));
        // With no square between the pinned knight and the king, nothing counts:
        assertEquals(0, cost("4k3/3n4/8/1B6/8/8/8/4K3 w - - 0 1", PIN_AWARD));

        Settings noWeights = settings();
        for (String key : noWeights.stringPropertyNames()) {
            // Every BitBoard weight is zeroed except the keys ending in Analyse, which are kept as
            // loaded.
            if (key.startsWith("Evaluator.BitBoard.") && !key.endsWith("Analyse")) {
                noWeights.setProperty(key, "0");
            }
        }
        BitBoardEvaluator evaluator = evaluator(fen, settings());
        assertNotEquals(score(evaluator(fen, noWeights)), score(evaluator));
        // The switch is flipped after setPosition, and the next evaluate is expected to drop all
        // the BitBoard weights.
        evaluator.setUseAdvanceStrategy(false);
        assertEquals(score(evaluator(fen, noWeights)), score(evaluator));
    }

    @Test
    void doubledAndIsolatedPawnsCostTheirSide() throws IOException {
        String doubled = "4k3/8/8/8/8/3P4/3P4/4K3 w - - 0 1";
        // Each of the two d-pawns has no pawn on the c or e file, so the unsupported penalty of
        // 100 applies to each.
        assertEquals(200, cost(doubled, MULTIPLE_PIECE_PENALTY));
        assertEquals(200, cost(doubled, UNSUPPORTED_PENALTY));
        // With black to move, the same white penalty lowers black's view by the opposite amount.
        assertEquals(-200, cost(doubled.replace(" w ", " b "), MULTIPLE_PIECE_PENALTY));
        // The edge files have a neighbour on one side only:
        assertEquals(100, cost("4k3/8/8/8/8/8/P7/4K3 w - - 0 1", UNSUPPORTED_PENALTY));
        // The pawns on a2 and b2 support each other, so no penalty applies.
        assertEquals(0, cost("4k3/8/8/8/8/8/PP6/4K3 w - - 0 1", UNSUPPORTED_PENALTY));
    }

    @Test
    void pawnCoverOfTheHFileLeavesNoWeakField() throws IOException {
        // Pawns on g and h cover that wing for either colour, so the weak-field weight must not
        // change the score.
        assertEquals(0, cost("4k3/8/8/8/8/8/6PP/4K3 w - - 0 1", WEAK_FIELD_PENALTY));
        assertEquals(0, cost("4k3/6pp/8/8/8/8/8/4K3 w - - 0 1", WEAK_FIELD_PENALTY));
    }
}
