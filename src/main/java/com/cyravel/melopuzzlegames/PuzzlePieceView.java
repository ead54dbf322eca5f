/*
 * Holds everything one jigsaw piece view carries: its grid cell, pixel sizes and coordinates, four
 * offsets, per-side joined flags, a border bitmap and the shape of each edge. assignBumps fills in
 * the edge shapes and must be called in row-major order, with the list holding every earlier
 * piece. A piece takes the opposite shape of its left neighbour, which is the last piece in the
 * list, and of the piece above it, found at row*columns+col-columns. Edges on the board's outer
 * border get no bump, and the remaining edges are picked at random. The other members are plain
 * accessors that outside code sets and reads.
 */
package com.cyravel.melopuzzlegames;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Random;

import kotlin.jvm.internal.Intrinsics;

public final class PuzzlePieceView extends AppCompatImageView {
    /**
     * Only used here to label the piece in toString.
     */
    private int idNo;
    private int col;
    private int row;
    private boolean placed;
    private int widthWithoutOffset;
    private int heightWithoutOffset;
    private int pieceWidth;
    private int pieceHeight;
    private int xCoord;
    private int yCoord;
    private int offsetXLeft;
    private int offsetYTop;
    private int offsetXRight;
    private int offsetYBottom;
    /**
     * The four joined flags record which sides are attached to a neighbour; they are separate from
     * pieceBumps, which records only edge shape.
     */
    private boolean connectedRight;
    private boolean connectedTop;
    private boolean connectedBottom;
    private boolean connectedLeft;
    private Bitmap borderPuzzleBitmap;
    // Bumps in the order top, right, bottom, left.
    private BumpType[] pieceBumps;
    
    public PuzzlePieceView(Context context) {
        super(context);
        // Makes the view resize its bounds to keep the drawable's aspect ratio.
        this.setAdjustViewBounds(true);
    }
    
    // Mirrors the right bump of the last piece in the list.
    private BumpType computeLeftBump(ArrayList<PuzzlePieceView> pieces) {
        BumpType result;
        // The list must not be empty, or get(size - 1) throws. Female becomes male and male
        // becomes female so the two edges interlock, and a flat edge stays flat.
        if (pieces.get(pieces.size() - 1).getRightBump() == BumpType.FEMALE_BUMP) {
            result = BumpType.MALE_BUMP;
        } else if (pieces.get(pieces.size() - 1).getRightBump() == BumpType.MALE_BUMP) {
            result = BumpType.FEMALE_BUMP;
        } else {
            BumpType rightBump = pieces.get(pieces.size() - 1).getRightBump();
            if (rightBump == BumpType.NO_BUMP) {
                result = BumpType.NO_BUMP;
            } else {
                // Reached only when the neighbour's right bump is null, which means its pieceBumps
                // was never set.
                result = BumpType.FEMALE_BUMP;
            }
        }
        
        return result;
    }
    
    // Mirrors the bottom bump of the piece at pieceIndex.
    private BumpType computeTopBump(ArrayList<PuzzlePieceView> pieces, int pieceIndex) {
        BumpType result;
        // pieceIndex must be a valid index into the list. As with the left edge, the two shapes
        // swap and a flat edge stays flat.
        if (pieces.get(pieceIndex).getBottomBump() == BumpType.FEMALE_BUMP) {
            result = BumpType.MALE_BUMP;
        } else if (pieces.get(pieceIndex).getBottomBump() == BumpType.MALE_BUMP) {
            result = BumpType.FEMALE_BUMP;
        } else {
            BumpType bottomBump = pieces.get(pieceIndex).getBottomBump();
            if (bottomBump == BumpType.NO_BUMP) {
                result = BumpType.NO_BUMP;
            } else {
                // Reached only when the piece above has no pieceBumps yet.
                result = BumpType.FEMALE_BUMP;
            }
        }
        
        return result;
    }
    
    public final Bitmap getBorderPuzzleBitmap() {
        return this.borderPuzzleBitmap;
    }
    
