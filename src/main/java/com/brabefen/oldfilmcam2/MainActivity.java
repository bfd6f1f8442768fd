/*
 * Runs the camera preview through a blur and one of five selectable RenderScript colour filters,
 * shows each result in an ImageView, and while recording saves the filtered frames as numbered
 * JPEGs that an extracted ffmpeg binary encodes into an MP4 afterwards. onCreate opens the camera
 * once to settle a preview size near 640x480, releases it, and sizes the bitmap, every allocation
 * and every script to that size. surfaceCreated then reopens the camera and NV21 frames arrive in
 * onPreviewFrame. onPreviewFrame throttles them to about twelve per second and hands each accepted
 * frame to a ProcessData task, whose onPostExecute shows the result and, while recording, writes
 * it to disk. Stopping a recording runs ffmpeg on a worker thread and reports back through
 * Handlers, which also carry timer ticks, RGB dialog updates and sharing onto the main thread.
 */
package com.brabefen.oldfilmcam2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	
	/**
	 * Index of the filter ProcessData runs: 0 uses script, 1 filter2, 2 filter3, 3 filter4 and 4
	 * custom_filter. The filter buttons set it on the main thread and the background task reads it
	 * at the start of each frame.
	 */
	private int ApplyEffect=0;
	
	// Output
	private ImageView outputImageView;
	/**
	 * allocationOut is created from this bitmap, and syncAll in ProcessData copies the filtered
	 * pixels into it, so the same object is both displayed and compressed to JPEG for every frame.
	 */
	private Bitmap outputBitmap;

	//Time                                                                                             
	private TextView FPSLabel;
	private TextView RECLabel;
	/**
	 * Seconds elapsed in the current recording. increaseTime adds one per tick, and the stop
	 * thread divides the frame count by it to get the ffmpeg input rate.
	 */
	private int timeElap;
	/**
	 * Timer whose tick listener is increaseTime. It is ticked when recording starts and cancelled
	 * at the start of the stop thread.
	 */
	private CountDown countDown;
	   
	// Camera
	private Camera camera;
	/**
	 * Negotiated in onCreate and applied again in surfaceCreated, so each reopened camera keeps
	 * the size and format the allocations were built for.
	 */
	private Camera.Parameters params; 
	/**
	 * Preview size the camera actually granted, read back after setParameters. The bitmap, all
	 * allocations, every script and the surface's fixed size use it.
	 */
	private int imageWidth;
	private int imageHeight;
	
	// Encode and Recode                                                                                                
	private FileOutputStream fos;
	private BufferedOutputStream bos;
    /**
     * Pads the frame index to five digits, e.g. 7 becomes 00007, which matches the %05d input
     * pattern given to ffmpeg.
     */
    private NumberFormat fileCountFormatter = new DecimalFormat("00000");
    /**
     * Two-digit fields for the timer label, e.g. 65 seconds gives minutes 01 and seconds 05.
     */
    private NumberFormat timeFormatter = new DecimalFormat("00");
    private String formattedFileCount;
    
    // Output File
    private File jpegFile; 
    private File newFrame;
    /**
     * Static because getOutputMediaFile is a static method that builds the video path from it. It
     * is set in onCreate before anything reads it.
     */
    private static String savePathStr;
    /**
     * Index of the next frame file and, when recording stops, the number of frames written. It
     * drives both the file names and the ffmpeg rate.
     */
    private int fileCount = 0;
    /**
     * Toggled only by the capture button. onPostExecute reads it to decide whether the current
     * frame is written to disk.
     */
    boolean recording=false;
    private Context ctx;
	 
    //Start app AD
    public static StartAppAd startAppAd;
    
	// RenderScript
    private RenderScript rs;
    private ScriptC_process script;
    private ScriptC_filter2 filter2;
    private ScriptC_filter3 filter3;
    private ScriptC_filter4 filter4;
    private ScriptC_custom_filter custom_filter;
    private ScriptIntrinsicYuvToRGB intrinsicYuvToRGB;
    private ScriptIntrinsicBlur intrinsicBlur; 
    private Allocation allocationYUV;
    private Allocation allocationBlur;
    private Allocation allocationIn;
    private Allocation allocationOut;
    /**
     * Set when onPreviewFrame hands a frame to ProcessData and cleared in onPostExecute. Because a
     * new frame is accepted only while it is false, at most one frame is processed at a time.
     */
    private volatile boolean RenderScriptIsWorking;
    /**
     * Exponential moving averages of intervals in nanoseconds, each updated with weight
     * blendFactor.
     */
    private double frameDurationAverProcessed;
    private double frameDurationAverRenderScript;
    private double frameDurationAverCaptured;
    /**
     * nanoTime of the last frame handed to ProcessData and of the last frame received. Both are
     * reset in surfaceCreated.
     */
    private long prevFrameTimestampProcessed;
    private long prevFrameTimestampCaptured;
    
    /**
     * Weight of each new sample in the moving averages, avg += (sample - avg) * 0.05. For example,
     * an average of 80 ms and a sample of 100 ms gives 81 ms.
     */
    final double blendFactor = 0.05;
    
    //Input Camera
    private SurfaceView surView;
    private SurfaceHolder surHolder;
    
    //RGB value setting var
    private Float rRint;
    private Float gRint;
    private Float bRint;
    
    //OnCapture
    private Boolean onCapture;
    
    //Button and Filter List
    private HorizontalScrollView filterList;
    private ImageButton buttonClick;
    /**
     * Whether the filter strip is shown. Each filterBtn click flips it together with the strip's
     * visibility.
     */
    private boolean filterBtnFlag = false;
    
    //Video Encoding
    private ProgressBar mencode_progress;
    private static final String TAG = "EncodeAndMuxTest";
    public static final int MEDIA_TYPE_IMAGE = 1;
    
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaRecorder mMediaRecorder;
    private String videoFileName;
    private MediaRecorder recorder;
    
	/**
	 * Each asset named here is copied into the app's data directory in onCreate. Only ffmpeg is
	 * then chmodded and later run.
	 */
	String[] libraryAssets = { "ffmpeg" };
	
	
    // Handlers
    private Handler increaseTime = new Handler(){
        		@Override
        		public void handleMessage(Message msg) {
        			super.handleMessage(msg);            			
        			// Runs once per CountDown tick: it adds a second, formats it as minutes and
        			// seconds (125 gives 02 : 05) and then calls countDown.tick again.
        			timeElap = timeElap + 1;
        			
        			String minutes = timeFormatter.format(timeElap/60);
        			String second = timeFormatter.format(timeElap%60);
        			
        				FPSLabel.setText(minutes+" : "+second);
        				RECLabel.setText("REC");
        				countDown.tick();
        		}
    };
    /**
     * Sent by encodeFailed and also handed to done_Dialog. It zeroes the timer and frame counter
     * and restarts the preview that the stop thread halted.
     */
    private Handler resumCamera = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);            			
    			timeElap = 0;			
    			fileCount = 0;
    			FPSLabel.setText("00 : 00");
				RECLabel.setText("Ready");
				// A camera released with the surface is reopened by surfaceCreated.
				if (camera == null)
					return;
				try {
					camera.setPreviewDisplay(surHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
    			
    		}
    };
    /**
     * This shows a failed stop or encode on the main thread and resumes the camera.
     */
    private Handler encodeFailed = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			// Runs on the main thread because the stop thread posts it, and Toast needs a
    			// Looper thread.
    			Toast.makeText(ctx, "Processing Video Failed", Toast.LENGTH_LONG).show();
    			resumCamera.sendEmptyMessage(0);
    		}
    };
    // update RGB mode handlers
     private Handler changingRGB = new Handler(){
         		@Override
         		public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Applies the temporary factors stored under the _TMP keys while the dialog is
                    // open, without touching rRint, gRint or bRint, so dismissChangeRGB can still
                    // revert them.
                    Float rR = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_RED_TMP, "1"));
                    Float gR = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_GREEN_TMP, "1"));
                    Float bR = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_BLUE_TMP, "1"));	
                    custom_filter.set_rR(rR);
                    custom_filter.set_gR(gR);
                    custom_filter.set_bR(bR);
         	}
    };
    /**
     * Reads the committed factors into rRint, gRint and bRint and applies them, so later calls to
     * dismissChangeRGB go back to these values.
     */
    private Handler changedRGB = new Handler(){
        		@Override
        		public void handleMessage(Message msg) {
        			super.handleMessage(msg);
        			rRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_RED, "1"));
        			gRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_GREEN, "1"));
        			bRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_BLUE, "1"));	
        			custom_filter.set_rR(rRint);
        			custom_filter.set_gR(gRint);
        			custom_filter.set_bR(bRint);
        	}
    };
    /**
     * Reapplies the committed factors, undoing whatever temporary values changingRGB pushed into
     * custom_filter.
     */
    private Handler dismissChangeRGB = new Handler(){
  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			custom_filter.set_rR(rRint);
  			custom_filter.set_gR(gRint);
  			custom_filter.set_bR(bRint);
  	}
    };
    //Share to other social networks
    private Handler shareHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // Shares only when this package is installed. getShareIntent returns null unless some
            // activity's package or class name contains the type word, and a null result ends in
            // the same toast.
            if(appInstalledOrNot("com.facebook.katana")){
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
             String title  = "Delen";
             Intent chooserIntent;
            Intent facebookIntent = getShareIntent("facebook","subject","text_or_url");
            if(facebookIntent!=null)
            targetedShareIntents.add(facebookIntent);
            if(targetedShareIntents.isEmpty()) {
                Toast.makeText(ctx, "Facebook app not found", Toast.LENGTH_LONG).show();
                return;
            }
            // createChooser takes the first intent as its main target. At most one intent is ever
            // added, so EXTRA_INITIAL_INTENTS receives an empty array.
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
            }
            else
                Toast.makeText(ctx, "Facebook app not found", Toast.LENGTH_LONG).show();
        }
        
    };
    
    /**
     * Posted by the stop thread after a successful encode, so the dialog is built on the main
     * thread. It receives the video path and the hidden first frame to use as a thumbnail.
     */
    private Handler shareMenu = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            done_Dialog mdone_Dialog = new done_Dialog(ctx, shareHandler, resumCamera, videoFileName, savePathStr+"/.frame0.jpg");
            mdone_Dialog.show();
        }
    };
    /**
     * Extracts and chmods ffmpeg, clears frames left from an earlier session, settles the preview
     * size, then builds the RenderScript pipeline and wires the buttons. The camera probe has to
     * come first because the bitmap, allocations and scripts all need imageWidth and imageHeight.
     */
    @Override
	    //The first function to run when the application starts
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			startAppAd= new StartAppAd(this);
			
			StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
			StartAppAd.showSplash(this, savedInstanceState);
			
			/* Pull the Binary User needed (ffmpeg) */
			 for (int i = 0; i < libraryAssets.length; i++)
			    {
			        try {
			               // Extract the FFMPEG
			               
			               InputStream ffmpegInputStream = getAssets().open(libraryAssets[i]); 
			               // Copies the asset into the app's private data directory, where it can
			               // be executed. A failure only shows a toast, and startup carries on.
			               new FileMover(ffmpegInputStream, "/data/data/com.brabefen.oldfilmcam2/"+libraryAssets[i]).moveIt();  
			               }
			        catch (IOException e)
			        {
			        	Toast.makeText(this,"Can not move file", Toast.LENGTH_LONG).show();
			            e.printStackTrace();
			        }
			    }
			    
			    // Make the extracted binary executable
			    try 
			    {
			      // Sets mode 755 (owner read, write and execute; everyone else read and execute),
			      // and waitFor holds startup until chmod finishes.
			      String ffmpegCommand[] = new String[] { "/system/bin/chmod", "755", "/data/data/com.brabefen.oldfilmcam2/ffmpeg" };
			        Process process = new ProcessBuilder(ffmpegCommand).start();
			        try 
			        {
			           process.waitFor();
			        }
			        catch (InterruptedException e)
			        {
			           e.printStackTrace();
			        }
			        
			        process.destroy();
			        
			    }
			    catch (IOException e)
			    {
			         e.printStackTrace();
			    }

			/* Screen Setting */
	      	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      	this.ctx = this;	  
	      	rRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_RED, "1"));
			gRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_GREEN, "1"));
			bRint = Float.parseFloat(PreferenceUtil.getValue(ctx, Var.KEY_BLUE, "1"));
			onCapture = false;

			/* init variables */
	        RenderScriptIsWorking = false;      
	        prevFrameTimestampProcessed = System.nanoTime();
	        prevFrameTimestampCaptured  = System.nanoTime();
	        frameDurationAverProcessed  = 0;
	        frameDurationAverCaptured   = 0;
	        frameDurationAverRenderScript = 0;
	        
	        /* Create a jpeg output folder*/
	        savePathStr = Environment.getExternalStorageDirectory().getPath() + "/Old_Film_Camera/";
	        // Frames, the thumbnail and the videos all live in this folder on external storage.
	        // mkdirs creates any missing parents.
	        File dir = new File(savePathStr);
	        if(!dir.exists())
	        {
	       	 dir.mkdirs();
	        }
	                 
	        /* Empty the temp capture folder*/
	        File capturedDir = new File(savePathStr);
	        // matches needs the whole name to fit, so frame_00012.jpg is deleted. The hidden
	        // .frame0.jpg starts with a dot, so it is kept.
	        FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	            return name.matches("frame.*\\.jpg");
	            }
	        };
	        for ( File file2 : capturedDir.listFiles(filter) )
	        {
	            if ( !file2.delete() )
	            {
	                System.err.println("Can't remove " + file2.getAbsolutePath());
	            }
	        }
	        
			setContentView(R.layout.activity_main);
			
			startAppAd.showAd();
			startAppAd.loadAd();
			
	        filterList = (HorizontalScrollView) findViewById(R.id.hsv);
			filterList.setVisibility(View.GONE);			
			
			/* Output Image SurfaceView */
			outputImageView = (ImageView) findViewById(R.id.outputImageView);

			/* Time */
			timeElap=0;
			FPSLabel    = (TextView)findViewById(R.id.FPS);
			RECLabel    = (TextView)findViewById(R.id.REC);
			FPSLabel.setText("00 : 00");
			RECLabel.setText("Ready");
			countDown = new CountDown();
			countDown.setTvTime(FPSLabel);
			countDown.setOnTickListener(increaseTime);			
			
			/* Initialize the camera */
			camera = Camera.open(0);
			// The camera is held only long enough to read and negotiate the parameters. It is
			// released below, and surfaceCreated opens it again for the preview.
			params = camera.getParameters();
			/* Pick the supported preview size closest to 640x480 pixels */
			int ResCropW = 640; int ResCropH = 480;
			int DesiredResolution = ResCropW*ResCropH;
			// Starts from the camera's current size, so a supported size replaces it only when
			// strictly closer in area. For example, against 307200 pixels, 720x480 (345600)
			// differs by 38400 and 352x288 (101376) by 205824, so 720x480 is kept.
			int CloesestValueDiff = Math.abs(params.getPreviewSize().width*params.getPreviewSize().height - DesiredResolution); 
	        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
	        for (int idx = 0; idx < sizes.size(); ++idx) {
	            Camera.Size ss = sizes.get(idx);
	            int ValueDiff = Math.abs(ss.width*ss.height - DesiredResolution); 
	            if(ValueDiff<CloesestValueDiff)
	            {
	            	CloesestValueDiff = ValueDiff;
	            	// Only pixel count is compared, so sizes with equal area but different aspect
	            	// ratios count as equally close, and the first of them wins.
	            	params.setPreviewSize(ss.width, ss.height);
	            }            	
	        }
			
			params.setPreviewFormat(ImageFormat.NV21);
			params.setPreviewFrameRate(25);
			camera.setParameters(params);
			// Reread so the check and the sizes below reflect what the driver accepted rather than
			// what was requested.
			params = camera.getParameters();
			
			// Only logged. The YUV allocation below is typed as NV21 either way.
			if (params.getPreviewFormat()!=ImageFormat.NV21) {
				Log.i("CameraRenderscript", "params.getPreviewFormat()!=ImageFormat.NV21 params.getPreviewFormat()="+params.getPreviewFormat());
			}

			imageWidth = params.getPreviewSize().width; 	
			imageHeight = params.getPreviewSize().height;
	
			camera.release();
			camera = null;

			/* Create RGBA Bitmap to display */
			outputBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
					
			/* Initialize the RenderScript */
			rs = RenderScript.create(this);
			
			/* Create instances of our RenderScript scripts */
			script = new ScriptC_process(rs);
			filter2 = new ScriptC_filter2(rs);
			filter3 = new ScriptC_filter3(rs);
			filter4 = new ScriptC_filter4(rs);
			custom_filter = new ScriptC_custom_filter(rs);
			
			/* Create the input, output, and blur allocations of the script */
			allocationOut = Allocation.createFromBitmap(rs, outputBitmap);
			// Same RGBA type and size as the output. allocationIn receives the converted frame and
			// allocationBlur the blurred one.
			allocationIn = Allocation.createTyped(rs, allocationOut.getType(), Allocation.USAGE_SCRIPT);		    
			allocationBlur = Allocation.createTyped(rs, allocationOut.getType(), Allocation.USAGE_SCRIPT);
			
			/* Create the YUV type for the input allocation */
			Type.Builder typeYUV = new Type.Builder(rs, Element.createPixel(rs, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
			typeYUV.setYuvFormat(android.graphics.ImageFormat.NV21);		  		
			// Sized to the preview so that copyFrom in onPreviewFrame takes one whole NV21 frame.
			allocationYUV = Allocation.createTyped(rs, typeYUV.setX(imageWidth).setY(imageHeight).create(), Allocation.USAGE_SCRIPT);
			
			/* Create intrinsic support functions for the scripts (RenderScript has a library of support functions) */
			intrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
			intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			// Blur radius in pixels, applied before every filter.
			intrinsicBlur.setRadius(2f);
			
			/* initially set the script input to be the output from the Blur intrinsic */
			script.set_imageWidth(imageWidth);
			script.set_imageHeight(imageHeight);
			filter2.set_imageWidth(imageWidth);		
			filter2.set_imageHeight(imageHeight);
			
			filter3.set_imageWidth(imageWidth);
			filter3.set_imageHeight(imageHeight);
			
			filter4.set_imageWidth(imageWidth);
			filter4.set_imageHeight(imageHeight);
			
			custom_filter.set_imageWidth(imageWidth);
			custom_filter.set_imageHeight(imageHeight);
			custom_filter.set_rR(rRint);
			custom_filter.set_gR(gRint);
			custom_filter.set_bR(bRint);
			
			// Each script also gets the blurred frame as a global buffer, in addition to receiving
			// it as the forEach input.
			script.set_RGBABuffer(allocationBlur);
			filter2.set_RGBABuffer(allocationBlur);
			filter3.set_RGBABuffer(allocationBlur);
			filter4.set_RGBABuffer(allocationBlur);
			custom_filter.set_RGBABuffer(allocationBlur);			
			
			/* Input - Camera SurfaceView */
			surView = (SurfaceView)findViewById(R.id.inputSurfaceView);        
			surHolder = surView.getHolder();
			// Pins the surface buffer to the preview size. surfaceCreated and surfaceChanged set
			// it again.
			surHolder.setFixedSize(imageWidth, imageHeight);
			// Makes this activity receive surface callbacks, and those callbacks open and release
			// the camera.
			surHolder.addCallback(this);
			
			/* Filter Button */
			ImageButton filterBtn = (ImageButton) findViewById(R.id.filterBtn);
			
			filterBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if(!filterBtnFlag){
						filterList.setVisibility(View.VISIBLE);
						filterBtnFlag = true;
						}
						else{
							filterList.setVisibility(View.GONE);
							filterBtnFlag = false;
							}
					}
				});
			
			ImageButton filter0 = (ImageButton) findViewById(R.id.filter0);
			
			// Button ids and effect values do not line up: filter3 selects 2 and filter4 selects
			// 3.
			filter0.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
			            ApplyEffect = 0;
				}
				});
			
			ImageButton filter1 = (ImageButton) findViewById(R.id.filter1);
			
			filter1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					ApplyEffect = 1;
				}
				});
			
			ImageButton filter3 = (ImageButton) findViewById(R.id.filter3);
			
			filter3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
			           ApplyEffect = 2;
				}
				});
			
			ImageButton filter4 = (ImageButton) findViewById(R.id.filter4);
			
			filter4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
			           ApplyEffect = 3;
				}
				});
			
			ImageButton customFilter = (ImageButton) findViewById(R.id.customFilter);
			
			customFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
				    ApplyEffect = 4;
				    // Choosing the custom filter also opens the dialog, which reports back through
				    // changingRGB, changedRGB and dismissChangeRGB.
				    customeRGB RGB_setting_Dialog = new customeRGB(ctx, changingRGB, changedRGB, dismissChangeRGB);
			        RGB_setting_Dialog.show();
				}
				});
			
			/* Start Button */
			buttonClick = (ImageButton) findViewById(R.id.btnCapture);
			buttonClick.setImageResource(R.drawable.start_capturebtn);
			onCapture = true;
			
			buttonClick.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				
				// A click while recording stops it and encodes the frames. Otherwise the click
				// starts a recording.
				if(recording==true){
					recording = false;
					buttonClick.setImageResource(R.drawable.start_capturebtn);
					Log.v(TAG,"Recording Stopped");
					
					// Indeterminate dialog shown while the worker thread runs ffmpeg. The thread
					// dismisses it at the end, whether the encode succeeds or fails.
					final ProgressDialog ringProgressDialog = ProgressDialog.show(ctx, "Please wait ...", "Encode and store video ...", true);
		                ringProgressDialog.setCancelable(true);
		      
		                // Encoding runs off the main thread. Results return to the main thread
		                // only through shareMenu and encodeFailed.
		                new Thread(new Runnable() {
		                    @Override
		                    
		                    public void run() {
		                        try 
		          
		                        {
		                        	countDown.cancel();
		          				// The preview stays halted during encoding, and resumCamera
		          				// restarts it.
		          				camera.stopPreview();
		          					Process ffmpegProcess = null;                    					
		          					videoFileName = getOutputMediaFile();
		          			
		                            try {
										// Input rate is frames written divided by elapsed seconds
										// in integer arithmetic, e.g. 120 frames over 10 s gives
										// -r 12 and 25 over 2 s gives 12. Math.max keeps the
										// divisor at least 1 when recording stops before the first
										// tick.
										String[] ffmpegCommand = new String[] {
												"/data/data/com.brabefen.oldfilmcam2/ffmpeg",
												"-r", Integer.toString(fileCount/Math.max(timeElap, 1)), "-b", "5000000", "-vcodec", "mjpeg", "-preset",
												"ultrafast", "-i", Environment.getExternalStorageDirectory().getPath() + "/Old_Film_Camera/frame_%05d.jpg", videoFileName
										};
										// Merging stderr into stdout lets one reader drain all of
										// ffmpeg's output, so the process is not left blocked on
										// an unread pipe.
										ProcessBuilder builder = new ProcessBuilder(ffmpegCommand)
												.redirectErrorStream(true);
										ffmpegProcess = builder.start();
										
										BufferedReader reader = new BufferedReader(new InputStreamReader(
												ffmpegProcess.getInputStream()));
										Log.v(TAG,"***Starting FFMPEG***");
										String line;
										// readLine returns null only when ffmpeg closes its
										// output, so this loop lasts about as long as the encode.
										while (true) {
											line = reader.readLine();
											if (line == null)
											break;
											Log.v(TAG,"***" + line + "***");
											}

										Log.v(TAG,"***Ending FFMPEG***");
										// A failed encode keeps the frames and shows no done dialog.
										if (ffmpegProcess.waitFor() != 0)
											throw new IOException("ffmpeg exited with " + ffmpegProcess.exitValue());
										// Keep the first frame as the video thumbnail
										File oldFrame = new File(savePathStr +"/frame_00000.jpg");
										newFrame = new File(savePathStr +"/.frame0.jpg");
										// Renamed before the cleanup below, because the leading
										// dot keeps the thumbnail out of the frame.*\.jpg filter.
										oldFrame.renameTo(newFrame);
										
										File capturedDir = new File(savePathStr);
										FilenameFilter filter = new FilenameFilter() {
									        public boolean accept(File dir, String name) {
									            return name.matches("frame.*\\.jpg");
									        }
										};
									        // Removes every remaining frame so the next recording
									        // starts with an empty sequence at frame_00000.
									        for ( File file2 : capturedDir.listFiles(filter) )
									        {
									            if ( !file2.delete() )
									            {
									                System.err.println("Can't remove " + file2.getAbsolutePath());
									            }
									        }
										// Posted rather than called, because the dialog has to be
										// created on the main thread.
										shareMenu.sendEmptyMessage(0);
										
									} catch (IOException e) {
										encodeFailed.sendEmptyMessage(0);
										e.printStackTrace();
									}
		          							
		          					// Stays null if the process never started, for example when
		          					// start threw.
		          					if (ffmpegProcess != null)
		          						ffmpegProcess.destroy();
		          				
		                        } 
		                		
		                        catch (Exception e)
		          				{
		          					// Catches failures outside the ffmpeg block, such as the
		          					// camera calls above, and reports them the same way.
		          					encodeFailed.sendEmptyMessage(0);
		          					e.printStackTrace();
		          				}
		          			// ProgressDialog.dismiss is called from this worker thread once
		          			// everything above has finished.
		          			ringProgressDialog.dismiss();
		          			
		                    }
		                }).start();		                
			}				
			else{
				recording = true;
				// Starts the timer that increaseTime keeps ticking. From now on, onPostExecute
				// writes every processed frame.
				countDown.tick();
				buttonClick.setImageResource(R.drawable.stop_capturebtn);
				Log.v(TAG,"Recording Started");
				
				}
			}
		
		});
			             
		}
    
	    /**
	     * Reopens the camera that onCreate or surfaceDestroyed released, reapplies the negotiated
	     * params and sends frames to onPreviewFrame. Both timestamps are reset so the first
	     * interval does not include the time since onCreate.
	     */
	    @Override
	    public void surfaceCreated(SurfaceHolder surfaceHolder) {	        
	        try {
	        	prevFrameTimestampProcessed = System.nanoTime();
	        	prevFrameTimestampCaptured  = prevFrameTimestampProcessed;
	        
	            camera = Camera.open(0);
	            
	            surHolder.setFixedSize(imageWidth, imageHeight);
	            // Reusing params keeps the preview size that the bitmap and allocations were built
	            // for.
	            camera.setParameters(params);
	            	            

	            camera.setPreviewCallback(this);
	            camera.setPreviewDisplay(surfaceHolder);
	            camera.startPreview();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        Log.v(TAG,"surfaceCreated");
	    }	    
	    
	    /**
	     * Called immediately before a surface is being destroyed. After returning from this call, you should no longer try to access this surface.
	     *
	     *surfaceHolder - The SurfaceHolder whose surface is being destroyed.
	     */
	 
	    @Override
	    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	        // The callback is cleared before release so no frame arrives for a released camera.
	        // resumCamera checks for the null left behind.
	        camera.stopPreview();
	        camera.setPreviewCallback(null);
	        camera.release();
	        camera = null;
	    }
	 
	    
	    
	    /**
	     * Called as preview frames are displayed.  
	     * These frames are encoded in the YUV color space.
	     * 
	     * This callback is invoked on the event thread open(int) was called from.
	     * 
	     * ARGUMENTS:
	     * byte[] data      - the contents of the preview frame.
	     * Camera camera    - the Camera service object.
	     */
	     

	     @Override
	     public void onPreviewFrame(byte[] data, Camera cameraObject) {
	    	 
	    	 long curFrameTimestamp = System.nanoTime();
	    	 // Average processed frame rate from the smoothed interval. Before the first processed
	    	 // frame the average is 0, the division gives infinity, and the catch-up below is
	    	 // skipped.
	    	 double AverFPS = 1.0e9/frameDurationAverProcessed;
	    	 long frameDurationProcessed = curFrameTimestamp-prevFrameTimestampProcessed;	    
	    	 long frameDurationCaptured = curFrameTimestamp-prevFrameTimestampCaptured;
	    	 frameDurationAverCaptured += (frameDurationCaptured-frameDurationAverCaptured)*blendFactor;  
	    	 prevFrameTimestampCaptured = curFrameTimestamp;
	    	 // Target interval for twelve processed frames per second, about 83,333,333 ns.
	    	 double frameDurationT = 1000*1000*1000/12.0;
	    	 // When output falls below 12 fps, the target is shortened by the average capture
	    	 // interval so that a frame one capture earlier qualifies. For example, with 40 ms
	    	 // captures the target drops from about 83.3 ms to 43.3 ms.
	    	 if(AverFPS<12)
	    		 frameDurationT = frameDurationT-frameDurationAverCaptured;
	    		 		    	

    		    // A frame is taken only when no task is running and at least the target interval
    		    // has passed since the last processed frame. Other frames are dropped, and
    		    // copyFrom happens only here so the YUV buffer is not replaced mid-task.
    		    if (!RenderScriptIsWorking && !(frameDurationProcessed < frameDurationT))
    		    {
    		    	RenderScriptIsWorking = true;
    		    	allocationYUV.copyFrom(data);	    		    	
    		    	// The empty array is ignored. The task reads allocationYUV and ApplyEffect
    		    	// directly.
    		    	new ProcessData().execute(new byte[][] {});	    		    	
    		    	prevFrameTimestampProcessed = curFrameTimestamp;
					// Only accepted frames update this average, so it follows the output rate
					// rather than the camera rate.
					frameDurationAverProcessed += (frameDurationProcessed-frameDurationAverProcessed)*blendFactor;
    		    }
	    			    		    		 		    	
	     }	     

		@Override
		 public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, int paramInt3)
		 {
			// Keeps the surface at the preview size, whatever size the layout reports.
			surHolder.setFixedSize(imageWidth, imageHeight);
		 }	
	     
	     /**
	      * Runs one filter pass off the main thread and publishes it on the main thread. It shares
	      * the activity's allocations and bitmap, and RenderScriptIsWorking keeps a second task
	      * from starting while it runs.
	      */
	     private class ProcessData extends AsyncTask<byte[], Void, Boolean> {	 
	    	/**
	    	 * Total nanoseconds for the pass including the copy back, read in onPostExecute. The
	    	 * float of the same name inside each branch is a separate local, in milliseconds.
	    	 */
	    	long RenderScriptTime;  
	    	
	        protected Boolean doInBackground(byte[]... params) {	   
	            long rsStart = System.nanoTime();	                                             
	    		  // Every branch runs the same chain: NV21 to RGBA into allocationIn, blur into
	    		  // allocationBlur, the chosen script from allocationBlur into allocationOut, then
	    		  // rs.finish, which waits for all of it before timing.
	    		  if(ApplyEffect==0)
	                {
	        		long time_1 = System.nanoTime();
	        		
	                intrinsicYuvToRGB.setInput(allocationYUV);
	                intrinsicYuvToRGB.forEach(allocationIn);         
	                intrinsicBlur.setInput(allocationIn);
	                intrinsicBlur.forEach(allocationBlur);        
	                script.invoke_update_state();
	                script.forEach_filter(allocationBlur, allocationOut);
	                rs.finish();
	                
	        		long time_2 = System.nanoTime();	
	        		float RenderScriptTime = (time_2-time_1)/1e6f;
	        		Log.i("RenderScript Camera","RS time: "+RenderScriptTime+" ms");	        		 
	                }   
		    		 else if(ApplyEffect==1){
		                   long time_1 = System.nanoTime();	                    
		                   intrinsicYuvToRGB.setInput(allocationYUV);
		                   intrinsicYuvToRGB.forEach(allocationIn);          
		                   intrinsicBlur.setInput(allocationIn);
		                   intrinsicBlur.forEach(allocationBlur);       
		                   filter2.invoke_update_state();
			               filter2.forEach_filter(allocationBlur, allocationOut);
		                   rs.finish();

			                long time_2 = System.nanoTime();	
			                float RenderScriptTime = (time_2-time_1)/1e6f;
			                Log.i("RenderScript Camera","RS time: "+RenderScriptTime+" ms");		               
		    		 	}   
		    		 else if(ApplyEffect==2){
		    			 long time_1 = System.nanoTime();
		                 
		                 intrinsicYuvToRGB.setInput(allocationYUV);
		                 intrinsicYuvToRGB.forEach(allocationIn);          
		                 intrinsicBlur.setInput(allocationIn);
		                 intrinsicBlur.forEach(allocationBlur);       
		                 filter3.invoke_update_state();
			             filter3.forEach_filter(allocationBlur, allocationOut);
		                 rs.finish();	                

		                long time_2 = System.nanoTime();	
		                float RenderScriptTime = (time_2-time_1)/1e6f;
		                Log.i("RenderScript Camera","RS time: "+RenderScriptTime+" ms");		               
		    		 	}		                
		    		 else if(ApplyEffect==3){
						long time_1 = System.nanoTime();
		                 
		                 intrinsicYuvToRGB.setInput(allocationYUV);
		                 intrinsicYuvToRGB.forEach(allocationIn);          
		                 intrinsicBlur.setInput(allocationIn);
		                 intrinsicBlur.forEach(allocationBlur);       
		                 filter4.invoke_update_state();
			             filter4.forEach_filter(allocationBlur, allocationOut);
		                 rs.finish();
	 		    			    		                

		                long time_2 = System.nanoTime();	
		                float RenderScriptTime = (time_2-time_1)/1e6f;
		                Log.i("RenderScript Camera","RS time: "+RenderScriptTime+" ms");		               
		    		 	}
		    		 else if(ApplyEffect==4){
		    			 /////////// customerized_RGB ///////////
		    			 
		    			 long time_1 = System.nanoTime();
		                 
		                 intrinsicYuvToRGB.setInput(allocationYUV);
		                 intrinsicYuvToRGB.forEach(allocationIn);		                 
		                 intrinsicBlur.setInput(allocationIn);
		                 intrinsicBlur.forEach(allocationBlur);		                 
		                 custom_filter.invoke_update_state();
			             custom_filter.forEach_filter(allocationBlur, allocationOut);
		                 rs.finish();
	 		    			    		                

		                long time_2 = System.nanoTime();	
		                float RenderScriptTime = (time_2-time_1)/1e6f;
		                Log.i("RenderScript Camera","RS time: "+RenderScriptTime+" ms");		               
		    		 	}		    		 		    		 		   
		        
	            long time_1= System.nanoTime();		                                          

	            // Copies the script output into outputBitmap, which allocationOut was created
	            // from. Without this step the view and the JPEG would show the previous pixels.
	            allocationOut.syncAll(Allocation.USAGE_SHARED);		            

	            long time_2= System.nanoTime();		            		     

	            float copyTime = (time_2-time_1)/1e6f;
	            Log.i("RenderScript Camera","Copy time: "+copyTime+" ms");
	            
	            RenderScriptTime = time_2-rsStart;
	            	            	          
	            return true;	            
	        }	        
	       

	            
	        protected void onPostExecute(Boolean bool) {
	        	
	            // Blends this pass's duration into the RenderScript average with the same 0.05
	            // weight.
	            frameDurationAverRenderScript += (RenderScriptTime-frameDurationAverRenderScript)*blendFactor;
	            	
	            // The same bitmap object is set on every frame, and invalidate asks the view to
	            // draw its new contents.
	            outputImageView.setImageBitmap(outputBitmap);
	            outputImageView.invalidate();

	            // Lets onPreviewFrame accept the next camera frame.
	            RenderScriptIsWorking = false;
	    	        
                if(recording==true){	                 
	               // Files run frame_00000.jpg, frame_00001.jpg and so on, the sequence ffmpeg's
	               // %05d pattern expects. The stop thread later turns frame_00000 into the
	               // thumbnail.
	               formattedFileCount = fileCountFormatter.format(fileCount);
	               jpegFile = new File( Environment.getExternalStorageDirectory().getPath() + "/Old_Film_Camera/frame_" + formattedFileCount + ".jpg" );

	               
	               fileCount++;               
	               // JPEG quality on a 0 to 100 scale. A low value keeps each per-frame write
	               // small.
	               int quality = 35;
	               try {
	               fos = new FileOutputStream( jpegFile );
	              } catch (FileNotFoundException e) {
	               e.printStackTrace();
	               // The frame is skipped and its number given back, so the sequence has no gap.
	               fileCount--;
	               return;
	              }	               
	              bos = new BufferedOutputStream(fos);
	              outputBitmap.compress( Bitmap.CompressFormat.JPEG, quality, fos);
                  try {
		               bos.flush();
		            } catch (IOException e) {
		               e.printStackTrace();
		            }
	              try {
		               // Closing the buffered stream also closes fos underneath it.
		               bos.close();
		            } catch (IOException e) {
	                       e.printStackTrace();
	                   }
                }		
	    	}	    		  	
	    }
	    
	    @Override
	    public void onBackPressed() {
	             // Gives the ad object the back press first, then lets the activity handle it
	             // normally.
	             startAppAd.onBackPressed();		            
	             super.onBackPressed();
	            
	    }
		  /**
		   * Forwards the pause to the ad object after the activity's own handling.
		   */
		  @Override
		   public void onPause()
		   {
		       super.onPause();
		       startAppAd.onPause();
		   }

		   /**
		    * Forwards the resume to the ad object after the activity's own handling.
		    */
		   @Override
		   public void onResume()
		   {
		       super.onResume();
		       startAppAd.onResume();
		   }
		   
		   /**
		    * Names the video by local time down to the second in yyyyMMdd_HHmmss form, inside
		    * savePathStr.
		    */
		   private static String getOutputMediaFile() {
		        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		        return savePathStr + "/VID_"+ timeStamp + ".mp4";
		    }
		   
		   
		   /**
		    * Registers the video with MediaStore to obtain a content Uri, then returns a send
		    * intent bound to the first activity whose package or class name contains type. It
		    * returns null when none matches or when no activity handles video/mp4.
		    */
		   private Intent getShareIntent(String type, String subject, String text) 
		   {
		       boolean found = false;   
		       Intent share = new Intent(android.content.Intent.ACTION_SEND);

		       share.setType("video/mp4");  

		       // gets the list of intents that can be loaded.
		       List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(share, 0);
		               System.out.println("resinfo: " + resInfo);
		       // The row points MediaStore at the file by path (DATA), with its MIME type and the
		       // time added in seconds.
		       ContentValues content = new ContentValues(4);
		       
		       content.put(
		               MediaStore.Video.VideoColumns.DATE_ADDED,
		               System.currentTimeMillis() / 1000);
		        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

		        content.put(
		               MediaStore.Video.Media.DATA,
		               videoFileName);
		    
		       ContentResolver resolver =getBaseContext().getContentResolver();
		        // Inserted on every call, including calls that end up returning null.
		        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		       if (!resInfo.isEmpty())
		       {
		           for (ResolveInfo info : resInfo) 
		           {
		               // Matching is a substring test on lowercased names, so type has to be
		               // lowercase to match.
		               if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) 
		               {
		                   share.putExtra(Intent.EXTRA_SUBJECT, subject);
		                   share.putExtra(android.content.Intent.EXTRA_STREAM,uri);
		                   share.setPackage(info.activityInfo.packageName);
		                   found = true;
		                   break;
		               }
		           }

		           if (!found)
		               return null;

		           return share;
		       }
		       return null;
		   }
		   /**
		    * Returns true when the package manager knows the package name. NameNotFoundException
		    * means it is not installed.
		    */
		   private boolean appInstalledOrNot(String uri) 
		   {
		   	PackageManager pm = getPackageManager();
		       boolean app_installed = false;
		       try 
		       {
		           pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
		           app_installed = true;
		       }
		       catch (PackageManager.NameNotFoundException e) 
		       {
		           app_installed = false;
		       }
		          return app_installed ;
		   }
}
