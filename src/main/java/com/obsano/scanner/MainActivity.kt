package com.obsano.scanner

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("MedleyBoxVersion", "App started: v1.0.15 (17)")
        enableEdgeToEdge()
        setContent {
            // LocalContext can only be read inside composition; these objects are built here, so a
            // recreated activity gets fresh instances.
            ScannerScreen(
                repository = ScannerRepository(),
                notificationService = TelegramService(),
                themeManager = ScannerThemeManager(LocalContext.current)
            )
        }
    }
}
