/*
 * Carries two version numbers and an untyped list of records, and treats them as a value. equals
 * hands same-class arguments to isSameAs, which compares the longs exactly and the lists with
 * List.equals. hashCode feeds the same fields in the same order, so equal instances produce the
 * same hash.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

import java.util.List;

public class DeltaUpdateMessage_RI
{
    public long previousVersion;
    public long nextVersion;
    public List recordsList;

    /**
     * Returns false at the first differing field, and a null argument never matches.
     */
    public boolean isSameAs( DeltaUpdateMessage_RI ri )
    {
        if( ri == null )
           return( false );

        if( this.previousVersion != ri.previousVersion )
            return( false );

        if( this.nextVersion != ri.nextVersion )
            return( false );

        // The first flag records whether this object has a list, the second whether the other
        // does. Two nulls count as equal, exactly one null returns false (for example null against
        // an empty list), and two lists go to List.equals.
        boolean bothRecordsListDefined = ( this.recordsList != null ) ? true : false;
        boolean otherRecordsListDefined = ( ri.recordsList != null ) ? true : false;
        if( ( bothRecordsListDefined || otherRecordsListDefined ) )
        {
            if( !bothRecordsListDefined || !otherRecordsListDefined )
                return( false );
            if( !this.recordsList.equals( ri.recordsList ) )
                return( false );
        }

        return( true );
    }

    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeltaUpdateMessage_RI )
            return( isSameAs( (DeltaUpdateMessage_RI)o ) );

        return( false );
    }

    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // Each primitive gets a constant true presence flag before its value, matching the
        // flag-then-value shape used for the nullable list.
        builder.append( true );
        builder.append( previousVersion );
        builder.append( true );
        builder.append( nextVersion );
        boolean recordsListDefined = (this.recordsList == null) ? false : true;
        builder.append( recordsListDefined );
        if( recordsListDefined )
            builder.append( this.recordsList );

        return( builder.toHashCode() );
    }

    /**
     * With versions 3 and 5 and no list, this prints DeltaUpdateMessage_RI(previousVersion:3,
     * nextVersion:5, recordsList:null).
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( "DeltaUpdateMessage_RI(" );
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
