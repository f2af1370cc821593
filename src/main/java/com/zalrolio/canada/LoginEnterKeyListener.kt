/*
 * Handles key events on the login screen. When no login is in progress, releasing Enter or the
 * remote's centre button calls loginScreenPerformLogin with the held form state and device
 * details, and marks the event consumed.
 */
package com.zalrolio.canada

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope

internal class LoginEnterKeyListener(
  	private val isLoading: MutableState<Boolean>,
  	private val coroutineScope: CoroutineScope,
  	private val login: MutableState<String>,
  	private val errorMessage: MutableState<String>,
  	private val password: MutableState<String>,
  	private val deviceUuid: String,
  	private val deviceName: String,
  	private val androidVersion: String,
  	private val onLoginSuccess: (String) -> Unit
  ) : (KeyEvent) -> Boolean {
  	override fun invoke(event: KeyEvent): Boolean {
  		val nativeEvent = event.nativeKeyEvent
  
  		// Ignoring keys while loading stops a second request from starting; returning false lets
  		// the event pass on.
  		if (isLoading.value) return false
  
  		// Acting only on ACTION_UP triggers one login per press, not one on key down as well.
  		if (nativeEvent.action == android.view.KeyEvent.ACTION_UP) {
  			// Enter and the central button of the remote both count.
  			if (nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER || nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
  				loginScreenPerformLogin(coroutineScope, login, errorMessage, password, isLoading, deviceUuid, deviceName, androidVersion, onLoginSuccess)
  				return true
  			}
  		}
  		return false
  	}
  }
