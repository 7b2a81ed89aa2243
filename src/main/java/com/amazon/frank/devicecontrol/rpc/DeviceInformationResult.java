/*
 * Bundles a timestamp, a time zone id, nested device and storage results and an untyped map into
 * one comparable value. isSameAs checks the fields in declaration order: primitives exactly,
 * strings and the map with equals, the DeviceInfoResult through its isSameAs and the
 * StorageInfoResult through its matches method. hashCode feeds presence flags and values in that
 * same order. toString always prints the timestamp and time zone but omits the nested results and
 * the map when they are null.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

public class DeviceInformationResult
{
    public long currentTimestamp;
    /**
     * Nullable and compared as a plain string, not as a parsed zone, so two ids that name the same
     * zone differently compare unequal.
     */
    public String timeZoneId;
    public DeviceInfoResult deviceInfoResult;
    public StorageInfoResult storageInfoResult;
    public Map extendedInfo;

    public boolean isSameAs( DeviceInformationResult deviceInformationResult )
    {
        // A null argument never matches; the checks below return false at the first differing
        // field.
        if( deviceInformationResult == null )
           return( false );

        // An exact long comparison, so timestamps that differ by 1 compare unequal whatever the
        // other fields hold.
        if( this.currentTimestamp != deviceInformationResult.currentTimestamp )
            return( false );

        boolean bothTimeZoneIdDefined = ( this.timeZoneId != null ) ? true : false;
        boolean otherTimeZoneIdDefined = ( deviceInformationResult.timeZoneId != null ) ? true : false;
        if( ( bothTimeZoneIdDefined || otherTimeZoneIdDefined ) )
        {
            if( !bothTimeZoneIdDefined || !otherTimeZoneIdDefined )
                return( false );
            if( !this.timeZoneId.equals( deviceInformationResult.timeZoneId ) )
                return( false );
        }

        boolean bothDeviceInfoResultDefined = ( this.deviceInfoResult != null ) ? true : false;
        boolean otherDeviceInfoResultDefined = ( deviceInformationResult.deviceInfoResult != null ) ? true : false;
        if( ( bothDeviceInfoResultDefined || otherDeviceInfoResultDefined ) )
        {
            if( !bothDeviceInfoResultDefined || !otherDeviceInfoResultDefined )
                return( false );
            // Both sides are non-null at this point, and the nested check recurses into DeviceInfo
            // field by field.
            if( !this.deviceInfoResult.isSameAs( deviceInformationResult.deviceInfoResult ) )
                return( false );
        }

        boolean bothStorageInfoResultDefined = ( this.storageInfoResult != null ) ? true : false;
        boolean otherStorageInfoResultDefined = ( deviceInformationResult.storageInfoResult != null ) ? true : false;
        if( ( bothStorageInfoResultDefined || otherStorageInfoResultDefined ) )
        {
            if( !bothStorageInfoResultDefined || !otherStorageInfoResultDefined )
                return( false );
            // The outcome of StorageInfoResult.matches alone decides this field.
            if( !this.storageInfoResult.matches( deviceInformationResult.storageInfoResult ) )
                return( false );
        }

        boolean bothExtendedInfoDefined = ( this.extendedInfo != null ) ? true : false;
        boolean otherExtendedInfoDefined = ( deviceInformationResult.extendedInfo != null ) ? true : false;
        if( ( bothExtendedInfoDefined || otherExtendedInfoDefined ) )
        {
            if( !bothExtendedInfoDefined || !otherExtendedInfoDefined )
                return( false );
            // Map.equals compares entries regardless of iteration order, but an empty map still
            // differs from a null one.
            if( !this.extendedInfo.equals( deviceInformationResult.extendedInfo ) )
                return( false );
        }

        return( true );
    }

    /**
     * Arguments that are not a DeviceInformationResult, including null, give false instead of a
     * ClassCastException.
     */
    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeviceInformationResult )
            return( isSameAs( (DeviceInformationResult)o ) );

        return( false );
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // A constant true stands for the presence of the primitive timestamp before its value is
        // fed.
        builder.append( true );
        builder.append( currentTimestamp );
        boolean timeZoneIdDefined = (this.timeZoneId == null) ? false : true;
        builder.append( timeZoneIdDefined );
        if( timeZoneIdDefined )
            builder.append( this.timeZoneId );
        // Nested results are appended as whole objects after their presence flag; for a null field
        // only the false flag goes in.
        boolean deviceInfoResultDefined = (this.deviceInfoResult == null) ? false : true;
        builder.append( deviceInfoResultDefined );
        if( deviceInfoResultDefined )
            builder.append( this.deviceInfoResult );
        boolean storageInfoResultDefined = (this.storageInfoResult == null) ? false : true;
        builder.append( storageInfoResultDefined );
        if( storageInfoResultDefined )
            builder.append( this.storageInfoResult );
        boolean extendedInfoDefined = (this.extendedInfo == null) ? false : true;
        builder.append( extendedInfoDefined );
        if( extendedInfoDefined )
            builder.append( this.extendedInfo );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( "DeviceInformationResult(" );
        sb.append( "currentTimestamp:" )
            .append( currentTimestamp );
        sb.append( ", " ).append( "timeZoneId:" );
        if( this.timeZoneId == null )
            sb.append( "null" );
        else
            sb.append( this.timeZoneId );
        // The nested parts and the map appear only when non-null. With timestamp 100 and
        // everything else null, the output is DeviceInformationResult(currentTimestamp:100,
        // timeZoneId:null).
        if( this.deviceInfoResult != null )
        {
            sb.append( ", " ).append( "deviceInfoResult:" );
            if( this.deviceInfoResult == null )
                sb.append( "null" );
            else
                sb.append( this.deviceInfoResult );
        }
        if( this.storageInfoResult != null )
        {
            sb.append( ", " ).append( "storageInfoResult:" );
            if( this.storageInfoResult == null )
                sb.append( "null" );
            else
                sb.append( this.storageInfoResult );
        }
        if( this.extendedInfo != null )
        {
            sb.append( ", " ).append( "extendedInfo:" );
            if( this.extendedInfo == null )
                sb.append( "null" );
            else
                sb.append( this.extendedInfo );
        }
        sb.append( ')' );

        return( sb.toString() );
    }

}
