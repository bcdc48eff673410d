// Stand-in for the Flutter engine: hands out SurfaceTextures with rising ids.
package io.flutter.view;

import android.graphics.SurfaceTexture;

public class TextureRegistry {
    private long nextId;

    public SurfaceTextureEntry createSurfaceTexture() { return new SurfaceTextureEntry(nextId++); }

    public static class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(0);

        SurfaceTextureEntry(long id) { this.id = id; }

        public long id() { return id; }

        public SurfaceTexture surfaceTexture() { return texture; }

        /**
         * Only releases the texture; the real entry also unregisters it.
         */
        public void release() { texture.release(); }
    }
}
