/*
 * Configures an Anko alert builder with a single OK positive button whose click goes to
 * PostActivityPermissionOkHandler.
 */
package br.com.mellafen.influencer.posts

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object PostActivityPermissionAlert : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.positiveButton(android.R.string.ok, PostActivityPermissionOkHandler)
    }
}
