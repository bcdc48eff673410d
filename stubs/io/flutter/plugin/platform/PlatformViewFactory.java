// Stand-in for the Flutter engine; its views get their creation arguments already decoded.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {}

    public abstract PlatformView create(Context context, int viewId, Object args);
}
