/*
 * Runs the full-screen gifting screen, which switches between two views: a scrollable list of
 * campaign images and, after one is tapped, that campaign's image with a code field and a redeem
 * button. Other classes post results to the static uiHandler, whose what codes make the activity
 * finish (0), toast and return to the list (2), show a closing alert (3), redraw (4), toast an
 * error (5) or scroll (6). currDisplayUI and curCampaign record which view is shown and for which
 * campaign. codeBtn, ctlEdit and downloadingBar are built once in onCreate and moved between
 * layouts, so ClearOldLayout must detach them before each redraw.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GiftingActivity extends Activity  {
	
	public static final XLogger log = XLoggerFactory.getXLogger(Gifting.class);
	
	/**
	 * Set by OnButtonClick, read by the redeem click and by UpdateUI, and cleared when Back leaves
	 * the input view; being static, it outlives the activity instance.
	 */
	public static Campaign.Data curCampaign = null;
	/**
	 * Rebuilt on every DrawCampaignList; the D-pad handler and message 6 scroll whichever instance
	 * was drawn last.
	 */
	static ScrollView scroll;
	
	/**
	 * Screen size in pixels, measured in onCreate and on configuration changes; every image width,
	 * margin and field height below is derived from it.
	 */
	Point screenSize = new Point();
	/**
	 * Empty until the first DrawCampaignList, then "CampaignList" or "Campaign"; UpdateUI and the
	 * Back key branch on it, and an empty value makes UpdateUI do nothing.
	 */
	String currDisplayUI = "";
	/**
	 * Points to the newest instance's handler, so other classes can post UI messages to whichever
	 * activity was created last. A destroyed instance's handler drops them.
	 */
	public static Handler uiHandler = null;
	/**
	 * Id 69 is referenced by the RelativeLayout rules that place codeBtn to its right.
	 */
	EditText ctlEdit;
	Button codeBtn;
	TextView titleTV;
	

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posted the
	 * message.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// A reply that arrives after the screen closed has no window to act on.
			if (isDestroyed()) {
				return;
			}
			if (msg.what == 0) {
                // ab close view
				finish();
			
			} else if (msg.what == 2) {
                // msg.obj holds a string resource name, not display text; its text is used as a
                // format for arg2, so a text containing "%d" with arg2 = 50 yields "50" in its
                // place.
                String message = GiftingActivity.this.getResourceString((String) msg.obj);
                
                int amount = msg.arg2;
                
                String m = String.format(message, amount);
                ShowError_impl(m);

                // Undoes the disable done in the redeem click, so another code can be entered.
                codeBtn.setEnabled(true);
                
                // clear the EditText               
                ctlEdit.setText("");
                
                // ab redraw page, return to campaigns 
                DrawCampaignList();
                
            } else if (msg.what == 3) {

                String errorMsg = GiftingActivity.this.getResourceString((String) msg.obj);
                ShowErrorAlert(errorMsg);
                
            
            } else if (msg.what == 4) {
            // ab update UI if resized
                UpdateUI();
            
            
            } else if (msg.what == 5) {

                String errorMsg = GiftingActivity.this.getResourceString((String) msg.obj);
                ShowError_impl(errorMsg);
            
                codeBtn.setEnabled(true);
                
            
            } else if(msg.what == 6) {
            	// Same 40 px step as the D-pad down key.
            	scroll.scrollBy(0, +40);
            }
            super.handleMessage(msg);
		}
	};
		
	private ProgressBar downloadingBar = null;
	private Campaign campaign = null;
	private Redeem redeem = null;

	// check if the device is a tablet
	public  boolean isTablet(Context context) {
		// xlarge or large counts as a tablet.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// Only the size bits of screenLayout are compared; large or xlarge counts as a tablet,
		// which raises title text from 20 to 28.
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

		return (xlarge || large);
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// The newest instance takes over the shared handler, so messages from earlier instances'
		// requests also arrive here.
		uiHandler = mainHandler;
		
		
        // Measured before any drawing because drawCampaign and DrawCampaignWithInput scale images
        // from it.
        Display d = getWindowManager().getDefaultDisplay();
        screenSize = getDisplaySize(d);
        
	    downloadingBar = new ProgressBar(this);
        downloadingBar.setIndeterminate(true); 

        // The list drawn at the end of onCreate shows whatever campaign data exists at that
        // moment, with the progress overlay while isDownloading() is true.
        campaign = new Campaign(this);
        campaign.QueryCampaigns();

        redeem = new Redeem(this);
        
        codeBtn = new Button(this);
        codeBtn.setText(getResourceString("gifting_redeem"));
        codeBtn.setId(79);
        codeBtn.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
            // do Redeem
      			redeem.sendActiveCode(ctlEdit.getText().toString(), curCampaign.id);
            
      			// Stays disabled until a message 2 or 5 re-enables it, blocking repeat submissions
      			// of the same code.
      			codeBtn.setEnabled(false);
            
            // hide soft-keyboard - 
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(ctlEdit.getWindowToken(), 0);
      		}
        });
        
        ctlEdit = new EditText(this);
    	ctlEdit.setInputType(InputType.TYPE_CLASS_TEXT);
    	ctlEdit.setId(69);
        
        DrawCampaignList();
	}
	
	@Override
	public void onDestroy() {
		log.entry();
		
		super.onDestroy();
		 
		// Gifting must still be initialized here; its onCloseGifting throws IllegalStateException
		// otherwise.
		Gifting.onCloseGifting();
	}
	

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
			  
		 Point newSize = new Point();
	     Display d = getWindowManager().getDefaultDisplay();
	     newSize = getDisplaySize(d);
	
	     // Redraws only on a real size change, e.g. rotation turning 1080x1920 into 1920x1080;
	     // other configuration changes keep the current views.
	     if(!newSize.equals(screenSize)) {
	        screenSize = newSize;
	        
	        UpdateUI();
	     }
	    }    

		public boolean onKeyDown(int keyCode, KeyEvent event) {

			boolean ret = false;

	     switch(keyCode) {
	     // Back: on the input view it returns to the list and consumes the event; on
	     // the list it falls through to the default back handling.
	     case KeyEvent.KEYCODE_BACK:
	     // back pressed
	         if(currDisplayUI.equals("Campaign")) {
	             // show campaign list again
	        	 
	        	 	// ab reset current shown campaign data as well 
	        	 	DrawCampaignList();
	        	 	// Cleared after the list is redrawn; the list view never reads curCampaign.
	        	 	curCampaign = null;
	        	 	
	        	 ret = true;
	         }
	         
	         break;

	        // D-pad down scrolls the list 40 px. Pressed on the input view, it uses the
	        // ScrollView from the last list draw.
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	     	scroll.scrollBy(0, +40);

	    	 ret = true;
	     	break;
	           
	        default:
	         break;
	           
	     }

	     // A consumed key returns true without the default handling, so Back on the input view
	     // does not close the activity, while Back on the list falls through to it.
	     return ret || super.onKeyDown(keyCode, event);
	}
	
	void drawCampaign(LinearLayout layoutRoot, Campaign.Data cd) {
		
		Bitmap bmp = cd.bmpSmall;
    	
        TextView valueTV = new TextView(this);
        
        int campaignTargetWidth;
        int campaignTargetHeight;
        // scale the image to 80% of the screen width

        	campaignTargetWidth = (int)(screenSize.x * 0.80);
        	// Height keeps the bitmap's aspect ratio: on a 1080 px wide screen the width is 864, a
        	// 400x200 bitmap becomes 864x432, and the margin below is (1080 - 864) / 2 = 108 on
        	// each side.
        	campaignTargetHeight = (int)((float)campaignTargetWidth * (float)bmp.getHeight() / (float)bmp.getWidth());

        	// center it horizontally
        	int margin = (screenSize.x - campaignTargetWidth)/2;

        	bmp = Bitmap.createScaledBitmap(bmp, campaignTargetWidth, campaignTargetHeight, true);

        	LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
        			bmp.getWidth(), 
        			bmp.getHeight()+10);
        	
        	btnParams.setMargins(margin, 0, margin, 0);
        	
        	BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
            
            final ImageButton b = new ImageButton(this);

            b.setLayoutParams(btnParams);
            b.setImageDrawable(bd);
            b.setBackgroundColor(Color.TRANSPARENT); 
            // The campaign id becomes the view id so OnButtonClick can map the click back to its
            // campaign.
            b.setId((int)cd.id);
            
         // ab add a callback for a button click 
      		b.setOnClickListener(new View.OnClickListener() {
      	
		      		public void onClick(View v) {
		      		// on click
		      		OnButtonClick(v.getId() );
		      		}
      			}); 
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

        // endTime is treated as seconds; 1000L makes the product a long before it is formatted as
        // milliseconds.
        String t2 = dateFormat.format(cd.endTime*1000L);
        
        String message = getResourceString("gifting_expire");

        String m = String.format(message, t2);
        
        valueTV.setText(m);
        valueTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        valueTV.setGravity(Gravity.CENTER);
        valueTV.setTextSize(15);
     
     	// Adds one full line height as extra spacing, roughly doubling the line gap.
     	valueTV.setLineSpacing(valueTV.getLineHeight(), 1.0f);
        
     	// set focus change listener to create a zoom effect
     	b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {       			
          	  	
          	  // Enlarges the focused image by 10% so the D-pad selection is visible.
          	  if (hasFocus){
          		  b.setScaleX(1.1f);
                  b.setScaleY(1.1f);     
          	  } else {
          		  b.setScaleX(1.0f);
                  b.setScaleY(1.0f);     
          	  }

            }
        });

        // An empty TextView serves as a spacer above each campaign image.
        layoutRoot.addView(new TextView(this));
        layoutRoot.addView(b);
        layoutRoot.addView(valueTV);
        
        // request focus for each layoutRoot adding
       if(!layoutRoot.hasFocus()) {
    	   layoutRoot.requestFocus();
       }
    }

	private void DrawCampaignList() {
		
		
		// draw a list with available campaigns
		// draw a title, a list of images - buttons, and a set of TextViews with validity info
		log.entry();

		// A view that still has a parent cannot be added to another layout, so the reused views
		// are detached first.
		ClearOldLayout();

		LinearLayout layoutRoot = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
	    layoutRoot.setLayoutParams(params);
	    layoutRoot.setOrientation(LinearLayout.VERTICAL);
		
	    titleTV = new TextView(this);

        titleTV.setTextSize(isTablet(getApplicationContext()) ? 28 : 20);
	    
	    titleTV.setText(getResourceString("gifting_select_campaign"));

        titleTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        titleTV.setGravity(Gravity.CENTER);

        titleTV.setLineSpacing(titleTV.getLineHeight(), 1.0f);
        
        layoutRoot.addView(titleTV);

      
        LinearLayout layoutScroll = new LinearLayout(this);
		layoutScroll.setLayoutParams(params);
		layoutScroll.setOrientation(LinearLayout.VERTICAL);


		// Campaigns without a small bitmap are skipped; with no data only the title and an empty
		// scroll area appear.
		if(campaign.data != null) {
			for(int i=0; i<campaign.data.length; i++) {
	
				if(campaign.data[i].bmpSmall != null)
					drawCampaign(layoutScroll, campaign.data[i]);
			}
		}
		
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
		
        scroll = new ScrollView(getApplicationContext());
		scroll.setLayoutParams(scrollParams);
		scroll.addView(layoutScroll);

		layoutRoot.addView(scroll);

		setContentView(layoutRoot);
		
		// The spinner is added as a second content view sized to the whole screen, on top of the
		// list.
		if(campaign == null || campaign.isDownloading()) {
			LinearLayout ll = new LinearLayout(this);
			ll.addView(downloadingBar);
			ll.setGravity(Gravity.CENTER);

            getWindow().addContentView(ll, new ViewGroup.LayoutParams(screenSize.x,screenSize.y));
		}
		
		currDisplayUI = "CampaignList";

	}

	/**
	 * Builds a RelativeLayout chain by view id: title (84) at the top, image (80) below it,
	 * ctlEdit below and left-aligned with the image at 3/4 width, and codeBtn to the right of
	 * ctlEdit (69) at 1/4 width.
	 */
	private void DrawCampaignWithInput(Campaign.Data cd)
	{
	// draw the former clicked campaign and give the user an editline to enter the code
		log.entry();
		
		ClearOldLayout();

            Bitmap b = cd.bmpSmall;
            RelativeLayout rootLayout = new RelativeLayout(this);
            
            TextView titleTV = new TextView(this);

		     titleTV.setTextSize(isTablet(getApplicationContext()) ? 28 : 20);
		     
		    titleTV.setText(getResourceString("gifting_input_code"));

	        titleTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	        titleTV.setGravity(Gravity.CENTER);
	     			        
	     	titleTV.setLineSpacing(titleTV.getLineHeight(), 1.0f);

       	titleTV.setId(84);
       	
            RelativeLayout.LayoutParams titleRL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleRL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleRL.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            
            rootLayout.addView(titleTV, titleRL);
            
            int targetWidth = screenSize.x;
       	 	// Scaled to the full screen width at the bitmap's aspect ratio, e.g. a 400x200 bitmap
       	 	// on a 1080 px wide screen becomes 1080x540.
       	 	int targetHeight = (int)((float)b.getHeight() / (float)b.getWidth() * targetWidth);
       	 	
       	 b = Bitmap.createScaledBitmap(b, targetWidth, targetHeight, true);
         
            ImageButton image = new ImageButton(this);
            // Neither clickable nor focusable, so focus goes to the code field instead of the
            // image.
            image.setClickable(false);
            image.setImageDrawable(new BitmapDrawable(getResources(), b));
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setId(80);
            image.setFocusable(false);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(screenSize.x, targetHeight + 10);
            
            lp1.addRule(RelativeLayout.BELOW, 84);   // a unique id, so we do not need <item> or @id/xyz
            lp1.setMargins(0, 0, 0, 20);

            rootLayout.addView(image, lp1);
            
            // height of the textfield depends on the screen size
            int height = (int) (Math.min(screenSize.x, screenSize.y) *  0.11);

            // Field height is 11% of the shorter side, e.g. 118 px for 1080x1920, so it stays the
            // same across rotation.
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(screenSize.x *3/4, height);

            
            lp2.addRule(RelativeLayout.BELOW, 80);
            lp2.addRule(RelativeLayout.ALIGN_LEFT, 80);

            ctlEdit.requestFocus();
            
            rootLayout.addView(ctlEdit, lp2);
           
            // button layout
            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(screenSize.x/4, height);
            
            lp3.addRule(RelativeLayout.ALIGN_TOP, 69);
            lp3.addRule(RelativeLayout.RIGHT_OF, 69);
            
            rootLayout.addView(codeBtn, lp3);
             
            setContentView(rootLayout);
            
            currDisplayUI = "Campaign";
		}
		 
		    
	
		/**
		 * Linear search over campaign.data for the id given to the button in drawCampaign; with no
		 * match nothing happens.
		 */
		private void OnButtonClick(int id)
		{
		// user pressed a button, with id id - thats the id, we set to the button
		// ab find the campaign id 
		
			for(int i=0; i<campaign.data.length; i++) {
				
				if(campaign.data[i].id == id) {
					
					curCampaign = campaign.data[i];
					
					// notify the integrator that a campaign was clicked
					Gifting.onCampaignClicked(campaign.data[i].name);					
					
					// show the former image again - and display the input layout as well
					DrawCampaignWithInput(curCampaign);
	
					break;
				}
			}
		}
		// ------------------//
		private Point getDisplaySize(Display display)
	    {
	        // Display.getSize throws NoSuchMethodError on platforms before it existed, in which
	        // case the older getWidth and getHeight supply the size.
	        Point point = new Point();
	        try
	        {
	            // requires API level 13
	            display.getSize(point);
	        }
	        catch (java.lang.NoSuchMethodError ignore)
	        { // Older device
	            point.x = display.getWidth();
	            point.y = display.getHeight();
	        }
	        return point;
	    }
		 
		/**
		 * Rebuilds the current view from screenSize, keeping the same selected campaign.
		 */
		private void UpdateUI() {
			if(currDisplayUI.equals("CampaignList")) {
		        DrawCampaignList();
			} else if(currDisplayUI.equals("Campaign")) {
		        DrawCampaignWithInput(curCampaign);
			}
		}

		private void ShowError_impl(String strRetCode) {
			
		     Toast toast = Toast.makeText(this, strRetCode,Toast.LENGTH_SHORT);
		     toast.show();
		}

		/**
		 * The first two detaches matter for the list view and the last two for the input view, but
		 * all three run before every redraw.
		 */
		private void ClearOldLayout()
	    {
	        // remove view from parent
	        ViewGroup vg = (ViewGroup)downloadingBar.getParent();
	        
	        if(vg != null)
	        	vg.removeView(downloadingBar);
	        
	        // remove the codeBtn and the ctlEdit from the View
	        vg = (ViewGroup)codeBtn.getParent();

	        if(vg != null)
	        vg.removeView(codeBtn);
	        
	        vg = (ViewGroup)ctlEdit.getParent();

	        if(vg != null)
	        	vg.removeView(ctlEdit);
	    }
		
		private void ShowErrorAlert(String txt)
		{

			// Back while the alert is shown closes both the dialog and the activity, the same
			// outcome as pressing OK.
			AlertDialog alertDialog = new AlertDialog(this){
			
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					boolean handled;
					
			    	if(keyCode == KeyEvent.KEYCODE_BACK) {
			    		dismiss();
			    		GiftingActivity.this.finish();
			    		handled = true;
			    	}
			    	else
			    		handled = super.onKeyDown(keyCode, event);
			    	
			    	return handled;

				}	
		    };
		    
			alertDialog.setMessage(txt);
			alertDialog.setButton(DialogInterface.BUTTON3,"OK", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					 	GiftingActivity.this.finish();
				    }
	        });
			
			 alertDialog.show();

		}
		
		/**
		 * getIdentifier returns 0 when no resource of that name and type exists, and getString(0)
		 * then throws Resources.NotFoundException.
		 */
		private int getResourceID(String name, String type)
		{
		    return  getResources().getIdentifier(name, type, getPackageName());
		}
	    private String getResourceString(String id)
	    {
	        Resources resources = getResources();
	        return resources.getString(getResourceID(id, "string"));
	    }              
}
