package com.valreVel.androidPlayer;

/**
 * The SMS payment of the SIM's country and operator, from the Fortumo price list.
 */
class PaymentInfo {
    String shortCode;
    String keyword;
    String displayPrice;
    CharSequence promoText;
}
