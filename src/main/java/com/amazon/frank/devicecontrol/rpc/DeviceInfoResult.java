/*
 * Pairs an integer result code with an optional DeviceInfo. The code is compared exactly and the
 * nested object is delegated to DeviceInfo.isSameAs. hashCode and toString likewise fold in the
 * nested object's own hash and string form.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class DeviceInfoResult
{
    public int resultCode;
    public DeviceInfo deviceInfo;

    public boolean isSameAs( DeviceInfoResult deviceInfoResult )
    {
        if( deviceInfoResult == null )
           return( false );

        if( this.resultCode != deviceInfoResult.resultCode )
            return( false );

        boolean bothDeviceInfoDefined = ( this.deviceInfo != null ) ? true : false;
        boolean otherDeviceInfoDefined = ( deviceInfoResult.deviceInfo != null ) ? true : false;
        if( ( bothDeviceInfoDefined || otherDeviceInfoDefined ) )
        {
            if( !bothDeviceInfoDefined || !otherDeviceInfoDefined )
                return( false );
            // Calls isSameAs directly because both sides are known to be non-null here; a null on
            // only one side already returned false just above.
            if( !this.deviceInfo.isSameAs( deviceInfoResult.deviceInfo ) )
                return( false );
        }

        return( true );
    }

    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeviceInfoResult )
            return( isSameAs( (DeviceInfoResult)o ) );

        return( false );
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // true flags the always-present resultCode, following the flag-then-value layout used for
        // the nullable field.
        builder.append( true );
        builder.append( resultCode );
        boolean deviceInfoDefined = (this.deviceInfo == null) ? false : true;
        builder.append( deviceInfoDefined );
        if( deviceInfoDefined )
            builder.append( this.deviceInfo );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer( "DeviceInfoResult(" );
        sb.append( "resultCode:" )
            .append( resultCode );
        sb.append( ", " ).append( "deviceInfo:" );
        // A present deviceInfo is rendered through DeviceInfo.toString, nesting its parenthesized
        // form, as in DeviceInfoResult(resultCode:0, deviceInfo:DeviceInfo(...)).
        if( this.deviceInfo == null )
            sb.append( "null" );
        else
            sb.append( this.deviceInfo );
        sb.append( ')' );

        return( sb.toString() );
    }

}
