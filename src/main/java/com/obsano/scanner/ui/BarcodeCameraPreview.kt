/*
 * Shows a live back-camera preview with a status line and passes decoded barcode strings to
 * onBarcode, or shows a permission prompt instead. Permission state comes from
 * rememberCameraPermissionState, and only the Granted branch starts the camera. There, a
 * DisposableEffect waits for the camera provider, then binds a Preview that feeds the remembered
 * PreviewView and an ImageAnalysis that runs BarcodeAnalyzer on a single background thread. Each
 * result hops back to the main executor, where the shared lastScan holder drops repeats before
 * onBarcode is called. The effect restarts when the lifecycle owner, view or enabled flag changes,
 * and its disposal stops the analysis thread and unbinds the camera.
 */
package com.obsano.scanner.ui

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obsano.scanner.scanner.BarcodeAnalyzer
import java.util.concurrent.Executors

@Composable
fun BarcodeCameraPreview(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onBarcode: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val (permissionState, requestPermission) = rememberCameraPermissionState()
    // Written only from the provider listener on the main executor: it becomes "Scanning…" after a
    // successful bind or the failure text if binding throws.
    var status by remember { mutableStateOf("Point camera at barcode") }

    when (permissionState) {
        CameraPermissionState.Granted -> {
            // Keyed on context so recompositions reuse one view instance; a new instance would
            // change the effect key and rebind the camera.
            val previewView = remember(context) {
                PreviewView(context).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
            }

            // Suppresses repeated reports of the same code within a short window
            val lastScan = remember { object {
                var lastCode: String = ""
                var lastAt: Long = 0L
            } }

            DisposableEffect(lifecycleOwner, previewView, enabled) {
                // With enabled false nothing is bound and disposal has nothing to release, so the
                // preview view stays in the layout but receives no frames.
                if (!enabled) return@DisposableEffect onDispose {}

                // A new single thread per effect run keeps analyzer calls serialized; onDispose
                // shuts it down.
                val cameraExecutor = Executors.newSingleThreadExecutor()
                val mainExecutor = ContextCompat.getMainExecutor(context)
                val providerFuture = ProcessCameraProvider.getInstance(context)
                var cameraProvider: ProcessCameraProvider? = null
                var disposed = false

                providerFuture.addListener(
                    {
                        // Disposed before the provider came: binding now would leave the camera
                        // running with nothing to unbind it.
                        if (disposed) return@addListener
                        val provider = providerFuture.get()
                        cameraProvider = provider

                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }

                        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                        // decoding never works through a backlog of stale frames.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setTargetResolution(Size(1280, 720))
                            .build()

                        analysis.setAnalyzer(
                            cameraExecutor,
                            BarcodeAnalyzer { code ->
                                mainExecutor.execute {
                                    // Runs on the main thread, so lastScan is never touched
                                    // concurrently. lastAt moves only when a code is reported. For
                                    // example, a code reported at 1000 ms, seen again at 2500 ms
                                    // (1500 < 1800), is dropped; seen at 2900 ms (1900 ≥ 1800), it
                                    // is reported. A different code is always reported.
                                    val now = System.currentTimeMillis()
                                    if (code == lastScan.lastCode && now - lastScan.lastAt < 1800) return@execute
                                    lastScan.lastCode = code
                                    lastScan.lastAt = now
                                    onBarcode(code)
                                }
                            }
                        )

                        try {
                            // The provider is shared process-wide, so this clears use cases from
                            // any earlier run before binding the new pair.
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis
                            )
                            status = "Scanning…"
                        } catch (e: Exception) {
                            // Any exception from binding, such as no back camera, only changes the
                            // status text; the analysis thread lives on until disposal.
                            status = "Camera failed to start"
                        }
                    },
                    mainExecutor
                )

                // cameraProvider is still null if the provider future has not completed, and then
                // there is nothing to unbind; disposed keeps the listener from binding later.
                onDispose {
                    // Set first so that a listener still queued on the main executor returns
                    // before binding.
                    disposed = true
                    cameraExecutor.shutdown()
                    cameraProvider?.unbindAll()
                }
            }

            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize()
                )
                Text(
                    text = status,
                    modifier = Modifier
                        .align(Alignment.TopCenter),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        CameraPermissionState.Denied -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                // Tapping asks for the permission again through requestPermission.
                Button(onClick = requestPermission) {
                    Text("Allow camera")
                }
            }
        }

        CameraPermissionState.Unknown -> {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text("Requesting camera permission…")
            }
        }
    }
}
