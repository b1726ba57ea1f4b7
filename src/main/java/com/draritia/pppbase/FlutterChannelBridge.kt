/*
 * Bridges one Flutter method channel in both directions. Calls from Dart set or clear patient
 * demographics on the shared DataManager, and invokeDartMethod sends calls to Dart. The handler is
 * registered in init, so it is live as soon as the bridge is constructed. invokeDartMethod passes
 * the Dart result to the callback on success, and null on error or when Dart has no handler, so a
 * null may mean a failure or a genuine null reply.
 */
package com.draritia.pppbase

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterChannelBridge(
    channelName: String,
    dartExecutor: DartExecutor
) {

    private val channel = MethodChannel(dartExecutor, channelName)

    init {
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reportWeight" -> {
                // A value that is not a Double, such as an integer sent from Dart, fails the safe
                // cast and gets an error reply instead of being stored.
                val weight = call.arguments as? Double
                if (weight != null) {
                    DataManager.shared().patientWeight = weight
                    result.success(null)
                } else {
                    result.error("INVALID ARGUMENT", "Non-Double argument", null)
                }
            }
            "reportAdult" -> {
                val adult = call.arguments as? Boolean
                if (adult != null) {
                    DataManager.shared().patientIsAdult = adult
                    result.success(null)
                } else {
                    result.error("INVALID ARGUMENT", "Non-Bool argument", null)
                }
            }
            "clearDemographics" -> {
                // Both fields are reset to null rather than to default values.
                DataManager.shared().patientWeight = null
                DataManager.shared().patientIsAdult = null
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun invokeDartMethod(
        message: String,
        args: Any?,
        callback: ((Any?) -> Unit)?
    ) {
        Util.logDebug("Invoking method channel with message $message, args $args")

        channel.invokeMethod(
            message,
            args,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    callback?.invoke(result)
                }
                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    Util.logError("FlutterError $errorCode: $errorMessage ($errorDetails)")
                    callback?.invoke(null)
                }
                override fun notImplemented() {
                    Util.logError("Flutter method not implemented: $message")
                    callback?.invoke(null)
                }
            }
        )
    }
}
