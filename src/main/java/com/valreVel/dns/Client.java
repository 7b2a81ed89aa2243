/*
 * Has no fields or behavior.
 */
package com.valreVel.dns;

public class Client
{

    public Client()
    {
    }
}
