package evaluation;

import java.util.Random;

import main.Main;
import main.Settings;

/**
 * The base of the position evaluators: the weights that they share, read from the settings, and
 * the king's position tables.
 *
 */
public abstract class BaseEvaluator {

    protected boolean quick;
    protected int margin;
    protected int scale;
    protected int randomRange;
    protected boolean useKingSafety;
    protected int firstTermBase;
    protected int secondTermBase;
    protected int unsafeCastlingPenalty;
    protected int multiplePiecePenalty;
    protected int unsupportedPenalty;
    protected int exposedPenalty;
    protected int isolatedBonus;

    protected Random random = new Random();

    /**
     * Position tables indexed by side, piece kind and square. Kind 6 is the king's table that
     * weighs more towards the endgame and kind 7 the one that weighs more towards the opening.
     */
    protected int[][][] positionTables;

    protected BaseEvaluator(int width, int height, Settings settings) {
        quick = settings.getBoolean("Evaluator.Quick");
        Main.log("Evaluator.Quick = " + quick, false);

        margin = settings.getInt("Evaluator.Margin");
        Main.log("Evaluator.Margin = " + margin, false);

        scale = settings.getInt("Evaluator.Scale");
        Main.log("Evaluator.Scale = " + scale, false);

        randomRange = settings.getInt("Evaluator.RandomRange");
        Main.log("Evaluator.RandomRange = " + randomRange, false);

        useKingSafety = settings.getBoolean("Evaluator.UseKingSafety");
        Main.log("Evaluator.UseKingSafety = " + useKingSafety, false);

        firstTermBase = settings.getInt("Evaluator.FirstTermBase");
        Main.log("Evaluator.FirstTermBase = " + firstTermBase, false);

        secondTermBase = settings.getInt("Evaluator.SecondTermBase");
        Main.log("Evaluator.SecondTermBase = " + secondTermBase, false);

        unsafeCastlingPenalty = settings.getInt("Evaluator.UnsafeCastlingPenalty");
        Main.log("Evaluator.UnsafeCastlingPenalty = " + unsafeCastlingPenalty, false);

        multiplePiecePenalty = settings.getInt("Evaluator.MultiplePiecePenalty");
        Main.log("Evaluator.MultiplePiecePenalty = " + multiplePiecePenalty, false);

        unsupportedPenalty = settings.getInt("Evaluator.UnsupportedPenalty");
        Main.log("Evaluator.UnsupportedPenalty = " + unsupportedPenalty, false);

        exposedPenalty = settings.getInt("Evaluator.ExposedPenalty");
        Main.log("Evaluator.ExposedPenalty = " + exposedPenalty, false);

        isolatedBonus = settings.getInt("Evaluator.IsolatedBonus");
        Main.log("Evaluator.IsolatedBonus = " + isolatedBonus, false);

        int kingCenterScore = settings.getInt("Evaluator.KingCenterScore");
        Main.log("Evaluator.KingCenterScore = " + kingCenterScore, false);

        int kingAdvancePenalty = settings.getInt("Evaluator.KingAdvancePenalty");
        Main.log("Evaluator.KingAdvancePenalty = " + kingAdvancePenalty, false);

        // Sets up the king's tables for side 0; side 1's mirror their ranks:
        positionTables = new int[2][8][width * height];
        for (int file = 0; file < width; file++) {
            for (int rank = 0; rank < height; rank++) {
                // Steps from the centre, counted on each axis: 0 on the four central squares.
                int fileSteps = Math.max((width - 1) / 2 - file, file - width / 2);
                int rankSteps = Math.max((height - 1) / 2 - rank, rank - height / 2);
                int square = rank * width + file;
                int mirrored = (height - 1 - rank) * width + file;
                int endgameScore = kingCenterScore * (width / 2 + height / 2 - 2 - fileSteps - rankSteps);
                int openingScore = -kingAdvancePenalty * rank;
                positionTables[0][6][square] = endgameScore;
                positionTables[1][6][mirrored] = endgameScore;
                positionTables[0][7][square] = openingScore;
                positionTables[1][7][mirrored] = openingScore;
            }
        }
    }

    /**
     * Evaluates the position set on the evaluator.
     *
     * @param alpha the lower bound of the search window
     * @param beta  the upper bound of the search window
     * @return the score from the side to move's view
     */
    public abstract int evaluate(int alpha, int beta);
}
