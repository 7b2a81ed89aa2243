/*
 * Hosts the folder browser in one container. onCreate places a top-level NextGenFoldersFragment
 * titled with the screen title, and showFolder replaces it with a fragment for one folder's id and
 * name. Each step goes on the back stack, so Back climbs out one folder at a time.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import android.util.Log
import com.valreVel.androidPlayer.R
import com.valreVel.db.models.FolderInfo
import java.util.Locale

class FoldersActivity : BasePlayerActivity() {

    override fun getDefaultHeaderOffset(): Int {
        return R.id.nav_folders
    }

    override fun getTitleResId(): Int {
        return R.string.folders
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager

            val transaction = fm.beginTransaction()

            val fragment = NextGenFoldersFragment()
            fragment.setTitleArg(applicationContext.getString(getTitleResId()))
            transaction.add(R.id.main_container, fragment, FOLDERS_FRAGMENT_TAG).commit()
        }
    }

    fun showFolder(folder: FolderInfo) {
        val fm = supportFragmentManager

        val transaction = fm.beginTransaction()

        val fragment = NextGenFoldersFragment()
        fragment.saveFolderId(folder.id)
        fragment.setTitleArg(folder.folder.name)

        // The tag carries the folder id, as in FoldersFragment-42, and Locale.US keeps the number
        // in ASCII digits.
        transaction.replace(R.id.main_container, fragment, String.format(Locale.US,"%s-%d", FOLDERS_FRAGMENT_TAG, folder.id))
        transaction.addToBackStack(null)
        // commit throws IllegalStateException once the activity state has been saved. The
        // navigation is then dropped and only logged.
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "commit error", e)
        }
    }

    companion object {
        private const val TAG = "FoldersActivity"

        private const val FOLDERS_FRAGMENT_TAG = "FoldersFragment"
    }
}
