/*
 * Scores a chess-like position held in a Position and returns the result from the side to move's
 * point of view. The score starts from material and advancement differences. If quick mode is on,
 * the result is returned early when it falls well outside the alpha/beta window. Otherwise
 * king-safety tables blended by game phase, castling state, king shelter counts and pawn-file
 * structure are added, and optionally an attack-bitboard analysis whose counts are weighted by
 * values read from Settings in the constructor. setPosition must be called before evaluate, and
 * the per-side scratch arrays are instance fields that every evaluate call rewrites.
 */
package evaluation.bitboard;

import main.Main;
import main.Settings;

import evaluation.BaseEvaluator;

/**
 * A position evaluator that computes scores using bitboard manipulation
 * techniques.
 *
 */
public final class BitBoardEvaluator extends BaseEvaluator {

    /**
     * Gates the attack-bitboard analysis in evaluate; set from settings in the constructor and
     * changeable later through setUseAdvanceStrategy.
     */
    private boolean useAdvanceStrategy = false;

    /**
     * Weights read once in the constructor; each multiplies a white-minus-black count in the final
     * score, and the weak-field penalty is subtracted rather than added.
     */
    private int attackingPieceScore;
    private int attackingNotProtectedPieceScore;
    private int protectingPieceScore;
    private int attackingNonCenterFriendlyFieldScore;
    private int attackingNonCenterEnemyFieldScore;
    private int attackingCenterFriendlyFieldScore;
    private int attackingCenterEnemyFieldScore;
    private int weakFieldInPawnStructurePenalty;
    private int attackNotProtectedKingNeighbourFieldScore;
    private int pinningEnemyPieceWithKingAward;

    
    /**
     * Not checked for null: evaluate dereferences it directly, so setPosition must run first.
     */
    private Position position;

    /**
     * Indexed by side 0 and 1; sideScores starts from material and collects king-safety and pawn
     * terms, and only their difference reaches the final score.
     */
    private int[] sideScores = new int[2];
    private int[] firstTerms = new int[2];
    private int[] secondTerms = new int[2];
    /**
     * Incremented by addSlidingAttacks and reset at the start of each advance-strategy pass.
     */
    private int[] pinCounts = new int[2];

    /**
     * Built in the constructor from sixteen single-bit constants; splits attacked squares into an
     * in-mask group and an out-of-mask group.
     */
    private long fieldMask;
    /**
     * Has bits 32 to 63 set; evaluate uses it to split squares into the two halves of the board.
     */
    private long upperHalfMask;

    /**
     * Indexed by rank * 8 + file; each entry holds the square's clipped 5x5 box, including the
     * square itself.
     */
    private long[] nearbyFields = new long[64];
    /**
     * Scratch bitboards rebuilt by evaluate; attacks and allAttacks are built with |= and must be
     * cleared before reuse.
     */
    private long[] attacks = new long[2];
    private long[] kingNeighbourhood = new long[2];
    private long[] allAttacks = new long[2];
    private long[] attacksOnPieces = new long[2];
    private long[] attacksOnWeakPieces = new long[2];
    private long[] attacksOnUnprotected = new long[2];
    private long[] kingZoneAttacks = new long[2];
    private long[] crossKingZoneAttacks = new long[2];
    private long[] pawnAdvanceFields = new long[2];

