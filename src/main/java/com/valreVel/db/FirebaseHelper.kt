/*
 * Writes per-media metadata into a Firestore document under the signed-in user's media collection.
 * savePlayCount and saveRating wrap one short key in a map and hand it to saveMetadata.
 * saveMetadata returns early unless PremiumUtils.hasTwistpass(context) is true, looks up the
 * signature through MediaDao, and starts an asynchronous write. Failures are only logged, from the
 * completion listener.
 */
package com.valreVel.db

import android.content.Context
import com.valreVel.cloudPlayer.PremiumUtils
import com.valreVel.db.dao.MediaDao
import com.valreVel.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class FirebaseHelper {
    companion object {
        val TAG = "FirebaseHelper"

        /**
         * Called for every completed write; a successful task logs nothing.
         */
        private fun logMetadataSaveError(task: Task<*>) {
            if (!task.isSuccessful()) {
                Log.e(TAG, "error saving metadata to cloud", task.exception)
            }
        }

        fun saveMetadata(context: Context, mediaDao: MediaDao, id: Long, metadata: Map<String, Any>) {
            if (!PremiumUtils.hasTwistpass(context)) {
                return
            }
            // With no signed-in user, or when uid returns null, nothing is saved.
            FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
                FirebaseFirestore.getInstance().collection("users").document(uid).collection("media").run {
                    // The cloud document is keyed by the media's signature, not its local id.
                    val signature = mediaDao.getSignature(id)
                    // SetOptions.merge() writes only the keys in the map, so saving a play count
                    // leaves an existing "r" field in place.
                    document(signature).set(metadata, SetOptions.merge()).addOnCompleteListener() {
                        task -> logMetadataSaveError(task)
                    }
                }
            }
        }

        fun savePlayCount(context: Context, mediaDao: MediaDao, id: Long, playCount: Long) {
            saveMetadata(context, mediaDao, id, mapOf("pc" to playCount))
        }

        fun saveRating(context: Context, mediaDao: MediaDao, id: Long, rating: Int) {
            saveMetadata(context, mediaDao, id, mapOf("r" to rating))
        }
    }
}
