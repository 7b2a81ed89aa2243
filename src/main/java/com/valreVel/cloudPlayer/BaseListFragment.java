/*
 * Empty abstract subclass; onViewCreated gives a linear list layout to any fragment of this type.
 */
package com.valreVel.cloudPlayer;

public abstract class BaseListFragment extends BaseItemFragment {
}
