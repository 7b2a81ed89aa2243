/*
 * Describes device state as a timestamp plus six nullable version strings, with field-by-field
 * value equality. isSameAs compares the timestamp exactly and each string with String.equals,
 * returning at the first mismatch, and equals forwards same-class arguments to it. hashCode feeds
 * a presence flag and then each non-null value in the same order, keeping hashes consistent with
 * equality. toString prints every field, writing null for absent strings.
 */
package com.amazon.frank.devicecontrol.rpc;

import com.amazon.whisperplay.thrift.HashCodeBuilder;

public class DeviceStatus
{
    /**
     * A plain long, so it is always present and takes part in equality and hashing alongside the
     * version strings.
     */
    public long currentTimestamp;
    public String deviceInfoVersion;
    public String channelListVersion;
    public String recordedProgramListVersion;
    public String storageInfoVersion;
    public String recordingSettingsVersion;
    /**
     * The last of the nullable version strings. As with the others, null is distinct from any
     * value in both equality and hashing.
     */
    public String recordingInstructionListVersion;

    /**
     * A null argument is never equal. After that the timestamp is checked first, so two statuses
     * with identical versions still differ when their timestamps do.
     */
    public boolean isSameAs( DeviceStatus deviceStatus )
    {
        if( deviceStatus == null )
           return( false );

        if( this.currentTimestamp != deviceStatus.currentTimestamp )
            return( false );

        boolean bothDeviceInfoVersionDefined = ( this.deviceInfoVersion != null ) ? true : false;
        boolean otherDeviceInfoVersionDefined = ( deviceStatus.deviceInfoVersion != null ) ? true : false;
        // Entered only when at least one side has a value. null against "3" returns false, "3"
        // against "3" passes, and two nulls skip the block entirely.
        if( ( bothDeviceInfoVersionDefined || otherDeviceInfoVersionDefined ) )
        {
            if( !bothDeviceInfoVersionDefined || !otherDeviceInfoVersionDefined )
                return( false );
            if( !this.deviceInfoVersion.equals( deviceStatus.deviceInfoVersion ) )
                return( false );
        }

        boolean bothChannelListVersionDefined = ( this.channelListVersion != null ) ? true : false;
        boolean otherChannelListVersionDefined = ( deviceStatus.channelListVersion != null ) ? true : false;
        if( ( bothChannelListVersionDefined || otherChannelListVersionDefined ) )
        {
            if( !bothChannelListVersionDefined || !otherChannelListVersionDefined )
                return( false );
            // A case-sensitive String.equals with no trimming or normalization, so "v1" and "v1 "
            // differ.
            if( !this.channelListVersion.equals( deviceStatus.channelListVersion ) )
                return( false );
        }

        boolean bothRecordedProgramListVersionDefined = ( this.recordedProgramListVersion != null ) ? true : false;
        boolean otherRecordedProgramListVersionDefined = ( deviceStatus.recordedProgramListVersion != null ) ? true : false;
        // Same presence pairing as the previous fields. Reordering these blocks changes only which
        // mismatch is found first, not the result.
        if( ( bothRecordedProgramListVersionDefined || otherRecordedProgramListVersionDefined ) )
        {
            if( !bothRecordedProgramListVersionDefined || !otherRecordedProgramListVersionDefined )
                return( false );
            if( !this.recordedProgramListVersion.equals( deviceStatus.recordedProgramListVersion ) )
                return( false );
        }

        boolean bothStorageInfoVersionDefined = ( this.storageInfoVersion != null ) ? true : false;
        boolean otherStorageInfoVersionDefined = ( deviceStatus.storageInfoVersion != null ) ? true : false;
        if( ( bothStorageInfoVersionDefined || otherStorageInfoVersionDefined ) )
        {
            if( !bothStorageInfoVersionDefined || !otherStorageInfoVersionDefined )
                return( false );
            if( !this.storageInfoVersion.equals( deviceStatus.storageInfoVersion ) )
                return( false );
        }

        boolean bothRecordingSettingsVersionDefined = ( this.recordingSettingsVersion != null ) ? true : false;
        boolean otherRecordingSettingsVersionDefined = ( deviceStatus.recordingSettingsVersion != null ) ? true : false;
        if( ( bothRecordingSettingsVersionDefined || otherRecordingSettingsVersionDefined ) )
        {
            if( !bothRecordingSettingsVersionDefined || !otherRecordingSettingsVersionDefined )
                return( false );
            if( !this.recordingSettingsVersion.equals( deviceStatus.recordingSettingsVersion ) )
                return( false );
        }

        // The last field checked; reaching the end means all seven fields matched.
        boolean bothRecordingInstructionListVersionDefined = ( this.recordingInstructionListVersion != null ) ? true : false;
        boolean otherRecordingInstructionListVersionDefined = ( deviceStatus.recordingInstructionListVersion != null ) ? true : false;
        if( ( bothRecordingInstructionListVersionDefined || otherRecordingInstructionListVersionDefined ) )
        {
            if( !bothRecordingInstructionListVersionDefined || !otherRecordingInstructionListVersionDefined )
                return( false );
            if( !this.recordingInstructionListVersion.equals( deviceStatus.recordingInstructionListVersion ) )
                return( false );
        }

        return( true );
    }

