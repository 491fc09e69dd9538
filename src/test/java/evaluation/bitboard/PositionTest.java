/*
 * Checks that a position read from FEN, and moves played on it, refuse malformed input and keep
 * the board, bitboards, material, advancement, pawn files and castling rights in step through
 * castling, capture, en passant and promotion.
 */
package evaluation.bitboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PositionTest {

    @Test
    void refusesBadFensAndMoves() {
        // These are, in order: seven ranks, a last rank of 9 squares, an unknown letter, and two
        // white kings.
        assertThrows(IllegalArgumentException.class, () -> new Position("8/8/8/8/8/8/8 w - - 0 1"));
        assertThrows(IllegalArgumentException.class, () -> new Position("4k3/8/8/8/8/8/8/4K4 w - - 0 1"));
        assertThrows(IllegalArgumentException.class, () -> new Position("4k3/8/8/8/8/8/8/4X3 w - - 0 1"));
        assertThrows(IllegalArgumentException.class, () -> new Position("4k3/8/8/8/8/8/8/3KK3 w - - 0 1"));

        Position position = new Position("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1");
        assertThrows(IllegalArgumentException.class, () -> position.makeMove("e2e9"));
        // e8 holds black's king while white is to move.
        assertThrows(IllegalArgumentException.class, () -> position.makeMove("e8e7"));
        assertThrows(IllegalArgumentException.class, () -> position.makeMove("d2d4"));
    }

    @Test
    void castlingMovesTheRookAndClearsTheRights() {
        Position position = new Position("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        position.makeMove("e1g1");
        assertEquals(PieceType.KING.ordinal(), position.board[6]);
        assertEquals(PieceType.ROOK.ordinal(), position.board[5]);
        assertEquals(0, position.board[7]);
        // Bitboard 4 holds the white rooks, on a1 (bit 0) and f1 (bit 5).
        assertEquals(1L | 1L << 5, position.bitboards[PieceType.ROOK.ordinal()]);
        assertEquals(6, position.kingSquare[0]);
        assertTrue(position.castledWhite);
        assertEquals(0xC, position.castlingRights);

        // Taking the rook on a1 from a8 clears black's queen side right:
        position.makeMove("a8a1");
        // The a1 corner clears right 2, already gone, and the a8 corner clears 8, so only 4
        // remains.
        assertEquals(0x4, position.castlingRights);
        assertEquals(500, position.material[0]);
    }

    @Test
    void enPassantTakesThePassedPawnAndPromotionChangesThePiece() {
        Position position = new Position("4k3/P7/8/3pP3/8/8/8/4K3 w - d6 0 1");
        position.makeMove("e5d6");
        // The captured pawn stands on e5's rank at file d: 32 + 3 = 35.
        assertEquals(0, position.board[35]);
        assertEquals(PieceType.PAWN.ordinal(), position.board[43]);
        assertEquals(0, position.pawnFiles[1][3]);
        assertEquals(0, position.material[1]);

        // Black must move before white can move again.
        position.makeMove("e8d8");
        position.makeMove("a7a8q");
        assertEquals(PieceType.QUEEN.ordinal(), position.board[56]);
        assertEquals(1L << 43, position.bitboards[PieceType.PAWN.ordinal()]);
        assertEquals(1000, position.material[0]);
        // The king on rank 0, the pawn on d6 (rank 5) and the queen on a8 (rank 7) add up to 12.
        assertEquals(12, position.advancement[0]);
    }
}
