package com.valreVel.cloudPlayer;

public final class BuildConfig {
}