    /**
     * Index 2 is the bottom edge; returns null until setPieceBumps or assignBumps has run.
     */
    public final BumpType getBottomBump() {
        BumpType bump;
        if (this.pieceBumps != null) {
            bump = this.pieceBumps[2];
        } else {
            bump = null;
        }
        
        return bump;
    }
    
    public final int getCol() {
        return this.col;
    }
    
    public final boolean isConnectedBottom() {
        return this.connectedBottom;
    }
    
    public final boolean isConnectedLeft() {
        return this.connectedLeft;
    }
    
    public final boolean isConnectedRight() {
        return this.connectedRight;
    }
    
    public final boolean isConnectedTop() {
        return this.connectedTop;
    }
    
    public final int getHeightWithoutOffset() {
        return this.heightWithoutOffset;
    }
    
    public final int getIdNo() {
        return this.idNo;
    }
    
    /**
     * Index 3 is the left edge; returns null while pieceBumps is unset.
     */
    public final BumpType getLeftBump() {
        BumpType bump;
        if (this.pieceBumps != null) {
            bump = this.pieceBumps[3];
        } else {
            bump = null;
        }
        
        return bump;
    }
    
    public final int getOffsetXLeft() {
        return this.offsetXLeft;
    }
    
    public final int getOffsetXRight() {
        return this.offsetXRight;
    }
    
    public final int getOffsetYBottom() {
        return this.offsetYBottom;
    }
    
    public final int getOffsetYTop() {
        return this.offsetYTop;
    }
    
    /**
     * Returns the stored array itself, so writing into it changes this piece's edges.
     */
    public final BumpType[] getPieceBumps() {
        return this.pieceBumps;
    }
    
    public final int getPieceHeight() {
        return this.pieceHeight;
    }
    
    public final int getPieceWidth() {
        return this.pieceWidth;
    }
    
    public final boolean isPlaced() {
        return this.placed;
    }
    
    /**
     * Index 1 is the right edge; returns null while pieceBumps is unset.
     */
    public final BumpType getRightBump() {
        BumpType bump;
        if (this.pieceBumps != null) {
            bump = this.pieceBumps[1];
        } else {
            bump = null;
        }
        
        return bump;
    }
    
    public final int getRow() {
        return this.row;
    }
    
    /**
     * Index 0 is the top edge; returns null while pieceBumps is unset.
     */
    public final BumpType getTopBump() {
        BumpType bump;
        if (this.pieceBumps != null) {
            bump = this.pieceBumps[0];
        } else {
            bump = null;
        }
        
        return bump;
    }
    
    public final int getWidthWithoutOffset() {
        return this.widthWithoutOffset;
    }
    
    public final int getXCoord() {
        return this.xCoord;
    }
    
    public final int getYCoord() {
        return this.yCoord;
    }
    
    public final void setBorderPuzzleBitmap(Bitmap borderPuzzleBitmap) {
        this.borderPuzzleBitmap = borderPuzzleBitmap;
    }
    
    public final void setCol(int col) {
        this.col = col;
    }
    
    public final void setConnectedBottom(boolean connectedBottom) {
        this.connectedBottom = connectedBottom;
    }
    
    public final void setConnectedLeft(boolean connectedLeft) {
        this.connectedLeft = connectedLeft;
    }
    
    public final void setConnectedRight(boolean connectedRight) {
        this.connectedRight = connectedRight;
    }
    
    public final void setConnectedTop(boolean connectedTop) {
        this.connectedTop = connectedTop;
    }
    
    public final void setHeightWithoutOffset(int heightWithoutOffset) {
        this.heightWithoutOffset = heightWithoutOffset;
    }
    
    public final void setIdNo(int idNo) {
        this.idNo = idNo;
    }
    
    public final void setOffsetXLeft(int offsetXLeft) {
        this.offsetXLeft = offsetXLeft;
    }
    
    public final void setOffsetXRight(int offsetXRight) {
        this.offsetXRight = offsetXRight;
    }
    
    public final void setOffsetYBottom(int offsetYBottom) {
        this.offsetYBottom = offsetYBottom;
    }
    
    public final void setOffsetYTop(int offsetYTop) {
        this.offsetYTop = offsetYTop;
    }
    
