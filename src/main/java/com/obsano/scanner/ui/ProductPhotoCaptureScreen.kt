/*
 * Shows a live back-camera preview, saves a tapped photo as a JPEG in the app cache directory,
 * then shows that file for review before passing it to onPhotoCaptured. The permission state picks
 * one of three layouts. When permission is granted, a DisposableEffect binds Preview and
 * ImageCapture use cases to the lifecycle owner and stores the ImageCapture in Compose state,
 * where the capture button reads it. A successful save sets previewFile, and that switches the
 * whole screen to the review layout until the user accepts, retakes or cancels.
 */
package com.obsano.scanner.ui

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@Composable
fun ProductPhotoCaptureScreen(
    onPhotoCaptured: (File) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The pair is destructured into the current permission state, which picks the layout below,
    // and the callback that the Denied layout's button calls.
    val (permissionState, requestPermission) = rememberCameraPermissionState()
    // Stays null until the provider listener builds the use case, and is cleared again on
    // disposal; the capture button is enabled only while it is non-null.
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    // True from the takePicture call until either callback runs; it blocks a second capture and
    // disables both buttons.
    var capturing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means a saved, non-empty capture is waiting for review.
    var previewFile by remember { mutableStateOf<File?>(null) }

    // The early return keeps the camera branch out of composition, so its DisposableEffect
    // disposes and unbinds the camera while the photo is reviewed. Retake clears previewFile,
    // which brings the camera branch back and binds it again with a new PreviewView.
    if (previewFile != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Check photo",
                style = MaterialTheme.typography.headlineSmall,
            )
            AsyncImage(
                model = previewFile,
                contentDescription = "Captured product photo",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp),
                contentScale = ContentScale.Crop,
            )
            // previewFile is delegated state and is read when the click happens; the review layout
            // exists only while it is non-null, so checkNotNull holds.
            Button(
                onClick = { onPhotoCaptured(checkNotNull(previewFile)) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Use this photo")
            }
            // The rejected file is deleted before the state is cleared, so discarded captures do
            // not stay in cacheDir.
            OutlinedButton(
                onClick = {
                    previewFile?.delete()
                    previewFile = null
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Retake")
            }
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Cancel")
            }
        }
        return
    }

    when (permissionState) {
        CameraPermissionState.Granted -> {
            // Keyed on context so that one PreviewView survives recompositions; the effect gives
            // its surfaceProvider to Preview, and AndroidView shows this same instance.
            val previewView = remember(context) {
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
            }
            // If lifecycleOwner or previewView changes, the old effect is disposed, which unbinds
            // the camera, before a new one binds again.
            DisposableEffect(lifecycleOwner, previewView) {
                val cameraExecutor = Executors.newSingleThreadExecutor()
                val mainExecutor = ContextCompat.getMainExecutor(context)
                val future = ProcessCameraProvider.getInstance(context)
                var cameraProvider: ProcessCameraProvider? = null
                // Set in onDispose so that a provider future that finishes after the screen has
                // left does not bind any use cases.
                var disposed = false
                // The listener runs on the main executor, so it can write Compose state and call
                // bindToLifecycle directly. Once the effect is disposed it binds nothing.
                future.addListener(
                    {
                        if (disposed) return@addListener
                        // The listener runs only after the future completes, so get() returns
                        // without waiting.
                        val provider = future.get()
                        cameraProvider = provider
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setTargetResolution(Size(1920, 1080))
                            .build()
                        // Writing Compose state here triggers a recomposition that enables the
                        // Take photo button.
                        imageCapture = capture
                        try {
                            // The provider is process-wide, so earlier bindings are cleared before
                            // this Preview and ImageCapture pair is bound.
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                capture,
                            )
                        } catch (e: Exception) {
                            // Binding failures show as red text above the buttons in the overlay.
                            error = "Camera failed: ${e.message}"
                        }
                    },
                    mainExecutor,
                )
                // disposed is set first so that a listener still pending does nothing.
                // cameraProvider is null if the future had not finished, in which case nothing was
                // bound.
                onDispose {
                    disposed = true
                    cameraExecutor.shutdown()
                    cameraProvider?.unbindAll()
                    imageCapture = null
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize(),
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    // The click handler returns early when there is no ImageCapture or a save is
                    // already running, even though the button is disabled then, because a click
                    // can come before recomposition. Each capture goes to a new cache file named
                    // with the current millisecond time.
                    Button(
                        onClick = {
                            val capture = imageCapture ?: return@Button
                            if (capturing) return@Button
                            val file = File(
                                context.cacheDir,
                                "product-photo-${System.currentTimeMillis()}.jpg",
                            )
                            val options = ImageCapture.OutputFileOptions.Builder(file).build()
                            capturing = true
                            error = null
                            capture.takePicture(
                                options,
                                context.mainExecutor(),
                                object : ImageCapture.OnImageSavedCallback {
                                    // Callbacks run on the main executor, so they can write
                                    // Compose state directly. The file is checked to exist and be
                                    // non-empty before the review layout is shown.
                                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                                        capturing = false
                                        if (file.exists() && file.length() > 0) {
                                            previewFile = file
                                        } else {
                                            error = "Photo file was empty"
                                        }
                                    }

                                    // Clearing capturing enables the buttons again so the user can
                                    // retry; a null exception message falls back to a generic one.
                                    override fun onError(exc: ImageCaptureException) {
                                        capturing = false
                                        error = exc.message ?: "Capture failed"
                                    }
                                },
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !capturing && imageCapture != null,
                    ) {
                        Text(if (capturing) "Saving…" else "Take photo")
                    }
                    // Disabled while a save is running, so the screen stays until the capture
                    // callback has set its state.
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        enabled = !capturing,
                    ) {
                        Text("Cancel")
                    }
                    if (capturing) {
                        CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
        // The only action here is the supplied request callback; what happens after it runs is up
        // to rememberCameraPermissionState.
        CameraPermissionState.Denied -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Button(onClick = requestPermission) {
                    Text("Allow camera")
                }
            }
        }
        // Shows a waiting message until the permission state becomes Granted or Denied.
        CameraPermissionState.Unknown -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text("Requesting camera permission…")
            }
        }
    }
}

/**
 * Lets takePicture deliver its callbacks on the main thread, the same executor the provider
 * listener uses.
 */
private fun Context.mainExecutor(): Executor =
    ContextCompat.getMainExecutor(this)
