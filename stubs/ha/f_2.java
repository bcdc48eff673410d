// Stand-in for the analytics SDK: who watches, in which environment and player.
package ha;

public class f_2 {
    String environmentKey, playerName, viewerId;

    public void y(String environmentKey) { this.environmentKey = environmentKey; }

    public void z(String playerName) { this.playerName = playerName; }

    public void A(String viewerId) { this.viewerId = viewerId; }
}
