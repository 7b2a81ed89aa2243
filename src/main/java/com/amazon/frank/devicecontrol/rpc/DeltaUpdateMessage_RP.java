/*
 * Same layout as DeltaUpdateMessage_RI, with two version longs and a raw record list, and the same
 * value equality. isSameAs compares the versions exactly and the lists via List.equals, and equals
 * forwards same-class objects to it. hashCode walks the fields in the same order as isSameAs.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class DeltaUpdateMessage_RP
{
    public long previousVersion;
    public long nextVersion;
    public List recordsList;

    public boolean isSameAs( DeltaUpdateMessage_RP rp )
    {
        if( rp == null )
           return( false );

        if( this.previousVersion != rp.previousVersion )
            return( false );

        if( this.nextVersion != rp.nextVersion )
            return( false );

        // Tracks whether this object and the other each have a list. Two nulls match, one null is
        // a mismatch, and two lists fall through to List.equals, which compares elements in order.
        boolean bothRecordsListDefined = ( this.recordsList != null ) ? true : false;
        boolean otherRecordsListDefined = ( rp.recordsList != null ) ? true : false;
        if( ( bothRecordsListDefined || otherRecordsListDefined ) )
        {
            if( !bothRecordsListDefined || !otherRecordsListDefined )
                return( false );
            if( !this.recordsList.equals( rp.recordsList ) )
                return( false );
        }

        return( true );
    }

    /**
     * null and objects of any other class compare unequal instead of throwing.
     */
    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeltaUpdateMessage_RP )
            return( isSameAs( (DeltaUpdateMessage_RP)o ) );

        return( false );
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append( true );
        builder.append( previousVersion );
        builder.append( true );
        builder.append( nextVersion );
        // Only a present list contributes its contents; a null list contributes just the false
        // flag.
        boolean recordsListDefined = (this.recordsList == null) ? false : true;
        builder.append( recordsListDefined );
        if( recordsListDefined )
            builder.append( this.recordsList );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        // With versions 7 and 9 and no list, this yields DeltaUpdateMessage_RP(previousVersion:7,
        // nextVersion:9, recordsList:null).
        StringBuffer sb = new StringBuffer( "DeltaUpdateMessage_RP(" );
        sb.append( "previousVersion:" )
            .append( previousVersion );
        sb.append( ", " ).append( "nextVersion:" )
            .append( nextVersion );
        sb.append( ", " ).append( "recordsList:" );
        if( this.recordsList == null )
            sb.append( "null" );
        else
            sb.append( this.recordsList );
        sb.append( ')' );

        return( sb.toString() );
    }

}
