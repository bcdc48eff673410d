// Stand-in for the app's cache source factory: reads media through an ExoPlayer cache on disk.
package c6;

import android.content.Context;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import java.io.File;

public class a_2 implements DataSource.Factory {
    private final CacheDataSource.Factory factory;

    public a_2(Context context, File dir) {
        SimpleCache cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(100 << 20), new StandaloneDatabaseProvider(context));
        factory = new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(new DefaultDataSource.Factory(context));
    }

    @Override
    public DataSource createDataSource() { return factory.createDataSource(); }
}
