/*
 * Stores a column count and a row count that can be written to a Parcel and read back, and exposes
 * a fixed key string through a static getter and the TileGridKeys holder. Both counts are set only
 * by the constructors.
 */
package com.cyravel.melopuzzlegames;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable holder for a tile's home column and row on the sliding board.
 */
public final class TileGrid implements Parcelable {
    public static final TileGridKeys keys = new TileGridKeys(null);
    /**
     * Goes through the marker constructor because the Parcel constructor is private.
     */
    public static final Creator<TileGrid> CREATOR = new Creator<TileGrid>() {
        public TileGrid createFromParcel(Parcel in) {
            Intrinsics.checkNotNullParameter(in, "in");
            return new TileGrid(in, null);
        }

        public TileGrid[] newArray(int size) {
            return new TileGrid[size];
        }

    };

    private int columns;
    private int rows;
    /**
     * Only returned by the getters; nothing in this class uses it as a key.
     */
    private static String tilesKey = "mTiles";
    
    public TileGrid(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }
    
    public int describeContents() {
        return 0;

    }

    public static String getTilesKey() {
        return tilesKey;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // Rows are written before columns, and the Parcel constructor reads them in that same
        // order; changing the order on only one side would swap the two values.
        out.writeInt(this.rows);
        out.writeInt(this.columns);
    }

    private TileGrid(Parcel in) {
        this.rows = in.readInt();
        this.columns = in.readInt();
    }

    public TileGrid(Parcel in, DefaultConstructorMarker marker) {
        this(in);
    }

    /**
     * Holder that gives access to the tiles key through an instance.
     */
    public static final class TileGridKeys {
        private TileGridKeys() {
        }

        public TileGridKeys(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public String getTilesKey() {
            return TileGrid.getTilesKey();
        }
    }

}
