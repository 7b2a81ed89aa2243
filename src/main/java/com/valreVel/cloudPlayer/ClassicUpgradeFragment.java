package com.valreVel.cloudPlayer;

import com.valreVel.store.StoreFragment;

/**
 * The upgrade screen of the non-player build: the features of its features file, bought through
 * UpgradeActivity like the store's.
 */
public class ClassicUpgradeFragment extends StoreFragment {
}
