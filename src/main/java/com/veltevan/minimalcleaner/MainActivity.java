/*
 * Shows internal data storage (total, free and used) and RAM (total, free and in use) on one
 * screen, and offers two buttons that try to release memory or storage. Storage is read through
 * StatFs into shared float fields, which the disp* methods then turn into text. A background
 * thread asks the UI thread every second to refresh free RAM and both progress bars. Each button
 * starts an AsyncTask that shows a non-cancelable progress dialog. The cache task then re-reads
 * free storage and toasts the change between the last two readings. The menu opens an about dialog
 * or starts view and share intents.
 */
package com.veltevan.minimalcleaner;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends ActionBarActivity {

	TextView texttotal, textava, textfreeram, texttotalram, textusedram, textusp;
	
	ProgressBar pbarram, pbarcache;
	
	/**
	 * Whole megabytes, truncated by integer division; dtotalram is set once in onCreate, dfreeram
	 * on every refresh.
	 */
	long dfreeram, dtotalram;
	
    /**
     * tsp and asp first hold raw bytes, but the disp* methods overwrite them with scaled display
     * values. calctsp and calcasp keep the byte values for the used-space sum. totalBlocks and
     * avaBlocks stay as block counts for the cache bar.
     */
    float tsp, asp, calctsp, calcasp, totalBlocks, avaBlocks,usp;
    
    Button bt_cache, bt_ram;
    
    /**
     * Toggles between 0 and 1 so that successive free-space readings go alternately into intfree1
     * and intfree2.
     */
    int counter = 0;
    
    Thread t; //Refreshes RAM once a second until onDestroy interrupts it.
    
    ProgressDialog progressDialog; //The last task dialog shown, for onDestroy to dismiss.
    
    /**
     * intfree1 and intfree2 are free-space readings in bytes; cachefreed is their absolute
     * difference, later scaled to the unit shown in the toast.
     */
    long cachefreed, intfree1, intfree2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //Create AdView..
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        //Creating a TextView reference..
        texttotal = (TextView) findViewById(R.id.tvtsp);
        textava = (TextView) findViewById(R.id.tvasp);
        texttotalram = (TextView) findViewById(R.id.tvtram); 
        textfreeram = (TextView) findViewById(R.id.tvfram); 
        textusedram = (TextView) findViewById(R.id.tvuram);
        textusp = (TextView) findViewById(R.id.tvusp);
        
        totalLocalStorage(); //Call this first for totalstorage.
        remainingLocalStorage(); //Call this for remaining storage. On first execution!
        
        disptotal(); //Display total storage after deciding how much it is.
     
        bt_cache = (Button) findViewById(R.id.xml_cache); //Button reference for cache clear.
        bt_ram = (Button) findViewById(R.id.xml_ram); //Button reference for RAM clear.
        
        // Sleeps before each refresh, so the first RAM update appears about a second after start.
        // Interrupting during sleep throws InterruptedException, which ends the loop. The views
        // are only touched inside the posted Runnable, which runs on the UI thread.
        t = new Thread() {

			public void run() {
				try {
					while (!isInterrupted()) { //Always check for outside interruptions etc.
						Thread.sleep(1000);
						runOnUiThread(new Runnable() {
							public void run() {
								getfreeram();
							}
						});
					}
				} catch (InterruptedException e) {
				}
			}
		};

		t.start();
		
		// Must set dtotalram before the first refresh, because getfreeram derives used RAM and the
		// bar maximum from it; the first refresh comes at least a second later.
		gettotalram();
		
		// Assigned after the thread starts. This still works because the posted Runnable runs on
		// the UI thread, which is busy in onCreate until it returns.
		pbarram = (ProgressBar) findViewById(R.id.xmlpbram);
		pbarcache = (ProgressBar) findViewById(R.id.xmlpbcache);
		
		// dispused subtracts calcasp from calctsp, so it must come after both storage reads above.
		dispused(); //Display used storage after deciding how much it is.
		
    }
    
    @Override
    protected void onDestroy() {
        t.interrupt(); //Stop the RAM refresh with this screen.
        // A task may still be running or waiting, and would later dismiss its dialog after the
        // window is gone; dismissed here, that later dismiss does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    
    //This thing gets triggered currently for cache clearance.
    public void buttonOnClick_cache(View v) {
        task(); //-> calls doinbackground!
    }
    //This thing gets triggered currently for RAM clearance.
    public void buttonOnClick_ram(View v) {
        freeram(); //-> calls doinbackground!
    }
    
    /**
     * Total bytes of the data partition as block count times block size. For example, 1,000,000
     * blocks of 4096 bytes give 4,096,000,000.
     */
    void totalLocalStorage() //Total local storage!
    {
        File path = Environment.getDataDirectory(); //Fetch.
        StatFs stat = new StatFs(path.getPath());//Fetch stat.
        float blockSize = stat.getBlockSize(); //Fetch the blocksize.
        totalBlocks = stat.getBlockCount(); //Fetch the blockcount.
        tsp = totalBlocks * blockSize; //Total space is: blocksize * blockcount.
        calctsp = tsp;
    }
    
    /**
     * Both branches read available bytes the same way and refresh the free-space text. They differ
     * only in which of intfree1 or intfree2 receives the reading and in how counter is flipped.
     * The call in onCreate fills intfree1, and the first cache clear fills intfree2.
     */
    void remainingLocalStorage() //Remaining local storage!
    {
    	if(counter == 0) {
    		File path = Environment.getDataDirectory(); //Fetch.
	        StatFs stat = new StatFs(path.getPath());//Fetch stat.
	        float blockSize = stat.getBlockSize(); //Fetch the blocksize.
	        avaBlocks = stat.getAvailableBlocks(); //Fetch the remaining blocks.
	        asp = avaBlocks * blockSize; //Remaining space is?..
	        // Copied before dispfree, which replaces asp with its scaled display value.
	        calcasp = asp;
	        intfree1 = (long) asp;
	        dispfree();
	        counter = 1;
    	}
    	else {
    		File path = Environment.getDataDirectory(); //Fetch.
	        StatFs stat = new StatFs(path.getPath());//Fetch stat.
	        float blockSize = stat.getBlockSize(); //Fetch the blocksize.
	        avaBlocks = stat.getAvailableBlocks(); //Fetch the remaining blocks.
	        asp = avaBlocks * blockSize; //Remaining space is?..
	        calcasp = asp;
	        intfree2 = (long) asp;
	        dispfree();
	        counter = 0;
    	}  
    }

    /**
     * Runs once a second from the refresh thread. It updates the free and used RAM texts, the RAM
     * bar, and the storage bar, whose block counts change only when remainingLocalStorage runs.
     */
    void getfreeram() //Get the free RAM.
    {
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes. For example, 1,610,612,736 / 1024 / 1024 gives 1536 MB; any
        // fraction is dropped.
        dfreeram = mi.availMem / 1024 / 1024; //To get Available RAM..
        textfreeram.setText(dfreeram + " MB free");
        textusedram.setText(String.valueOf((int)(dtotalram - dfreeram)) + " MB in use");
        
        // The bar maximum is total MB and its progress is used MB, so the fill shows the share of
        // RAM in use.
        pbarram.setMax((int) dtotalram);
        pbarram.setProgress((int)(dtotalram - dfreeram));       
        // Both values are block counts, so the bar shows the used share of the partition without
        // converting to bytes.
        pbarcache.setMax((int) totalBlocks);
        pbarcache.setProgress((int)(totalBlocks - avaBlocks));
    }
    
    void gettotalram() //Get the total RAM.
    {
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        dtotalram = mi.totalMem / 1024 / 1024; //To get Total RAM..
        texttotalram.setText(dtotalram + " MB");
    }
    
    /**
     * Reports the change in free storage between the two most recent readings in a single toast.
     * The unit is picked by size, and integer division truncates the value.
     */
    void toastfree() //To show how much is freed!
    {
    	// The three checks yield the absolute difference, so the order in which intfree1 and
    	// intfree2 were filled does not matter.
    	if (intfree1 > intfree2) {
    		cachefreed = intfree1 - intfree2;
    	}
    	if (intfree2 > intfree1) {
    		cachefreed = intfree2 - intfree1;
    	}
    	if (intfree2 == intfree1) {
    		cachefreed = 0;
    	}
    	
    	if (cachefreed < 0) {
    		cachefreed = 0;
    	}
    	
    	if (cachefreed == 0) { //This is to show No cache to be freed..
    		Toast.makeText(getApplicationContext(), "No cache to be freed", Toast.LENGTH_SHORT).show();
    	}
    	
    	if (cachefreed < 1024 && cachefreed > 0) {
    		Toast.makeText(getApplicationContext(), String.valueOf(cachefreed) + " Bytes Freed", Toast.LENGTH_SHORT).show();
    	}
    	
    	// For example, a change of 300,000 bytes falls here: 300,000 / 1024 gives 292 KB. The
    	// later checks then fail, because the scaled value is below their thresholds.
    	if (cachefreed >= 1024 && cachefreed<1048576) {
    		cachefreed = cachefreed / 1024;
    		Toast.makeText(getApplicationContext(), String.valueOf(cachefreed) + " KB Freed", Toast.LENGTH_SHORT).show();
    	}
    	
    	if (cachefreed >= 1048576 && cachefreed<1073741824) {
    		cachefreed = cachefreed / 1024 / 1024;
    		Toast.makeText(getApplicationContext(), String.valueOf(cachefreed) + "MB Freed", Toast.LENGTH_SHORT).show();
    	}
    	
    	if (cachefreed >= 1073741824) {
    		cachefreed = cachefreed / 1024 / 1024 / 1024;
    		Toast.makeText(getApplicationContext(), String.valueOf(cachefreed) + "GB Freed", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * The checks run as separate ifs, not else-ifs. After a branch scales usp, the new value is
     * below 1024 and fails every later threshold, so only one text is set.
     */
    void dispused() //Display used space.
    {
    	// Uses the byte copies, because tsp and asp may already hold scaled display values.
    	usp = calctsp - calcasp;
    	// Multiplying by 100, rounding and dividing by 100 keeps two decimals; the later branches
    	// do the same after scaling.
    	if (usp < 1024) {
    		usp = (float) usp * 100;
    		usp = (float) Math.round(usp);
    		usp = (float) usp/100;
    		textusp.setText(String.valueOf(usp) + " Bytes used");
    	}
    	
    	if (usp >= 1024 && usp < 1048576) {
    		usp = (float) usp/1024;
    		usp = (float) usp * 100;
    		usp = (float) Math.round(usp);
    		usp = (float) usp/100;
    		textusp.setText(usp + " KB used");
    	}
    	
    	 if (usp >= 1048576 && usp < 1073741824) {
    		usp = (float) usp/1024/1024;
    		usp = (float) usp * 100;
    		usp = (float) Math.round(usp);
    		usp = (float) usp/100;
    		textusp.setText(usp + " MB used");
    	}
    	 
    	 if (usp >= 1073741824) {
		 	usp = (float) usp/1024/1024/1024;
		 	usp = (float) usp * 100;
		 	usp = (float) Math.round(usp);
		 	usp = (float) usp/100;
		 	textusp.setText(usp + " GB used");
     }
    }
    
    /**
     * Formats asp in place with the same unit steps as dispused. For example, 2,500,000 bytes
     * becomes 2.384… MB, then 238.4 after multiplying by 100, rounds to 238, and shows as 2.38 MB
     * Free.
     */
    void dispfree() //Display free space.
    {
    	if (asp < 1024) {
    		asp = (float) asp * 100;
    		asp = (float) Math.round(asp);
    		asp = (float) asp/100;
    		textava.setText(String.valueOf(asp) + " Bytes Free");
    	}
    	
    	if (asp >= 1024 && asp < 1048576) {
    		asp = (float) asp/1024;
    		asp = (float) asp * 100;
    		asp = (float) Math.round(asp);
    		asp = (float) asp/100;
    		textava.setText(asp + " KB Free");
    	}
    	
    	 if (asp >= 1048576 && asp < 1073741824) {
    		asp = (float) asp/1024/1024;
    		asp = (float) asp * 100;
    		asp = (float) Math.round(asp);
    		asp = (float) asp/100;
    		textava.setText(asp + " MB Free");
    	}
    	 
    	 if (asp >= 1073741824) {
		 	asp = (float) asp/1024/1024/1024;
		 	asp = (float) asp * 100;
		 	asp = (float) Math.round(asp);
		 	asp = (float) asp/100;
		 	textava.setText(asp + " GB Free");
     }
    }
    
    /**
     * Formats tsp in place. For example, 4,096,000,000 bytes divided by 1024 three times gives
     * 3.8147, shown as 3.81 GB.
     */
    void disptotal() //Display total space.
    {
    	if (tsp < 1024) {
    		tsp = (float) tsp * 100;
    		tsp = (float) Math.round(tsp);
    		tsp = (float) tsp/100;
    		texttotal.setText(String.valueOf(tsp) + " Bytes");
    	}
    	
    	if (tsp >= 1024 && tsp < 1048576) {
    		tsp = (float) tsp/1024;
    		tsp = (float) tsp * 100;
    		tsp = (float) Math.round(tsp);
    		tsp = (float) tsp/100;
    		texttotal.setText(tsp + " KB");
    	}
    	
    	 if (tsp >= 1048576 && tsp < 1073741824) {
    		tsp = (float) tsp/1024/1024;
    		tsp = (float) tsp * 100;
    		tsp = (float) Math.round(tsp);
    		tsp = (float) tsp/100;
    		texttotal.setText(tsp + " MB");
    	}
    	 
    		if (tsp >= 1073741824) {
    			tsp = (float) tsp/1024/1024/1024;
    			tsp = (float) tsp * 100;
    			tsp = (float) Math.round(tsp);
    			tsp = (float) tsp/100;
    			texttotal.setText(tsp + " GB");
    		}
    }
    
    /**
     * Starts a one-off AsyncTask. Its dialog is created with the task and shown in onPreExecute;
     * the process killing runs off the UI thread.
     */
    void freeram() { //AsyncTask for RAM..

         AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>(){

              private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
              
              protected void onPreExecute() { //This stuff executes before main execution
            	  											//of whatever is kept inside doInBackground.
                   this.dialog.setMessage("Freeing up RAM...");
                   this.dialog.setCancelable(false);
                   this.dialog.show();
                   // Recorded so that onDestroy can dismiss the dialog if the screen goes away
                   // while the task is running.
                   progressDialog = this.dialog;
              }


              protected Void doInBackground(Void... params) { //Main execution hub!
            	  
            	  //Kill tasks.
            	  
            	  final List<ApplicationInfo> packages;
            	  PackageManager pm;
            	  pm = getPackageManager();
            	  //get a list of installed apps.
            	  packages = pm.getInstalledApplications(0);

            	  ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            	  for (ApplicationInfo packageInfo : packages) {
            		  // Asks the system to end background processes for each installed package;
            		  // foreground work is outside what this call handles.
            		  mActivityManager.killBackgroundProcesses(packageInfo.packageName); 
            	  }
            	  
            	  return null;
              }
              
              
              
              protected void onPostExecute(Void unused) {
                   // Dismisses the dialog and shows the toast half a second after the work
                   // finishes. The Handler is built on the UI thread here, so the Runnable runs
                   // there too.
                   Handler handler = new Handler();
                   handler.postDelayed(new Runnable() {
                        public void run() {
                             dialog.dismiss();
                             Toast.makeText(getApplicationContext(), "RAM Freed!", Toast.LENGTH_SHORT).show();
                        }
                   }, 500);
              }

              @Override

              protected void onCancelled() {
                   dialog.dismiss();

                   super.onCancelled();
              }
         };

         updateTask.execute((Void[])null);
    }
    
    /**
     * Clears cache on a background thread, with the same dialog handling as freeram.
     */
    void task() { //AsyncTask for cache..

        AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>(){

             private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
             
             protected void onPreExecute() { //This stuff executes before main execution
           	  										//of whatever is kept inside doInBackground.
                  this.dialog.setMessage("Clearing cache...");
                  this.dialog.setCancelable(false);
                  this.dialog.show();
                  progressDialog = this.dialog;
             }


             protected Void doInBackground(Void... params) { //Main execution hub!
            	 
            	clearCache();
             
            	 return null;

             }

             protected void onPostExecute(Void unused) {
                  //Re-read storage after a delay and report what was freed.
                  Handler handler = new Handler();
                  // Waits 6.5 seconds before re-reading free storage. The reading is then taken
                  // after that pause rather than straight after clearCache returns.
                  handler.postDelayed(new Runnable() {
                       public void run() {
                    	// Must come before toastfree, which compares the reading taken here with
                    	// the previous one, and before dispused, which needs the new calcasp.
                    	remainingLocalStorage();
                    	toastfree(); //Show freed cache toast.
                    	dispused();
                        dialog.dismiss();
                       }
                  }, 6500);
             }

             @Override

             protected void onCancelled() {
            	 dialog.dismiss();

                  super.onCancelled();
             }
        };

    updateTask.execute((Void[])null);
    }
    
    /**
     * Looks up a method by name among those the concrete PackageManager class declares, and calls
     * it through reflection. It requests Long.MAX_VALUE free bytes and passes null as the second
     * argument.
     */
    void clearCache() {
        PackageManager pm = getPackageManager();
        Method[] methods = pm.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals("freeStorageAndNotify")) {
                try {
                    long desiredFreeStorage = Long.MAX_VALUE;
                    m.invoke(pm, desiredFreeStorage, null);
                } catch (Exception e) {}
                    // Stops at the first method with that name, whether or not the call succeeded.
                    break;
            }
        } 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean retval = true;
        int id = item.getItemId();
        
        if(id == R.id.action_about)
        {
        	new AlertDialog.Builder(this)
            .setTitle("Minimal Cleaner v1.1")
            .setMessage("\u00a9 2015 SampleSoft")
            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                        }
                })
        	.show();
        } 
        
        if (id == R.id.action_more)
        {
        	Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleSoft"));
        	startActivity(webIntent);
        }
        
        else if (id == R.id.action_share)
        {
        	// Opens the system chooser flow for plain-text sharing with a fixed message and store
        	// link.
        	Intent sendIntent = new Intent();
        	sendIntent.setAction(Intent.ACTION_SEND);
        	sendIntent.putExtra(Intent.EXTRA_TEXT, "Try Minimal Cleaner:\n" + "https://play.google.com/store/apps/details?id=com.veltevan.minimalcleaner");
        	sendIntent.setType("text/plain");
        	startActivity(sendIntent);
        }
        
        else if (id == R.id.action_rate)
        {
        	Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.veltevan.minimalcleaner"));
        	startActivity(webIntent);
        }
        
        else if (id == R.id.action_donate)
        {
        	Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.veltevan.minimalcleanerdonate"));
        	startActivity(webIntent);
        }
       
        else {
          // Unhandled items go to the superclass, and its result is returned.
          retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
}
