import org.junit.Test;
public class ExploreTmp {
  @Test public void look() throws Exception {
    Phone.start();
    String last = "";
    long end = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < end) {
      String s = "state=" + Phone.i("MeteosCanvas","gameState") + " scr=" + Phone.i("Widget","currentScreen") + " pend=" + Phone.i("Widget","pendingScreen") + " lang=" + Phone.i("Widget","language") + " keys=" + Phone.i("MeteosCanvas","keysHeld");
      if (!s.equals(last)) { System.out.println("XX tick " + Phone.i("MeteosCanvas","tickCount") + " " + s); last = s; }
      Thread.sleep(5);
    }
  }
}
