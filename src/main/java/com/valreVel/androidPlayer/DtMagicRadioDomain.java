package com.valreVel.androidPlayer;

import java.util.ArrayList;

/**
 * The Magic Radio domain: items come from a station session of the Eldavia service. That client
 * is not in this build, so DomainFactory makes no such domain; the service's Magic Radio branches
 * name this type.
 */
public abstract class DtMagicRadioDomain implements MediaDomain {

    public static class MRItem {
        public long id;
        public String m7DId;
        public String title;
        public String artist;
    }

    @Override public Type getType() { return Type.DtMagicRadio; }

    public abstract void stopSession();
    public abstract void pauseSession();
    public abstract boolean isSkipped();
    public abstract MRItem getCurrentItem();
    public abstract ArrayList<MRItem> getItems();
    public abstract String getInfo();
    public abstract ArtworkKeyV2 getRadioArtworkKey(long id);
    public abstract ArtworkKeyV2 getThumbKey(long id);
    public abstract float getRadioRating(long id);
    public abstract float getScore(long id);
    public abstract boolean thumbUp(long id, float howMuch);
    public abstract boolean thumbDown(long id, float howMuch);
    public abstract int getRadioIndex(long id);
}
