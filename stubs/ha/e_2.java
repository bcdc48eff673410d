// Stand-in for the analytics SDK: the customer data that a monitor reports with.
package ha;

public class e_2 {
    f_2 player;
    g_2 video;

    public void t(f_2 player) { this.player = player; }

    public void u(g_2 video) { this.video = video; }
}