    public BitBoardEvaluator(Settings settings) {
        super(8, 8, settings);
        
        useAdvanceStrategy = settings.getBoolean("Evaluator.BitBoard.UseAdvanceStrategyAnalyse");
        Main.log("Evaluator.BitBoard.UseAdvanceStrategyAnalyse = " + useAdvanceStrategy, false);
        
        protectingPieceScore = settings.getInt("Evaluator.BitBoard.ProtectingPieceScore");
        Main.log("Evaluator.BitBoard.ProtectingPieceScore = " + protectingPieceScore, false);

        attackingPieceScore = settings.getInt("Evaluator.BitBoard.AttackingPieceScore");
        Main.log("Evaluator.BitBoard.AttackingPieceScore = " + attackingPieceScore, false);

        attackingNotProtectedPieceScore = settings.getInt("Evaluator.BitBoard.AttackingNotProtectedPieceScore");
        Main.log("Evaluator.BitBoard.AttackingNotProtectedPieceScore = " + attackingNotProtectedPieceScore, false);

        attackingNonCenterFriendlyFieldScore = settings.getInt("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingNonCenterFriendlyFieldScore = " + attackingNonCenterFriendlyFieldScore, false);

        attackingNonCenterEnemyFieldScore = settings.getInt("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingNonCenterEnemyFieldScore = " + attackingNonCenterEnemyFieldScore, false);

        attackingCenterFriendlyFieldScore = settings.getInt("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingCenterFriendlyFieldScore = " + attackingCenterFriendlyFieldScore, false);

        attackingCenterEnemyFieldScore = settings.getInt("Evaluator.BitBoard.AttackingCenterEnemyFieldScore");
        Main.log("Evaluator.BitBoard.AttackingCenterEnemyFieldScore = " + attackingCenterEnemyFieldScore, false);

        weakFieldInPawnStructurePenalty = settings.getInt("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty");
        Main.log("Evaluator.BitBoard.WeakFieldInPawnStructurePenalty = " + weakFieldInPawnStructurePenalty, false);

        attackNotProtectedKingNeighbourFieldScore = settings.getInt("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScore");
        Main.log("Evaluator.BitBoard.AttackNotProtectedKingNeighbourFieldScore = " + attackNotProtectedKingNeighbourFieldScore, false);

        pinningEnemyPieceWithKingAward = settings.getInt("Evaluator.BitBoard.PinningEnemyPieceWithKingAward");
        Main.log("Evaluator.BitBoard.PinningEnemyPieceWithKingAward = " + pinningEnemyPieceWithKingAward, false);
        
        Main.log("", false);

        // Sets up the central fields bitmask:
        fieldMask |= 0x40000L;
        // Each constant sets a distinct single bit, so the OR order does not matter and the
        // finished mask has sixteen bits set.
        fieldMask |= 0x80000L;
        fieldMask |= 0x100000L;
        fieldMask |= 0x200000L;
        fieldMask |= 0x4000000L;
        fieldMask |= 0x8000000L;
        fieldMask |= 0x10000000L;
        fieldMask |= 0x20000000L;
        fieldMask |= 0x400000000L;
        fieldMask |= 0x800000000L;
        fieldMask |= 0x1000000000L;
        fieldMask |= 0x2000000000L;
        fieldMask |= 0x40000000000L;
        fieldMask |= 0x80000000000L;
        fieldMask |= 0x100000000000L;
        fieldMask |= 0x200000000000L;

        // Sets up the upper half bitmask:
        for (int i = 32; i < 64; i++) {
            // The cast to long must happen before the shift, because an int shift by 32 or more
            // wraps the shift distance and would set the wrong bits.
            upperHalfMask |= ((long)1) << i;
        }

        // Sets up the nearby fields bitmasks:
        for (int file = 0; file < 8; file++) {
            for (int rank = 0; rank < 8; rank++) {
                for (int df = -2; df <= 2; df++) {
                    for (int dr = -2; dr <= 2; dr++) {
                        int f = file + df;
                        int r = rank + dr;
                        if (f >= 0 && r >= 0 && f < 8 && r < 8) {
                            // Offsets outside 0..7 are dropped, so a corner square such as file 0,
                            // rank 0 gets 9 bits (files and ranks 0 to 2), while an interior
                            // square gets all 25.
                            nearbyFields[(rank << 3) + file] |= (long)1 << ((r << 3) + f);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the position to be evaluated.
     *
     * @param position  the position to set
     */
    public final void setPosition(Position position) {
        // Stores the reference, so later changes to that Position are seen by the next evaluate.
        this.position = position;
    }
    
    /**
     * Adds sliding piece attacks to the current attack bitmask.
     *
     * @param side          the players side index
     * @param square        the piece's square
     * @param direction     the ray used to generate the attacks
     * @param descending    defines the ray direction (or bit order)
     * @param ownPieces     the side's own pieces bitboard
     * @param pieces        the blockers bitboard
     * @param enemyKing     the enemy king bitboard
     */
    private void addSlidingAttacks(int side, int square, int direction,
            boolean descending, long ownPieces, long pieces, long enemyKing) {

        // bitboards[0] is the same board evaluate passes in as pieces; any set bit on the ray
        // counts as a blocker.
        long ray = Position.attackRays[direction][square];

        long effectiveRay;
        long blockers;
        if ((blockers = ray & position.bitboards[0]) == 0) {
            effectiveRay = ray;
        } else {
            // Finds the first blocker in the ray
            // (direction depending on the bit iteration order):
            if (descending) { // <-
                // blockers & -blockers isolates the lowest set bit, and (lowestBit - 1) |
                // lowestBit keeps every ray bit at or below it; with blockers on bits 20 and 27
                // the ray is cut to bits 0 to 20.
                long lowestBit = blockers & (-blockers);
                effectiveRay = ray & ((lowestBit - 1) | lowestBit);
            } else { // ->
                // Keeps ray bits at or above the highest-index blocker, so the blocker square
                // itself stays in the effective ray.
                effectiveRay = ray & ~(Long.highestOneBit(blockers) - 1);
            }
        }

        // The blocker square is included, so an attack on an enemy piece or on a defended own
        // piece both show up in the mask.
        attacks[side] |= effectiveRay;
        
        // Stops if the attacked part of the ray reaches an own piece:
        if ((effectiveRay & ownPieces) != 0) return; 

        // Counts a pin of the first blocker against the enemy king behind it:
        long unattackedPart = effectiveRay ^ ray;
        // Each call adds at most one to pinCounts[side], and only when the filtered set is
        // non-empty and shares no square with pieces.
        if ((unattackedPart & enemyKing) != 0) {
            if (descending) {
                // enemyKing is a local copy, so reassigning it here does not affect the caller;
                // with the king on bit 40, enemyKing - 1 covers bits 0 to 39, so this keeps the
                // unattacked ray squares below the king.
                enemyKing = unattackedPart & (enemyKing - 1); // <-
            } else {
                // Keeps the unattacked ray squares strictly above the king's bit.
                enemyKing = unattackedPart & ~(enemyKing - 1 | enemyKing); // ->
            }
            if (enemyKing != 0 && (enemyKing & pieces) == 0) {
                pinCounts[side]++;
            }
        }
    }

    /**
     * The returned value is white-minus-black negated when sideToMove is 1, so callers always get
     * the mover's view.
     */
    @Override
    public final int evaluate(int alpha, int beta) {
        // Evaluates material:
        int materialScore = position.material[0] - position.material[1];

        // Evaluates player advancement:
        int positionScore = position.advancement[0] - position.advancement[1];

        // Returns a quick evaluation score
        // if it lies outside the alpha/beta bounds by more than the margin:
        if (this.quick) {
            // The quick estimate uses material plus scaled advancement and skips all other terms;
            // for example, with score 300, margin 2, scale 10 and beta 250, 300 - 20 >= 250
            // returns at once, and any other score falls through to the full evaluation.
            int score = materialScore + this.scale * positionScore;
            if (this.randomRange > 0) {
                // nextInt(2r - 1) yields 0..2r - 2, and subtracting r - 1 centres it; with
                // randomRange 3 the noise is -2..2.
                score += this.random.nextInt((this.randomRange << 1) - 1) - this.randomRange + 1;
            }
            if (position.sideToMove == 1) {
                score = -score;
            }
            if (score - this.margin * this.scale >= beta) {
                return score;
            } else if (score + this.margin * this.scale <= alpha) {
                return score;
            }
        }

        // The king attack ray from each king square gives the ring of neighbouring squares used
        // for shelter and king-zone counts.
        kingNeighbourhood[0] = Position.attackRays[PieceType.KING.ordinal()][position.kingSquare[0]];
        kingNeighbourhood[1] = Position.attackRays[PieceType.KING.ordinal()][position.kingSquare[1]];

        // Material enters the final score only here; materialScore is used by the quick path
        // alone.
        sideScores[0] = position.material[0];
        sideScores[1] = position.material[1];

        if (this.useKingSafety) {

            // Evaluates king safety:
            for (int side = 0; side < 2; side++) {
                // Game phase factor, capped at 32:
                int endgamePhase = position.advancement[side] - position.startAdvancement[side];
                // The phase grows with advancement beyond its start value and is capped at 32, so
                // later blends stay within the table weights.
                if (endgamePhase > 32) {
                    endgamePhase = 32;
                }
                // + binds tighter than >>, so the weighted sum is divided by 32 after adding; with
                // phase 8, table 6 value 40 and table 7 value 8: (320 + 192) >> 5 = 16.
                int kingSafetyTableScore = this.positionTables[side][6][position.kingSquare[side]] * endgamePhase +
                                           this.positionTables[side][7][position.kingSquare[side]] * (32 - endgamePhase) >> 5;

                sideScores[side] += kingSafetyTableScore;
                // Both shelter weights shrink linearly with the phase: full base at phase 0, zero
                // at phase 32.
                firstTerms[side] = this.firstTermBase * (32 - endgamePhase) >> 5;
                secondTerms[side] = this.secondTermBase * (32 - endgamePhase) >> 5;
            }
            
            // Evaluates castling:
            if ((position.castlingRights & 0x3) == 0 && !position.castledWhite) {
                // The penalty applies when no bit of that side's castling mask remains set and the
                // side has not castled.
                sideScores[0] -= this.unsafeCastlingPenalty;
            }
            if ((position.castlingRights & 0xC) == 0 && !position.castledBlack) {
                sideScores[1] -= this.unsafeCastlingPenalty;
            }
            // If castled, the king protection term should be maxed out:
            if (position.castledWhite) {
                // Must come after the phase loop, since it overwrites the phase-scaled weights
                // with the full bases.
                firstTerms[0] = this.firstTermBase;
                secondTerms[0] = this.secondTermBase;
            }
            if (position.castledBlack) {
                firstTerms[1] = this.firstTermBase;
                secondTerms[1] = this.secondTermBase;
            }

            // Shelter and pawn-file terms are skipped entirely when the two start advancements sum
            // to zero or less.
            if (position.startAdvancement[0] + position.startAdvancement[1] > 0) {

                int whiteKingProtectionTermValue = 0;
                int blackKingProtectionTermValue = 0;

                // Evaluates king nearby fields:
                int whiteKingSquare = position.kingSquare[0];
                long whiteKingNearbyFields = nearbyFields[whiteKingSquare] & position.bitboards[1];
                long whiteKingNeighbours = kingNeighbourhood[0] & position.bitboards[1];

                whiteKingProtectionTermValue += secondTerms[0] * Long.bitCount(whiteKingNearbyFields);
                // Ring squares also lie in the 5x5 box, so each ring piece earns secondTerms plus
                // (firstTerms - secondTerms) = firstTerms; with 2 pieces in the ring and 1 more in
                // the box the total is 2 * first + second.
                whiteKingProtectionTermValue += (firstTerms[0] - secondTerms[0]) * Long.bitCount(whiteKingNeighbours);

                int blackKingSquare = position.kingSquare[1];
                // Same shelter count for black, using bitboards[9] and black's king square.
                long blackKingNearbyFields = nearbyFields[blackKingSquare] & position.bitboards[9];
                long blackKingNeighbours = kingNeighbourhood[1] & position.bitboards[9];

                blackKingProtectionTermValue += secondTerms[1] * Long.bitCount(blackKingNearbyFields);
                blackKingProtectionTermValue += (firstTerms[1] - secondTerms[1]) * Long.bitCount(blackKingNeighbours);

                sideScores[0] += whiteKingProtectionTermValue;
                sideScores[1] += blackKingProtectionTermValue;
                
                for (int side = 0; side < 2; side++) {
                    int oppositeSide = side == 0 ? 1 : 0;

                    // Edge file 0 has only file 1 as a neighbour; e.g. 2 pawns here, none on file
                    // 1, and an opposing pawn on file 1 gives -2 * multiple, -2 * unsupported and
                    // -2 * exposed.
                    if (position.pawnFiles[side][0] > 0) {
                        if (position.pawnFiles[side][0] > 1) {
                            sideScores[side] -= this.multiplePiecePenalty * position.pawnFiles[side][0];
                        }
                        if (position.pawnFiles[side][1] == 0) {
                            sideScores[side] -= this.unsupportedPenalty * position.pawnFiles[side][0];
                            if (position.pawnFiles[oppositeSide][0] > 0 || position.pawnFiles[oppositeSide][1] > 0) {
                                sideScores[side] -= this.exposedPenalty * position.pawnFiles[side][0];
                            }
                        }
                        if (position.pawnFiles[oppositeSide][0] == 0 && position.pawnFiles[oppositeSide][1] == 0) {
                            sideScores[side] += this.isolatedBonus * position.pawnFiles[side][0];
                        }
                    }

                    // Mirror of the file 0 case, with file 6 as the only neighbour.
                    if (position.pawnFiles[side][7] > 0) {
                        if (position.pawnFiles[side][7] > 1) {
                            sideScores[side] -= this.multiplePiecePenalty * position.pawnFiles[side][7];
                        }
                        if (position.pawnFiles[side][6] == 0) {
                            sideScores[side] -= this.unsupportedPenalty * position.pawnFiles[side][7];
                            if (position.pawnFiles[oppositeSide][7] > 0 || position.pawnFiles[oppositeSide][6] > 0) {
                                sideScores[side] -= this.exposedPenalty * position.pawnFiles[side][7];
                            }
                        }
                        if (position.pawnFiles[oppositeSide][7] == 0 && position.pawnFiles[oppositeSide][6] == 0) {
                            sideScores[side] += this.isolatedBonus * position.pawnFiles[side][7];
                        }
                    }

                    // Iterates through the pawn files:
                    for (int file = 1; file < 7; file++) {
                        // Files 1 to 6 check both neighbours; the edge files are handled above so
                        // file - 1 and file + 1 stay inside the array.
                        if (position.pawnFiles[side][file] > 0) {
                            if (position.pawnFiles[side][file] > 1) {
                                sideScores[side] -= this.multiplePiecePenalty * position.pawnFiles[side][file];
                            }
                            if (position.pawnFiles[side][file - 1] == 0 && position.pawnFiles[side][file + 1] == 0) {
                                sideScores[side] -= this.unsupportedPenalty * position.pawnFiles[side][file];
                                if (position.pawnFiles[oppositeSide][file] > 0 ||
                                    position.pawnFiles[oppositeSide][file - 1] > 0 ||
                                    position.pawnFiles[oppositeSide][file + 1] > 0) {
                                    sideScores[side] -= this.exposedPenalty * position.pawnFiles[side][file];
                                }
                            }
                            if (position.pawnFiles[oppositeSide][file] == 0 &&
                                position.pawnFiles[oppositeSide][file - 1] == 0 &&
                                position.pawnFiles[oppositeSide][file + 1] == 0) {

                                sideScores[side] += this.isolatedBonus * position.pawnFiles[side][file];
                            }
                        }
                    }
                }
            }
        }

        // Evaluates the dynamics aspect of position:
        int attackingNonCenterFriendlyFields = 0;
        // All dynamic counts default to zero, so with the advance strategy off they add nothing to
        // the final sum.
        int attackingNonCenterEnemyFields = 0;
        int attackingCenterFriendlyFields = 0;
        int attackingCenterEnemyFields = 0;
        int protectingPiece = 0;
        int attackingPiece = 0;
        int attackingNotProtectedPiece = 0;
        int attackNotProtectedKingNeighbourField = 0;
        int pinningEnemyPieceWithKing = 0;
        int weakFieldInPawnStructure = 0;

        if (this.useAdvanceStrategy) {
            BitBoardEvaluator e = this;
            long[] bitboards = e.position.bitboards;
            byte[] board = e.position.board;

            // The attack masks are built with |= and pinCounts with ++. All of them must
            // therefore be cleared first, or the previous call's values would carry over.
            e.attacks[0] = 0;
            e.attacks[1] = 0;
            e.allAttacks[0] = 0;
            e.allAttacks[1] = 0;
            e.attacksOnPieces[0] = 0;
            e.attacksOnPieces[1] = 0;
            e.attacksOnUnprotected[0] = 0;
            e.attacksOnUnprotected[1] = 0;
            e.pinCounts[0] = 0;
            e.pinCounts[1] = 0;
            long ownPieces;
            long enemyKing;
            // Passed to addSlidingAttacks only for the pin test; its blocker search reads
            // bitboards[0] itself.
            long pieces = bitboards[0];

            for (int side = 0; side < 2; side++) {
                if (side == 0) {
                    // Each side's own-piece and enemy-king boards are chosen once, before its
                    // square scan.
                    ownPieces = bitboards[7];
                    enemyKing = bitboards[14];
                } else {
                    ownPieces = bitboards[15];
                    enemyKing = bitboards[6];
                }
                for (int i = 0; i < 64; i++) {
                    // Bit 3 of a positive board byte selects the side and the low three bits
                    // select the piece kind; only kinds 2 to 5 add attacks in this switch, and
                    // other values add nothing here.
                    if (board[i] > 0 && (board[i] & 8) >> 3 == side) {
                        switch (board[i] & 7) {
                            case 2: // Knight attacks:
                                e.attacks[side] |= Position.attackRays[PieceType.KNIGHT.ordinal()][i];
                                break;
                            case 3: // Diagonal sliding attacks:
                                for (int d = 0; d < 4; d++) {
                                    // Odd ray indices are treated as descending, so the four calls
                                    // alternate between the two cut rules.
                                    e.addSlidingAttacks(side, i, Position.diagonalRays[d], (d & 1) == 1, ownPieces, pieces, enemyKing);
                                }
                                break;
                            case 4: // Straight sliding attacks:
                                for (int d = 0; d < 4; d++) {
                                    e.addSlidingAttacks(side, i, Position.straightRays[d], (d & 1) == 1, ownPieces, pieces, enemyKing);
                                }
                                break;
                            case 5: // Straight and diagonal sliding attacks:
                                for (int d = 0; d < 8; d++) {
                                    e.addSlidingAttacks(side, i, Position.allRays[d], (d & 1) == 1, ownPieces, pieces, enemyKing);
                                }
                                break;
                        }
                    }
                }
            }
            long oppPieces;
            long lPawns;
            long rPawns;
            long pawns;
            for (int side = 0; side <= 1; side++) {
                if (side == 0) {
                    // For each side, the pawn-style attacks are bitboards[1] shifted by 7 and 9
                    // (or bitboards[9] shifted right by 9 and 7) and masked by the edge masks.
                    pawns = bitboards[7] & ~bitboards[6];
                    oppPieces = bitboards[15];
                    lPawns = bitboards[1] << 7 & Position.leftEdgeMask[0];
                    rPawns = bitboards[1] << 9 & Position.rightEdgeMask[0];
                } else {
                    pawns = bitboards[15] & ~bitboards[14];
                    oppPieces = bitboards[7];
                    lPawns = bitboards[9] >> 9 & Position.leftEdgeMask[1];
                    rPawns = bitboards[9] >> 7 & Position.rightEdgeMask[1];
                }
                e.attacks[side] |= lPawns | rPawns;
                // Holds the squares of the side's own pieces, minus the board removed above, that
                // the side itself attacks.
                e.attacksOnUnprotected[side] = e.attacks[side] & pawns;
                e.attacksOnPieces[side] = e.attacks[side] & oppPieces;
                // allAttacks also counts every square next to the side's own king.
                e.allAttacks[side] = e.attacks[side] | e.kingNeighbourhood[side];
            }

            // Keeps attacks on opponent pieces that the opponent does not itself attack.
            e.attacksOnWeakPieces[0] = e.attacksOnPieces[0] & ~e.attacksOnUnprotected[1];
            e.attacksOnWeakPieces[1] = e.attacksOnPieces[1] & ~e.attacksOnUnprotected[0];
            // kingZoneAttacks covers a side's own king ring, and crossKingZoneAttacks covers the
            // opponent's ring.
            e.kingZoneAttacks[0] = e.attacks[0] & e.kingNeighbourhood[0];
            e.kingZoneAttacks[1] = e.attacks[1] & e.kingNeighbourhood[1];
            e.crossKingZoneAttacks[0] = e.attacks[0] & e.kingNeighbourhood[1];
            e.crossKingZoneAttacks[1] = e.attacks[1] & e.kingNeighbourhood[0];

            // Recomputed for both colours because the loop variables hold only the last side's
            // shifts.
            lPawns = bitboards[1] << 7 & Position.leftEdgeMask[0];
            rPawns = bitboards[1] << 9 & Position.rightEdgeMask[0];
            long lPawnsOpp = bitboards[9] >> 9 & Position.leftEdgeMask[1];
            long rPawnsOpp = bitboards[9] >> 7 & Position.rightEdgeMask[1];
            // Forward squares (one rank shift by 8) that are not in the same side's diagonal shift
            // set.
            e.pawnAdvanceFields[0] = (bitboards[1] << 8) & ~(lPawns | rPawns);
            e.pawnAdvanceFields[1] = (bitboards[9] >> 8) & ~(lPawnsOpp | rPawnsOpp);


            // Each count is white minus black, with the half split mirrored: white's lower-half
            // in-mask squares count as friendly and black's upper-half ones do; e.g. 5 versus 3
            // gives 2.
            attackingCenterFriendlyFields = Long.bitCount(e.allAttacks[0] & e.fieldMask    & ~e.upperHalfMask) - 
                                            Long.bitCount(e.allAttacks[1] & e.fieldMask    &  e.upperHalfMask);
            attackingCenterEnemyFields    = Long.bitCount(e.allAttacks[0] & e.fieldMask    &  e.upperHalfMask) -
                                            Long.bitCount(e.allAttacks[1] & e.fieldMask    & ~e.upperHalfMask);

            attackingNonCenterFriendlyFields =Long.bitCount(e.allAttacks[0] & ~e.fieldMask & ~e.upperHalfMask) - 
                                              Long.bitCount(e.allAttacks[1] & ~e.fieldMask &  e.upperHalfMask);
            attackingNonCenterEnemyFields =   Long.bitCount(e.allAttacks[0] & ~e.fieldMask &  e.upperHalfMask) -
                                              Long.bitCount(e.allAttacks[1] & ~e.fieldMask & ~e.upperHalfMask);

            // Differences of defended own pieces and of attacked enemy pieces, counted by squares.
            protectingPiece =           Long.bitCount(e.attacksOnUnprotected[0]) -
                                        Long.bitCount(e.attacksOnUnprotected[1]);
            attackingPiece =            Long.bitCount(e.attacksOnPieces[0]) -
                                        Long.bitCount(e.attacksOnPieces[1]);

            int notProtectedPiecesWhiteAttacks =  Long.bitCount(e.attacksOnWeakPieces[0]);
            int notProtectedPiecesBlackAttacks =  Long.bitCount(e.attacksOnWeakPieces[1]);
            // The side not to move loses one of its counted attacks on undefended pieces; with
            // white to move and black on 2 such attacks, black counts 1.
            if (e.position.sideToMove == 1 && notProtectedPiecesWhiteAttacks > 0) {
                notProtectedPiecesWhiteAttacks--;
            }
            if (e.position.sideToMove == 0 && notProtectedPiecesBlackAttacks > 0) {
                notProtectedPiecesBlackAttacks--;
            }

            attackingNotProtectedPiece = notProtectedPiecesWhiteAttacks - notProtectedPiecesBlackAttacks;

            // Subtracted in the final score, so more of these squares for white lowers white's
            // score.
            int whiteWeakFields = Long.bitCount(e.pawnAdvanceFields[0]);
            int blackWeakFields = Long.bitCount(e.pawnAdvanceFields[1]);

            weakFieldInPawnStructure = whiteWeakFields - blackWeakFields;
            // Counts enemy-ring squares a side attacks that the enemy itself does not cover, as
            // white minus black.
            attackNotProtectedKingNeighbourField =   Long.bitCount(e.crossKingZoneAttacks[0] & ~e.kingZoneAttacks[1]) -
                                                    Long.bitCount(e.crossKingZoneAttacks[1] & ~e.kingZoneAttacks[0]);
            // Pins found while scanning sliding pieces, as white minus black.
            pinningEnemyPieceWithKing =   e.pinCounts[0] - e.pinCounts[1];
        }

        
        // Calculates the final score (material is contained in the side scores):
        int score = this.scale * positionScore +
                attackingCenterFriendlyFields * attackingCenterFriendlyFieldScore +
                attackingCenterEnemyFields * attackingCenterEnemyFieldScore +
                attackingNonCenterFriendlyFields * attackingNonCenterFriendlyFieldScore +
                attackingNonCenterEnemyFields * attackingNonCenterEnemyFieldScore +
                protectingPiece * protectingPieceScore +
                attackingPiece * attackingPieceScore +
                attackingNotProtectedPiece * attackingNotProtectedPieceScore +
                attackNotProtectedKingNeighbourField * attackNotProtectedKingNeighbourFieldScore +
                pinningEnemyPieceWithKing * pinningEnemyPieceWithKingAward -
                weakFieldInPawnStructure * weakFieldInPawnStructurePenalty +
                (sideScores[0] - sideScores[1]);

        // This draw is independent of the quick path's, so a full evaluation uses fresh noise in
        // the same -(r - 1)..r - 1 range.
        if (this.randomRange > 0) {
            score += this.random.nextInt((this.randomRange << 1) - 1) - this.randomRange + 1;
        }

        // Negates for side 1, the same convention the quick path uses.
        return position.sideToMove == 0 ? score : -score;
    }
    

    /**
     * Returns a boolean value indicating if the advance strategy analysis
     * is used.
     * 
     * @return boolean value indicating if the advance strategy analysis
     *         is used.
     */
    public final boolean getUseAdvanceStrategy() {
        // Reflects the constructor's setting unless setUseAdvanceStrategy has since changed it.
        return this.useAdvanceStrategy;
    }
    
    /**
     * Enables or disables the advance strategy analysis.
     * @param value Boolean value indicating if the advance strategy analysis
     *          should be enabled.
     */
    public final void setUseAdvanceStrategy(boolean value) {
        // Replaces the value read from settings; takes effect on the next evaluate call.
        this.useAdvanceStrategy = value;
    }
}
