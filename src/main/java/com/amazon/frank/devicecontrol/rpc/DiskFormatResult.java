/*
 * Holds two int codes with value equality over both: isSameAs requires each one to match exactly,
 * hashCode feeds a true flag before each, and toString prints both.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class DiskFormatResult
{
    public int resultCode;
    public int executionResult;

    public boolean isSameAs( DiskFormatResult diskFormatResult )
    {
        if( diskFormatResult == null )
           return( false );

        // resultCode is checked first, but a differing executionResult on its own still makes the
        // objects unequal.
        if( this.resultCode != diskFormatResult.resultCode )
            return( false );

        if( this.executionResult != diskFormatResult.executionResult )
            return( false );

        return( true );
    }

    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DiskFormatResult )
            return( isSameAs( (DiskFormatResult)o ) );

        return( false );
    }

    /**
     * The flags stay true because neither int can be absent.
     */
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append( true );
        builder.append( resultCode );
        builder.append( true );
        builder.append( executionResult );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        // With codes 0 and 2 this prints DiskFormatResult(resultCode:0, executionResult:2).
        StringBuffer sb = new StringBuffer( "DiskFormatResult(" );
        sb.append( "resultCode:" )
            .append( resultCode );
        sb.append( ", " ).append( "executionResult:" )
            .append( executionResult );
        sb.append( ')' );

        return( sb.toString() );
    }

}
