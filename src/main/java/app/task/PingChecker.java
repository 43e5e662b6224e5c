/*
 * Fires a one-packet system ping on its own thread and counts down remaining for each finished
 * attempt.
 */
package app.task;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PingChecker {

	private int okCount = 0;
	private int remaining = 5;
	private List<Map> entries = new ArrayList<Map>();
	public void pingHost(final String ip) {
		Log.i("nima","nimade");
		Thread t = new Thread() {
			public void run() {
				try {
					Log.i("Light", "ip address" + ip);
					Process p =  Runtime.getRuntime().exec("ping -c 1 -w 5 " + ip);
					p.waitFor();
					// The exit status from waitFor is not read, so a reply and no reply both count
					// here.
					--remaining;
				} catch (Exception e) {

					--remaining;
					Log.e("Light",e.getLocalizedMessage());
				}
			}
		};
		t.start();

	}

}
