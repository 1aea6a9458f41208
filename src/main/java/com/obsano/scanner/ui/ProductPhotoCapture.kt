/*
 * Opens the system's image-only picker and turns the chosen image into a file in the app cache,
 * then passes it to onFileReady; cancelling the picker yields a null Uri, so no file is made and
 * the callback is not called.
 */
package com.obsano.scanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File

@Composable
fun rememberProductPhotoActions(
    onFileReady: (File) -> Unit,
): ProductPhotoActions {
    val context = LocalContext.current

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        uri?.let {
            val file = uriToTempFile(context, it)
            onFileReady(file)
        }
    }

    return remember {
        // Remembered without keys, so recompositions keep one ProductPhotoActions whose lambda
        // launches the picker.
        ProductPhotoActions { galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
    }
}

/** The photo source the intake line screen offers besides the camera. */
class ProductPhotoActions(val pickFromGallery: () -> Unit)

fun uriToTempFile(context: Context, uri: Uri): File {
    val temp = File(context.cacheDir, "upload-${System.currentTimeMillis()}.jpg")
    /**
     * Streams the picked content into the new cache file, and use closes both streams even if
     * copying throws.
     */
    context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
    }
    return temp
}