    /**
     * Returns false for null and for any object that is not a DeviceStatus, so mixing types in
     * collections never throws.
     */
    public boolean equals( Object o )
    {
        if( o == null )
            return( false );

        if( o instanceof DeviceStatus )
            return( isSameAs( (DeviceStatus)o ) );

        return( false );
    }

    /**
     * Appends run in the same field order as isSameAs, so any two instances it treats as equal
     * feed matching inputs.
     */
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();
        // A constant true is the presence flag of the always-set timestamp.
        builder.append( true );
        builder.append( currentTimestamp );
        // Each version string adds a presence flag first and its value only when present, so a
        // null version contributes just false.
        boolean deviceInfoVersionDefined = (this.deviceInfoVersion == null) ? false : true;
        builder.append( deviceInfoVersionDefined );
        if( deviceInfoVersionDefined )
            builder.append( this.deviceInfoVersion );
        boolean channelListVersionDefined = (this.channelListVersion == null) ? false : true;
        builder.append( channelListVersionDefined );
        if( channelListVersionDefined )
            builder.append( this.channelListVersion );
        boolean recordedProgramListVersionDefined = (this.recordedProgramListVersion == null) ? false : true;
        builder.append( recordedProgramListVersionDefined );
        if( recordedProgramListVersionDefined )
            builder.append( this.recordedProgramListVersion );
        boolean storageInfoVersionDefined = (this.storageInfoVersion == null) ? false : true;
        builder.append( storageInfoVersionDefined );
        if( storageInfoVersionDefined )
            builder.append( this.storageInfoVersion );
        boolean recordingSettingsVersionDefined = (this.recordingSettingsVersion == null) ? false : true;
        builder.append( recordingSettingsVersionDefined );
        if( recordingSettingsVersionDefined )
            builder.append( this.recordingSettingsVersion );
        boolean recordingInstructionListVersionDefined = (this.recordingInstructionListVersion == null) ? false : true;
        builder.append( recordingInstructionListVersionDefined );
        if( recordingInstructionListVersionDefined )
            builder.append( this.recordingInstructionListVersion );

        return( builder.toHashCode() );
    }

    public String toString()
    {
        // Every field is printed, absent ones as null. For a status with timestamp 5 and only
        // channelListVersion "a" set, the output is DeviceStatus(currentTimestamp:5,
        // deviceInfoVersion:null, channelListVersion:a, recordedProgramListVersion:null,
        // storageInfoVersion:null, recordingSettingsVersion:null,
        // recordingInstructionListVersion:null).
        StringBuffer sb = new StringBuffer( "DeviceStatus(" );
        sb.append( "currentTimestamp:" )
            .append( currentTimestamp );
        sb.append( ", " ).append( "deviceInfoVersion:" );
        if( this.deviceInfoVersion == null )
            sb.append( "null" );
        else
            sb.append( this.deviceInfoVersion );
        sb.append( ", " ).append( "channelListVersion:" );
        if( this.channelListVersion == null )
            sb.append( "null" );
        else
            sb.append( this.channelListVersion );
        sb.append( ", " ).append( "recordedProgramListVersion:" );
        if( this.recordedProgramListVersion == null )
            sb.append( "null" );
        else
            sb.append( this.recordedProgramListVersion );
        sb.append( ", " ).append( "storageInfoVersion:" );
        if( this.storageInfoVersion == null )
            sb.append( "null" );
        else
            sb.append( this.storageInfoVersion );
        sb.append( ", " ).append( "recordingSettingsVersion:" );
        if( this.recordingSettingsVersion == null )
            sb.append( "null" );
        else
            sb.append( this.recordingSettingsVersion );
        sb.append( ", " ).append( "recordingInstructionListVersion:" );
        if( this.recordingInstructionListVersion == null )
            sb.append( "null" );
        else
            sb.append( this.recordingInstructionListVersion );
        // The closing parenthesis is added after the last field regardless of which values are
        // null.
        sb.append( ')' );

        return( sb.toString() );
    }

}
