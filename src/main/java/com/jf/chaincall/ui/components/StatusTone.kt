/*
 * Five tones, each resolved by StatusTag to a color pair.
 */
package com.jf.chaincall.ui.components

enum class StatusTone { Success, Warning, Danger, Info, Neutral }
