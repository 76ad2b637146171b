/*
 * Carries one integer code, nested as SendsmsModel's nullable info field.
 */
package com.welvobex.watermark.ui.model

import java.io.Serializable

/**
 * Serializable, so a SendsmsModel holding it can be Java-serialized whole.
 */
data class SendsmsBean(val code: Int) : Serializable
