// Stand-in of Flutter's MethodCall (the Flutter engine cannot be had on this host): a method name
// and its arguments, as they cross a method channel.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
