/*
 * Runs a prize wheel animation: a Timer fires MyTimerTask, which posts message 1 to a main-thread
 * Handler that turns the wheel one degree per tick. Each phase spends a degree budget. When the
 * budget runs out, the handler cancels the timer and starts the next, slower phase with the next
 * intervals entry. A final phase stops the wheel at userDegree, and the stopping angle picks a
 * 30-degree prize slot, which is reported to the server when a Lottery extra was supplied.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.meltetec.DataClient;
import com.meltetec.R;
import com.meltetec.domain.Lottery;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import bridelio.framework.controls.RotationImageView;
import bridelio.framework.controls.MessageBox;

public class LotteryActivity extends Activity {
	private static final String[] items = {"谢谢参与。",
											"您获得了100元现金。",
											"您获得了20积分。",
											"您获得了1元现金。",
											"谢谢参与。",
											"您获得了10元现金。",
											"谢谢参与。",
											"您获得了2元现金。",
											"您获得了10积分。",
											"您获得了5元现金。",
											"谢谢参与。",
											"您获得了50积分。"};
	/**
	 * Current wheel angle in degrees, kept in 1 to 360 once turning has started; the view is drawn
	 * at its negative.
	 */
	private int count = 0;
	/**
	 * Tick periods in milliseconds, one per phase; longer periods slow the wheel.
	 */
	private int[] intervals = new int[]{2, 3, 5, 8, 13, 21, 34};
	private int step = 0;
	private RotationImageView panImage;
	private boolean fixed = false;
	private Lottery lottery;
	/**
	 * Target stop angle, taken from the Lottery extra, or else a random value from 181 to 209.
	 */
	private int userDegree = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_lottery);
		
		Bundle bundle = super.getIntent().getExtras();
		if(bundle != null)
			lottery = (Lottery)bundle.get("lottery");
		
		ImageView backImage = (ImageView)this.findViewById(R.id.backImage);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LotteryActivity.this.finish();
			}
		});
		
		panImage = (RotationImageView)this.findViewById(R.id.panImage);
		
		ImageView startImage = (ImageView)this.findViewById(R.id.startImage);
		startImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// timer is never reset to null, so the wheel can be spun only once per activity
				// instance.
				if(timer == null){
					Random rnd = new Random();
					// The first phase turns 2000 to 2359 degrees at 2 ms per degree.
					degree = rnd.nextInt(360) + 2000;
					
					timer = new Timer(true);
					timerTask = new MyTimerTask();
					timer.schedule(timerTask, 0, intervals[step]);
				}
			}
		});
		
		Random rnd = new Random();
		userDegree = lottery!=null?lottery.getDegree():rnd.nextInt(29) + 181;		
	}
	
	/**
	 * Shared between the click listener and the handler, which replaces them at each phase change.
	 */
	private Timer timer;
	private MyTimerTask timerTask;
	private int degree;
	
	/**
	 * Created during construction on the main thread, so ticks posted from the Timer thread update
	 * panImage on the UI thread.
	 */
	private Handler handler = new Handler() {   
        @Override   
        public void handleMessage(Message msg) {   
            switch(msg.what){ 
            case 1:
            	if(degree > 0){
            		// 转盘转动一度
            		count++;
            		// Wraps 361 back to 1, so after 360 degrees the count restarts at 1.
            		if(count > 360)
            			count = 1;
            		
            		panImage.setDegree(0 - count);
            		degree--;
            	}
            	else{
            		// The exhausted phase's timer is cancelled before a new one is scheduled, so
            		// two timers never post ticks together.
            		timer.cancel();	
            		
            		step++;
            		if(step < intervals.length){	
            			// 逐步减速
                		Random rnd = new Random();
                		// The budget shrinks as the interval grows: at step 1 (3 ms) it is 0 to
                		// 1199 degrees, and at step 6 (34 ms) it is 0 to 105.
                		degree = rnd.nextInt(3600 / intervals[step]);
                		
                		timer = new Timer(true);
    					timerTask = new MyTimerTask();
    					timer.schedule(timerTask, 0, intervals[step]);
            		}
            		else if(!fixed){
            			// 最后停在指定的角度上
            			fixed = true;
            			// Example: with count 100 and target 190 the budget is 90. With count 250
            			// the budget is 190 + 110 = 300, and 250 + 300 wraps to 190.
            			if(count < userDegree){
            				degree = userDegree - count;
            			}
            			else{
            				degree = userDegree + (360 - count);
            			}
            			
            			timer = new Timer(true);
    					timerTask = new MyTimerTask();
    					// step now equals intervals.length, so step-1 reuses the slowest period of
    					// 34 ms for the final approach.
    					timer.schedule(timerTask, 0, intervals[step-1]);
            		}
            		else{
            			// 每30度对应一个奖项
            			int itemIndex = count / 30;
            			// Each 30 degrees maps to one prize; for example, the default targets 181
            			// to 209 all give index 6.
            			MessageBox.prompt(LotteryActivity.this, items[itemIndex]);
            			
            			if(lottery != null){
            				// The stopping angle is stored on the Lottery object, and UpdateTask
            				// sends that object to the server.
            				lottery.setResult(count);
            				UpdateTask task = new UpdateTask();
            				task.execute(lottery);
            			}
            		}
                }
                
            	break;
            }
        }      
    };
    
    @Override
    protected void onDestroy() {
    	// 离开时停下转盘
    	if(timer != null)
    		timer.cancel();
    	// Drops ticks already queued, so no message reaches panImage after the activity is gone.
    	handler.removeMessages(1);
    	super.onDestroy();
    }
    
    private class UpdateTask extends AsyncTask<Lottery, Integer, Integer>{

		@Override
		protected Integer doInBackground(Lottery... params) {
			// Sends the outer lottery field rather than params[0]; the returned code is not used.
			return DataClient.getInstance().updateLottery(lottery); 
		}
    	
    }
    
    private class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			// Only posts to the handler; all wheel state is changed on the main thread, never on
			// the Timer thread.
			Message msg = new Message();    
	        msg.what = 1;    
	        handler.sendMessage(msg); 			
		}		
	}
}
