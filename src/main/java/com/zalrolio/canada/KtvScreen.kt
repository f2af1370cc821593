/*
 * Names four screen states: the channel list, the channel menu, EPG and the player.
 */
package com.zalrolio.canada

enum class KtvScreen { CHANNELS, CHANNEL_MENU, EPG, PLAYER }
