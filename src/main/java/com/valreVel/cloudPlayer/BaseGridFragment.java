/*
 * Adds nothing to BaseItemFragment; it only gives grid fragments a shared abstract type.
 */
package com.valreVel.cloudPlayer;

public abstract class BaseGridFragment extends BaseItemFragment
{
}
