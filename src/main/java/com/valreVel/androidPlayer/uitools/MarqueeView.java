/*
 * A callback that MarqueeManager calls once per tick on the view whose turn it is.
 */
package com.valreVel.androidPlayer.uitools;

public interface MarqueeView
{
    public void marqueeTick();
}
