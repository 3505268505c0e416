package com.beldavex.smeseq

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Stands for the system's document storage in tests: content://test.documents/NAME is the file
 * NAME in a folder of the test's own.
 */
class TestDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        val root: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "documents").apply { mkdirs() }

        /**
         * Registers the provider and gives the Uri of a document of that name.
         */
        fun uriFor(name: String): Uri {
            Robolectric.setupContentProvider(TestDocumentsProvider::class.java, "test.documents")
            return Uri.parse("content://test.documents/$name")
        }
    }
}
