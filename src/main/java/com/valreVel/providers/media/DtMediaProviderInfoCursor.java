/*
 * Exposes a media provider status snapshot as a one-row, four-column cursor: status code, status
 * text, an insert-or-update error flag and a last content update time. The constructor copies the
 * values out of the DbStatusInfo, and each typed getter maps a column index to one of those
 * fields. A getter returns null or -1 for any column it does not support.
 */
package com.valreVel.providers.media;

import android.database.AbstractCursor;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Single-row cursor reporting the media provider's database status.
 */
class DtMediaProviderInfoCursor extends AbstractCursor 
{
	/**
	 * Field values are copied at construction, so later changes to the DbStatusInfo fields do not
	 * show up in this cursor.
	 */
	DtMediaProviderInfoCursor(DtMediaProvider.DbStatusInfo dbStatusInfo)
	{
		mStatusCode = dbStatusInfo.mStatusCode;
		mStatusText = dbStatusInfo.mStatusText;
		mInsertOrUpdateError = dbStatusInfo.mInsertOrUpdateError;
		mLastContentUpdate = dbStatusInfo.mLastContentUpdate;
	}
	
    @Override public int          getCount()
    {
    	return 1;
    }    
    @Override public String[]     getColumnNames()
    {
        return kColumnNames;
    }
    @Override public int          getType(int columnIndex)
    {
        // Numeric columns report an integer type so that a window filled from this cursor holds
        // their numeric values.
        if      (columnIndex == StatusCodeIdx)   return FIELD_TYPE_INTEGER;
        else if (columnIndex == InsertOrUpdateErrorIdx)  return FIELD_TYPE_INTEGER;
        else if (columnIndex == LastUpdateTimestamp)  return FIELD_TYPE_INTEGER;
        else                                     return super.getType(columnIndex);
    }
    /**
     * Only the status code, through its toString, and the status text are available as strings;
     * the flag and timestamp columns return null here.
     */
    public String                 getString(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return mStatusCode.toString();
        else if (columnIndex == StatusTextIdx)   return mStatusText;
        else                                     return null;
    }
    /**
     * The status code becomes its numeric Value() and the flag becomes 1 or 0. The timestamp is
     * not handled here and yields -1, so it must be read with getLong.
     */
    @Override public int          getInt(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (mInsertOrUpdateError ? 1 : 0);
        else                                     return -1;
    }
    @Override public short        getShort(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return (short) mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (short) (mInsertOrUpdateError ? 1 : 0);
        else                                     return -1;
    }
    /**
     * The only getter that returns the last content update timestamp; the other columns map as in
     * getInt.
     */
    @Override public long         getLong(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (mInsertOrUpdateError ? 1 : 0);
        else if (columnIndex == LastUpdateTimestamp)  return mLastContentUpdate;
        else                                     return -1;
    }
    /**
     * No column holds a floating-point value, so both the float and double getters always return
     * -1.
     */
    @Override public float        getFloat(int columnIndex)
    {
        return -1;
    }
    @Override public double       getDouble(int columnIndex)
    {
        return -1;
    }
    /**
     * The four known columns are never null, and any other index reports null.
     */
    @Override public boolean      isNull(int columnIndex) 
    {
        if      (columnIndex == StatusCodeIdx)   return false;
        else if (columnIndex == StatusTextIdx)   return false;
        else if (columnIndex == InsertOrUpdateErrorIdx)  return false;
        else if (columnIndex == LastUpdateTimestamp)  return false;
        else                                     return true;
    }
    
    private final DtMediaStore.StatusCode      mStatusCode;
    private final String                       mStatusText;
    public boolean                      mInsertOrUpdateError;
    public long								   mLastContentUpdate;
    
    /**
     * Each index must match the position of its name in kColumnNames.
     */
    private static final int	StatusCodeIdx = 0;
    private static final int	StatusTextIdx = 1;
    private static final int	InsertOrUpdateErrorIdx = 2;
    private static final int  LastUpdateTimestamp = 3;
    
    private static final String[] kColumnNames =
    {
        "StatusCode"   ,
        "StatusText"   ,
        "IsInsertOrUpdateError",
        "LastContentUpdate"
    };
}
