package com.xiaopi.watermark.network.listener

import com.welvobex.watermark.network.listener.IDisponseDataListener

/**
 * Carries the caller's listener and the model class the reply is parsed into.
 */
class DisponseDataHandle(val mListener: IDisponseDataListener, val mClass: Class<*>)
