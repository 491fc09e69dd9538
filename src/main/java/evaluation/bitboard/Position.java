package evaluation.bitboard;

/**
 * A chess position in bitboard form. Squares are numbered (rank << 3) + file, so a1 is 0 and h8
 * is 63. Side 0 is white and moves up the ranks; side 1 is black.
 *
 */
public final class Position {

    /** The material value of each piece kind. */
    private static final int[] VALUES = {0, 100, 300, 300, 500, 900, 0};

    /** The rows of attackRays that hold the sliding rays: even rows point towards lower squares. */
    private static final int SOUTH_WEST = 7, NORTH_EAST = 8, SOUTH_EAST = 9, NORTH_WEST = 10;
    private static final int SOUTH = 11, NORTH = 12, WEST = 13, EAST = 14;

    /** The file and rank steps of the knight, the king and the sliding rays (rows 7 to 14). */
    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING_STEPS = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] RAY_STEPS = {{-1, -1}, {1, 1}, {1, -1}, {-1, 1}, {0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /**
     * The attack bitmasks indexed by row and square: the knight's and king's rows hold the squares
     * that they attack, the sliding rows the squares up to the board's edge, the square left out.
     */
    public static final long[][] attackRays = new long[15][64];

    public static final int[] diagonalRays = {SOUTH_WEST, NORTH_EAST, SOUTH_EAST, NORTH_WEST};
    public static final int[] straightRays = {SOUTH, NORTH, WEST, EAST};
    public static final int[] allRays = {SOUTH_WEST, NORTH_EAST, SOUTH_EAST, NORTH_WEST, SOUTH, NORTH, WEST, EAST};

    private static final long FILE_A = 0x0101010101010101L;

    /** Drop the squares that wrapped into file h (<< 7 for side 0, >> 9 for side 1). */
    public static final long[] leftEdgeMask = {~(FILE_A << 7), ~(FILE_A << 7)};

    /** Drop the squares that wrapped into file a (<< 9 for side 0, >> 7 for side 1). */
    public static final long[] rightEdgeMask = {~FILE_A, ~FILE_A};

    /** The corner squares a1, h1, a8 and h8, and the castling right that each one's rook holds. */
    private static final int[] CORNERS = {0, 7, 56, 63};
    private static final int[] CORNER_RIGHTS = {2, 1, 8, 4};

    static {
        for (int square = 0; square < 64; square++) {
            for (int i = 0; i < 8; i++) {
                attackRays[PieceType.KNIGHT.ordinal()][square] |= ray(square, KNIGHT_STEPS[i], false);
                attackRays[PieceType.KING.ordinal()][square] |= ray(square, KING_STEPS[i], false);
                attackRays[allRays[i]][square] = ray(square, RAY_STEPS[i], true);
            }
        }
    }

    /** board[square]: 0 for an empty square, else the piece kind | side << 3. */
    public byte[] board = new byte[64];

    /** [0] every piece, [code] each piece code's squares, [7] all white and [15] all black pieces. */
    public long[] bitboards = new long[16];

    public int[] material = new int[2];

    /** Per side, the sum of how many ranks each piece stands from its own back rank. */
    public int[] advancement = new int[2];

    /** The advancement as the position was set up. */
    public int[] startAdvancement;

    public int sideToMove;
    public int[] kingSquare = new int[2];
    public int[][] pawnFiles = new int[2][8];

    /** 1 white king side, 2 white queen side, 4 black king side, 8 black queen side. */
    public int castlingRights;
    public boolean castledWhite;
    public boolean castledBlack;

    /**
     * Sets the position up from a FEN: its placement, side to move and castling fields. The
     * fields after those are not read.
     *
     * @param fen   the position in Forsyth-Edwards notation
     * @throws IllegalArgumentException if the placement is not 8 ranks of 8 squares, holds an
     *         unknown piece letter, or does not give each side exactly one king
     */
    public Position(String fen) {
        String[] fields = fen.trim().split("\\s+");
        String[] ranks = fields[0].split("/", -1);
        if (ranks.length != 8) {
            throw new IllegalArgumentException("The placement has " + ranks.length + " ranks, not 8: " + fields[0]);
        }
        for (int i = 0; i < 8; i++) {
            int file = 0;
            for (char c : ranks[i].toCharArray()) {
                if (c >= '1' && c <= '8') {
                    file += c - '0';
                    continue;
                }
                int kind = "PNBRQK".indexOf(Character.toUpperCase(c)) + 1;
                if (kind == 0) {
                    throw new IllegalArgumentException("Unknown piece letter '" + c + "' in " + fields[0]);
                }
                if (file < 8) {
                    toggle(((7 - i) << 3) + file, kind | (Character.isLowerCase(c) ? 8 : 0), 1);
                }
                file++;
            }
            if (file != 8) {
                throw new IllegalArgumentException("Rank " + (8 - i) + " has " + file + " squares, not 8: " + ranks[i]);
            }
        }
        if (Long.bitCount(bitboards[6]) != 1 || Long.bitCount(bitboards[14]) != 1) {
            throw new IllegalArgumentException("Each side needs exactly one king: white has "
                    + Long.bitCount(bitboards[6]) + ", black " + Long.bitCount(bitboards[14]));
        }
        sideToMove = fields.length > 1 && fields[1].equals("b") ? 1 : 0;
        for (char c : (fields.length > 2 ? fields[2] : "").toCharArray()) {
            if ("KQkq".indexOf(c) >= 0) {
                castlingRights |= 1 << "KQkq".indexOf(c);
            }
        }
        startAdvancement = advancement.clone();
    }

    /**
     * Plays a move in coordinate notation: e2e4, e7e8q for a promotion, e1g1 for castling. The
     * piece takes what stands on the target square, or the pawn passed by en passant. Only the
     * move's form and the piece on its from-square are checked.
     *
     * @param move  the move
     * @throws IllegalArgumentException if the move is malformed or its from-square holds no piece
     *         of the side to move
     */
    public void makeMove(String move) {
        if (!move.matches("[a-h][1-8][a-h][1-8][qrbn]?")) {
            throw new IllegalArgumentException("Malformed move: " + move);
        }
        int from = ((move.charAt(1) - '1') << 3) + move.charAt(0) - 'a';
        int to = ((move.charAt(3) - '1') << 3) + move.charAt(2) - 'a';
        int code = board[from];
        if (code == 0 || code >> 3 != sideToMove) {
            throw new IllegalArgumentException("No piece of the side to move on " + move.substring(0, 2) + ": " + move);
        }
        int kind = code & 7;
        // A pawn moving diagonally onto an empty square takes the pawn beside its from-square:
        int captureSquare = to;
        if (kind == PieceType.PAWN.ordinal() && board[to] == 0 && (from & 7) != (to & 7)) {
            captureSquare = (from & 56) + (to & 7);
        }
        if (board[captureSquare] != 0) {
            toggle(captureSquare, board[captureSquare], -1);
        }
        toggle(from, code, -1);
        if (move.length() == 5) {
            code = (code & 8) | (5 - "qrbn".indexOf(move.charAt(4)));
        }
        toggle(to, code, 1);

        if (kind == PieceType.KING.ordinal()) {
            if (Math.abs(to - from) == 2) {
                int rookSquare = to > from ? from + 3 : from - 4;
                int rook = board[rookSquare];
                toggle(rookSquare, rook, -1);
                toggle((from + to) / 2, rook, 1);
                if (sideToMove == 0) {
                    castledWhite = true;
                } else {
                    castledBlack = true;
                }
            }
            castlingRights &= sideToMove == 0 ? ~0x3 : ~0xC;
        }
        for (int i = 0; i < 4; i++) {
            if (from == CORNERS[i] || to == CORNERS[i]) {
                castlingRights &= ~CORNER_RIGHTS[i];
            }
        }
        sideToMove ^= 1;
    }

    /**
     * Puts a piece on an empty square (sign 1) or takes it off its square (sign -1), keeping every
     * field that follows the pieces up to date.
     */
    private void toggle(int square, int code, int sign) {
        int kind = code & 7;
        int side = code >> 3;
        long bit = 1L << square;
        board[square] = (byte) (sign > 0 ? code : 0);
        bitboards[0] ^= bit;
        bitboards[code] ^= bit;
        bitboards[code | 7] ^= bit;
        material[side] += sign * VALUES[kind];
        advancement[side] += sign * (side == 0 ? square >> 3 : 7 - (square >> 3));
        if (kind == PieceType.PAWN.ordinal()) {
            pawnFiles[side][square & 7] += sign;
        } else if (kind == PieceType.KING.ordinal()) {
            kingSquare[side] = square;
        }
    }

    /**
     * Returns the squares reached from a square by one step, or by repeated steps up to the
     * board's edge when sliding.
     */
    private static long ray(int square, int[] step, boolean sliding) {
        long ray = 0;
        int file = (square & 7) + step[0];
        int rank = (square >> 3) + step[1];
        while (file >= 0 && rank >= 0 && file < 8 && rank < 8) {
            ray |= 1L << ((rank << 3) + file);
            if (!sliding) {
                break;
            }
            file += step[0];
            rank += step[1];
        }
        return ray;
    }
}
