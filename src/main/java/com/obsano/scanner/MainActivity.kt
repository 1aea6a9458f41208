/*
 * Activity entry point: logs a startup line, turns on edge-to-edge drawing, then shows
 * ScannerScreen as its Compose content.
 */
package com.obsano.scanner

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("MedleyBoxVersion", "App started: v1.0.15 (17)")
        // Runs before setContent, so the first composed frame already draws behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            ScannerScreen()
        }
    }
}
