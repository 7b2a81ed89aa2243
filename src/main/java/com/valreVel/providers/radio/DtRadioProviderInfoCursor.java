/*
 * Exposes a radio provider status snapshot as a one-row, three-column cursor of status code,
 * status text and an insert-or-update error flag, copied from DbStatusInfo at construction. Each
 * typed getter maps a column index to one of these fields and returns null or -1 for anything it
 * does not handle.
 */
package com.valreVel.providers.radio;

import android.database.AbstractCursor;

/**
 * Single-row cursor reporting the radio provider's database status.
 */
class DtRadioProviderInfoCursor extends AbstractCursor
{
	DtRadioProviderInfoCursor(DtRadioProvider.DbStatusInfo dbStatusInfo)
	{
		mStatusCode            = dbStatusInfo.mStatusCode;
		mStatusText            = dbStatusInfo.mStatusText;
		mInsertOrUpdateError   = dbStatusInfo.mInsertOrUpdateError;
	}
    @Override public int        getCount()
    {
    	return 1;
    }    
    @Override public String[]   getColumnNames()
    {
        return kColumnNames;
    }
    /**
     * Only the status code, through its toString, and the status text are strings; the error flag
     * column returns null.
     */
    public String               getString(int columnIndex)
    {
        if (columnIndex == StatusCodeIdx)
            return mStatusCode.toString();
        else
        if (columnIndex == StatusTextIdx)
            return mStatusText;
        else
            return null;
    }
    /**
     * The status code maps to its numeric Value() and the error flag to 1 or 0. getShort and
     * getLong follow the same mapping, with -1 for other indices.
     */
    @Override public int        getInt(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (mInsertOrUpdateError ? 1 : 0);
        else                                     return -1;
    }
    @Override public short      getShort(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return (short) mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (short) (mInsertOrUpdateError ? 1 : 0);
        else                                     return -1;
    }
    @Override public long       getLong(int columnIndex)
    {
        if      (columnIndex == StatusCodeIdx)   return mStatusCode.Value();
        else if (columnIndex == InsertOrUpdateErrorIdx)  return (mInsertOrUpdateError ? 1 : 0);
        else                                     return -1;
    }
    /**
     * No column holds a floating-point value, so this and getDouble always return -1.
     */
    @Override public float      getFloat(int columnIndex)
    {
        return -1;
    }
    @Override public double     getDouble(int columnIndex)
    {
        return -1;
    }
    /**
     * Indices outside the three known columns report null.
     */
    @Override public boolean    isNull(int columnIndex) 
    {
        if      (columnIndex == StatusCodeIdx)   return false;
        else if (columnIndex == StatusTextIdx)   return false;
        else if (columnIndex == InsertOrUpdateErrorIdx)  return false;
        else                                     return true;
    }
    
    private final DtRadioStore.StatusCode    mStatusCode;
    private final String        mStatusText;
    public boolean              mInsertOrUpdateError;
    
    /**
     * Each index must match the position of its name in kColumnNames.
     */
    private static final int	StatusCodeIdx = 0;
    private static final int	StatusTextIdx = 1;
    private static final int	InsertOrUpdateErrorIdx = 2;
    private static final String[] kColumnNames =
    {
        "StatusCode"   ,
        "StatusText"   ,
        "IsInsertOrUpdateError"
    };
}
