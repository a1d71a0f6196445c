/*
 * Handles the permission alert's OK button; its invoke body takes no action.
 */
package br.com.mellafen.influencer.posts

import android.content.DialogInterface

internal object PostActivityPermissionOkHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }
}
