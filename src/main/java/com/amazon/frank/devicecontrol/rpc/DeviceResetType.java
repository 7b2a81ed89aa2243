/*
 * Lists two reset kinds, each holding a fixed integer code given at construction.
 */
package com.amazon.frank.devicecontrol.rpc;

public enum DeviceResetType
{
    FACTORY_RESET( 1 ),
    SOFTWARE_RESET( 2 );

    private final int value;

    private DeviceResetType( int value )
    {
        this.value = value;
    }

}
