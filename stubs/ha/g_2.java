// Stand-in for the analytics SDK: what is watched.
package ha;

public class g_2 {
    String videoId, seriesId, title;

    public void C(String videoId) { this.videoId = videoId; }

    public void E(String seriesId) { this.seriesId = seriesId; }

    public void D(String title) { this.title = title; }
}
