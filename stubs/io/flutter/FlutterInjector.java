// Stand-in for the Flutter engine: the loader's asset lookup keys.
package io.flutter;

public final class FlutterInjector {
    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() { return INSTANCE; }

    public FlutterLoader flutterLoader() { return loader; }

    public static final class FlutterLoader {
        /**
         * The "flutter_assets/" prefix is fixed here; the real loader takes its configured assets
         * directory.
         */
        public String getLookupKeyForAsset(String asset) { return "flutter_assets/" + asset; }

        public String getLookupKeyForAsset(String asset, String packageName) {
            return getLookupKeyForAsset("packages/" + packageName + "/" + asset);
        }
    }
}
