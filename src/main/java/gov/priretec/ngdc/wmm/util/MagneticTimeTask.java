/*
 * On a Timer thread, it periodically reads the median magnetic components from the shared
 * SensorsHandler. It passes them to WMMCalc.calculateF and posts the truncated result as text to
 * the given Handler. stop has an effect only after start.
 */
package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MagneticTimeTask {
	private int seconds;
	private Handler h; 
	private SensorsHandler sh;
	
	private Timer timer;
	private TimerTask timerTask;

	public MagneticTimeTask(Context context, int seconds, Handler h){
		this.sh = SensorsHandler.getInstance(context);
		this.h = h;
		this.seconds = seconds;
	}
	
	public void stop(){
		if(timer != null){
			timerTask.cancel();
			timer.cancel();
		}
	}
	
	public void start(){
		timer = new Timer();
		timerTask = new TimerTask() {
            @Override
            public void run() {
            	SensorsHandler.MagContainer magContainer = sh.getMagData();
            	float x = magContainer.getX();
            	float y = magContainer.getY();
            	float z = magContainer.getZ();
            	Message msg = new Message();
            	int f = (int)WMMCalc.calculateF(x, y, z);
            	msg.obj = "F: " + f + " nT";
                h.sendMessage(msg);
            }
        };
        // The first run comes after 1 s, then every seconds seconds. seconds must be positive,
        // because Timer rejects a zero or negative period.
        timer.schedule(timerTask,1000, seconds * 1000);
	}
}
