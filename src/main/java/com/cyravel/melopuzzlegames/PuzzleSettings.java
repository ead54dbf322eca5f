/*
 * Carries one puzzle's saved state so it can be passed between Android components as a Parcelable.
 * writeToParcel and PuzzleSettingsCreator.createFromParcel must keep the same field order,
 * including the 0 or 1 flag written before the optional orientation. The mask constructor and the
 * no-argument constructor fill in defaults for any fields not given. Defaults exposes the static
 * default name and grid size.
 */
package com.cyravel.melopuzzlegames;

import android.os.Parcel;
import android.os.Parcelable;

import app.drag.PuzzleCategory;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PuzzleSettings implements Parcelable {
    /**
     * Static access point for the default name and grid size.
     */
    public static final Defaults defaults = new Defaults(null);
    
    /**
     * Android finds the parcel reader through a public static field named CREATOR.
     */
    public static final Creator<PuzzleSettings> CREATOR = new PuzzleSettingsCreator();
    /**
     * Nothing in this class applies these three defaults to new instances; they are only returned
     * by the getters.
     */
    private static String defaultName = "Puzzle";
    private static final int defaultRows = 4;
    private static final int defaultCols = 3;
    
    private String name;
    private int index;
    private int imageResId;
    private long elapsedTime;
    private int moves;
    private boolean completed;
    private boolean shuffled;
    
    private Orientation orientation;
    
    private PuzzleCategory category;
    
    /**
     * category must be non-null or the check throws; the name and orientation may be null.
     */
    public PuzzleSettings(final String name, final int index, final int imageResId, final long elapsedTime, final int moves, final boolean completed, final boolean shuffled, final Orientation orientation, final PuzzleCategory puzzleCategory) {
        super();
        Intrinsics.checkNotNullParameter(puzzleCategory, "puzzleCategory");

        this.name = name;
        this.index = index;
        this.imageResId = imageResId;
        this.elapsedTime = elapsedTime;
        this.moves = moves;
        this.completed = completed;
        this.shuffled = shuffled;
        this.orientation = orientation;
        this.category = puzzleCategory;
    }
    
    // Replaces each argument whose bit is set in mask by its default value.
    public PuzzleSettings(String name, int index, int imageResId, long elapsedTime, int moves, boolean completed, boolean shuffled, PuzzleSettings.Orientation orientation, PuzzleCategory category, int mask, DefaultConstructorMarker marker) {
        // For example, mask 9 (bits 1 and 8) gives a null name and elapsed time 0, and every other
        // argument passes through unchanged.
        this((mask & 1) != 0 ? null : name, (mask & 2) != 0 ? 0 : index, (mask & 4) != 0 ? 0 : imageResId, (mask & 8) != 0 ? 0L : elapsedTime, (mask & 16) != 0 ? 0 : moves, (mask & 32) != 0 ? false : completed, (mask & 64) != 0 ? false : shuffled, (mask & 128) != 0 ? null : orientation, (mask & 256) != 0 ? PuzzleCategory.CATEGORY1 : category);
    }

    public static String getDefaultName() {
        return defaultName;
    }

    public static int getDefaultCols() {
        return defaultCols;
    }

    public static int getDefaultRows() {
        return defaultRows;
    }

    public final Orientation getOrientation() {
        return orientation;
    }

    public final long getElapsedTime() {
        return elapsedTime;
    }

    public final boolean isCompleted() {
        return completed;
    }

    public final void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    public final void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public final void setMoves(int moves) {
        this.moves = moves;
    }

    public final void setCategory(final PuzzleCategory puzzleCategory) {
        // Rejects null, which keeps writeToParcel's category.name() call from failing.
        Intrinsics.checkNotNullParameter(puzzleCategory, "<set-?>");
        this.category = puzzleCategory;
    }

    public final void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public final void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public final PuzzleCategory getCategory() {
        return category;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public final int getMoves() {
        return moves;
    }

    public PuzzleSettings() {
        // 511 has all nine mask bits set, so every field takes its default: a null name, index 0
        // and image 0 (not the default rows 4 and cols 3), no orientation and CATEGORY1.
        this(null, 0, 0, 0L, 0, false, false, null, null, 511, null);
    }
    
    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        out.writeString(this.name);
        out.writeInt(this.index);
        out.writeInt(this.imageResId);
        out.writeLong(this.elapsedTime);
        out.writeInt(this.moves);
        // Booleans are written as 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(this.completed ? 1 : 0);
        out.writeInt(this.shuffled ? 1 : 0);
        // A 0 flag alone stands for a null orientation; a 1 is followed by the enum name, and the
        // reader reads that name only after a 1.
        if (this.orientation == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeString(orientation.name());
        }

        // Written by enum name and read back with valueOf, so a name with no matching constant
        // makes reading throw.
        out.writeString(category.name());
    }
    
    public static enum Orientation {
        PORTRAIT,
        LANDSCAPE;
    }
    
    /**
     * Holder for the static defaults.
     */
    public static final class Defaults {
        private Defaults() {
        }

        public Defaults(DefaultConstructorMarker marker) {
            this();
        }

        public String getDefaultName() {
            return PuzzleSettings.getDefaultName();
        }
        
        public int getDefaultCols() {
            return PuzzleSettings.getDefaultCols();
        }
        
        public int getDefaultRows() {
            return PuzzleSettings.getDefaultRows();
        }
        
    }
    
    public static final class PuzzleSettingsCreator implements Parcelable.Creator<PuzzleSettings> {
        public PuzzleSettings createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments left to right, so this single expression reads the fields
            // in the same order writeToParcel wrote them.
            return new PuzzleSettings(parcel.readString(), parcel.readInt(), parcel.readInt(), parcel.readLong(), parcel.readInt(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() == 0 ? null : Orientation.valueOf(parcel.readString()), PuzzleCategory.valueOf(parcel.readString()));
        }

        public PuzzleSettings[] newArray(int size) {
            // Used by the framework to allocate typed arrays when unparceling lists.
            return new PuzzleSettings[size];
        }
    }
}