    /**
     * The array is stored without checks; the edge getters expect at least four entries in the
     * order top, right, bottom, left.
     */
    public final void setPieceBumps(BumpType[] pieceBumps) {
        this.pieceBumps = pieceBumps;
    }
    
    public final void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }
    
    public final void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }
    
    public final void setPlaced(boolean placed) {
        this.placed = placed;
    }
    
    public final void setRow(int row) {
        this.row = row;
    }
    
    public final void setWidthWithoutOffset(int widthWithoutOffset) {
        this.widthWithoutOffset = widthWithoutOffset;
    }
    
    public final void setXCoord(int xCoord) {
        this.xCoord = xCoord;
    }
    
    public final void setYCoord(int yCoord) {
        this.yCoord = yCoord;
    }
    
    // Border edges get no bump, edges shared with earlier pieces mirror the neighbour, the rest are random.
    public final void assignBumps(int columns, int rows, ArrayList<PuzzlePieceView> pieces) {
        Intrinsics.checkNotNullParameter(pieces, "pieces");
        BumpType[] bumps;
        // Top-left corner: the top and left edges are flat and nothing is copied from a neighbour.
        if (this.col == 0 && this.row == 0) {
            bumps = new BumpType[]{BumpType.NO_BUMP, this.randomBump(), this.randomBump(), BumpType.NO_BUMP};
            this.pieceBumps = bumps;
        } else if (this.col != 0 && this.col != columns - 1 && this.row == 0) {
            bumps = new BumpType[]{BumpType.NO_BUMP, this.randomBump(), this.randomBump(), this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        } else if (this.row == 0 && this.col == columns - 1) {
            bumps = new BumpType[]{BumpType.NO_BUMP, BumpType.NO_BUMP, this.randomBump(), this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        } else if (this.col == 0 && this.row != 0 && this.row != rows - 1) {
            bumps = new BumpType[]{this.computeTopBump(pieces, this.row * columns + this.col - columns), this.randomBump(), this.randomBump(), BumpType.NO_BUMP};
            this.pieceBumps = bumps;
        } else if (this.col == 0 && this.row == rows - 1) {
            bumps = new BumpType[]{this.computeTopBump(pieces, this.row * columns + this.col - columns), this.randomBump(), BumpType.NO_BUMP, BumpType.NO_BUMP};
            this.pieceBumps = bumps;
        } else if (this.row == rows - 1 && this.col != 0 && this.col != columns - 1) {
            bumps = new BumpType[]{this.computeTopBump(pieces, this.row * columns + this.col - columns), this.randomBump(), BumpType.NO_BUMP, this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        } else if (this.row == rows - 1 && this.col == columns - 1) {
            bumps = new BumpType[]{this.computeTopBump(pieces, this.row * columns + this.col - columns), BumpType.NO_BUMP, BumpType.NO_BUMP, this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        } else if (this.col == columns - 1 && this.row != 0 && this.row != rows - 1) {
            bumps = new BumpType[]{this.computeTopBump(pieces, this.row * columns + this.col - columns), BumpType.NO_BUMP, this.randomBump(), this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        } else {
            // Interior piece. For example, with columns 4, row 2 and col 1, pieceIndex is 9, and
            // the piece above is at 9 - 4 = 5, which is row 1, col 1.
            int pieceIndex = this.row * columns + this.col;
            bumps = new BumpType[]{this.computeTopBump(pieces, pieceIndex - columns), this.randomBump(), this.randomBump(), this.computeLeftBump(pieces)};
            this.pieceBumps = bumps;
        }
        
    }
    
    private BumpType randomBump() {
        // A new Random is made on every call; male and female are equally likely, and NO_BUMP is
        // never returned.
        return (new Random()).nextBoolean() ? BumpType.MALE_BUMP : BumpType.FEMALE_BUMP;
    }
    
    @Override
    public String toString() {
        return "PuzzlePiece No " + this.idNo;
    }
    
    /**
     * MALE_BUMP and FEMALE_BUMP are the two shapes that mirror into each other, and NO_BUMP is a
     * flat edge.
     */
    public static enum BumpType {
        MALE_BUMP,
        NO_BUMP,
        FEMALE_BUMP;
    }
}
