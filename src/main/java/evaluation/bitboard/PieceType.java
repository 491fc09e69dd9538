package evaluation.bitboard;

/**
 * The piece kinds: the ordinals are the kinds that the board bytes hold.
 *
 */
public enum PieceType {
    EMPTY, PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING
}
