/*
 * Describes a device through five nullable strings, a tuner count and an untyped map of extra
 * entries, with field-by-field value equality. isSameAs walks the fields in declaration order and
 * stops at the first mismatch, and equals forwards same-class arguments to it. hashCode feeds a
 * presence flag and then each non-null value in that same order, so instances that isSameAs treats
 * as equal feed identical inputs. toString lists every field but drops extendedInfo when it is
 * null.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.Map;

public class DeviceInfo
{
    public String version;
    public String deviceSerial;
    public String deviceModel;
    public String deviceOSVersion;
    /**
     * A plain int, so it is always present and compared with != rather than equals.
     */
    public int tunerCount;
    public String directedAccountId;
    /**
     * A raw map of additional details, compared with Map.equals, so only the key-value pairs
     * matter, not their order.
     */
    public Map extendedInfo;

    /**
     * A null argument returns false. Each nullable field then follows one pattern: both null
     * matches, exactly one null fails, and two values go to equals.
     */
    public boolean isSameAs( DeviceInfo deviceInfo )
    {
        if( deviceInfo == null )
           return( false );

        boolean bothVersionDefined = ( this.version != null ) ? true : false;
        boolean otherVersionDefined = ( deviceInfo.version != null ) ? true : false;
        if( ( bothVersionDefined || otherVersionDefined ) )
        {
            if( !bothVersionDefined || !otherVersionDefined )
                return( false );
            // String.equals is case-sensitive, so version strings that differ only in letter case
            // count as different.
            if( !this.version.equals( deviceInfo.version ) )
                return( false );
        }

        boolean bothDeviceSerialDefined = ( this.deviceSerial != null ) ? true : false;
        boolean otherDeviceSerialDefined = ( deviceInfo.deviceSerial != null ) ? true : false;
        if( ( bothDeviceSerialDefined || otherDeviceSerialDefined ) )
        {
            if( !bothDeviceSerialDefined || !otherDeviceSerialDefined )
                return( false );
            if( !this.deviceSerial.equals( deviceInfo.deviceSerial ) )
                return( false );
        }

        boolean bothDeviceModelDefined = ( this.deviceModel != null ) ? true : false;
        boolean otherDeviceModelDefined = ( deviceInfo.deviceModel != null ) ? true : false;
        if( ( bothDeviceModelDefined || otherDeviceModelDefined ) )
        {
            if( !bothDeviceModelDefined || !otherDeviceModelDefined )
                return( false );
            if( !this.deviceModel.equals( deviceInfo.deviceModel ) )
                return( false );
        }

        boolean bothDeviceOSVersionDefined = ( this.deviceOSVersion != null ) ? true : false;
        boolean otherDeviceOSVersionDefined = ( deviceInfo.deviceOSVersion != null ) ? true : false;
        if( ( bothDeviceOSVersionDefined || otherDeviceOSVersionDefined ) )
        {
            if( !bothDeviceOSVersionDefined || !otherDeviceOSVersionDefined )
                return( false );
            if( !this.deviceOSVersion.equals( deviceInfo.deviceOSVersion ) )
                return( false );
        }

        // tunerCount is checked between the string fields in declaration order; a count of 0 on
        // both sides matches like any other equal value.
        if( this.tunerCount != deviceInfo.tunerCount )
            return( false );

        boolean bothDirectedAccountIdDefined = ( this.directedAccountId != null ) ? true : false;
        boolean otherDirectedAccountIdDefined = ( deviceInfo.directedAccountId != null ) ? true : false;
        if( ( bothDirectedAccountIdDefined || otherDirectedAccountIdDefined ) )
        {
            if( !bothDirectedAccountIdDefined || !otherDirectedAccountIdDefined )
                return( false );
            if( !this.directedAccountId.equals( deviceInfo.directedAccountId ) )
                return( false );
        }

        boolean bothExtendedInfoDefined = ( this.extendedInfo != null ) ? true : false;
        boolean otherExtendedInfoDefined = ( deviceInfo.extendedInfo != null ) ? true : false;
        if( ( bothExtendedInfoDefined || otherExtendedInfoDefined ) )
        {
            if( !bothExtendedInfoDefined || !otherExtendedInfoDefined )
                return( false );
            // Two maps with the same entries match even if they were built in different orders,
            // but an empty map still differs from null.
            if( !this.extendedInfo.equals( deviceInfo.extendedInfo ) )
                return( false );
        }

        return( true );
    }

    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeviceInfo )
            return( isSameAs( (DeviceInfo)o ) );

        return( false );
    }

    /**
     * Each nullable field contributes its flag first, so a null field and a present one add
     * different input even when the fields after them are the same.
     */
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean versionDefined = (this.version == null) ? false : true;
        builder.append( versionDefined );
        if( versionDefined )
            builder.append( this.version );
        boolean deviceSerialDefined = (this.deviceSerial == null) ? false : true;
        builder.append( deviceSerialDefined );
        if( deviceSerialDefined )
            builder.append( this.deviceSerial );
        boolean deviceModelDefined = (this.deviceModel == null) ? false : true;
        builder.append( deviceModelDefined );
        if( deviceModelDefined )
            builder.append( this.deviceModel );
        boolean deviceOSVersionDefined = (this.deviceOSVersion == null) ? false : true;
        builder.append( deviceOSVersionDefined );
        if( deviceOSVersionDefined )
            builder.append( this.deviceOSVersion );
        // A constant true stands in for the presence flag of the primitive tunerCount, keeping the
        // flag-then-value shape.
        builder.append( true );
        builder.append( tunerCount );
        boolean directedAccountIdDefined = (this.directedAccountId == null) ? false : true;
        builder.append( directedAccountIdDefined );
        if( directedAccountIdDefined )
            builder.append( this.directedAccountId );
        boolean extendedInfoDefined = (this.extendedInfo == null) ? false : true;
        builder.append( extendedInfoDefined );
        if( extendedInfoDefined )
            builder.append( this.extendedInfo );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( "DeviceInfo(" );
        sb.append( "version:" );
        if( this.version == null )
            sb.append( "null" );
        else
            sb.append( this.version );
        // Strings are appended raw, without quotes, so a value that contains ", " makes the
        // printed form ambiguous to split.
        sb.append( ", " ).append( "deviceSerial:" );
        if( this.deviceSerial == null )
            sb.append( "null" );
        else
            sb.append( this.deviceSerial );
        sb.append( ", " ).append( "deviceModel:" );
        if( this.deviceModel == null )
            sb.append( "null" );
        else
            sb.append( this.deviceModel );
        sb.append( ", " ).append( "deviceOSVersion:" );
        if( this.deviceOSVersion == null )
            sb.append( "null" );
        else
            sb.append( this.deviceOSVersion );
        sb.append( ", " ).append( "tunerCount:" )
            .append( tunerCount );
        sb.append( ", " ).append( "directedAccountId:" );
        if( this.directedAccountId == null )
            sb.append( "null" );
        else
            sb.append( this.directedAccountId );
        // Unlike the fields before it, a null extendedInfo is left out entirely rather than
        // printed as null. For all-null strings and 2 tuners the output is
        // DeviceInfo(version:null, deviceSerial:null, deviceModel:null, deviceOSVersion:null,
        // tunerCount:2, directedAccountId:null).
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
