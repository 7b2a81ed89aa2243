/*
 * Implemented by views that MarqueeManager steps. advanceFrame runs once per tick while it is that
 * view's turn.
 */
package com.valreVel.widget;

public interface MarqueeView {
    void advanceFrame();
}
