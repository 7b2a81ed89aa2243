/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): a document's data
 * as read. There is no Firestore service here, so no snapshot is ever produced.
 */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public abstract class DocumentSnapshot {

    public abstract String getId();

    public abstract DocumentReference getReference();

    public abstract boolean exists();

    public abstract Map<String, Object> getData();

    public abstract boolean contains(String field);

    public abstract Object get(String field);

    public abstract String getString(String field);

    public abstract Long getLong(String field);

    public abstract Date getDate(String field);

    public abstract <T> T toObject(Class<T> valueType);
}
