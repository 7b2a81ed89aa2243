/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): the data at a
 * location as read. There is no database service here, so no snapshot is ever produced.
 */
package com.google.firebase.database;

public abstract class DataSnapshot {

    public abstract DataSnapshot child(String path);

    public abstract Iterable<DataSnapshot> getChildren();

    public abstract long getChildrenCount();

    public abstract String getKey();

    public abstract DatabaseReference getRef();

    public abstract Object getValue();

    public abstract <T> T getValue(Class<T> valueType);
}
