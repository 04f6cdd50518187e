/*
 * Names the two screens the app can show: a splash screen and the play screen.
 */
package com.mimetor.mimetor

enum class AppScreen { Splash, Play }
