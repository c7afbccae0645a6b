package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.ScalingUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The Class CashSaleReceiptView.
 */
public class CashSaleReceiptView extends RelativeLayout {

	/** The context. */
	private Context mContext = null;
	 
	/** Component attributes. */ 
	// No initializer, so a background that View's constructor sets from the layout is kept.
	private Drawable mSignatureReceiptBackGround;  
	private int mReceiptBackGroundColor = Color.WHITE;
	private int mReceiptForeGroundColor = Color.BLACK; 
	private int mSignatureBackGroundColor = Color.BLACK; 
	private int mSignatureForeGroundColor = Color.WHITE;
	private int mSignatureBorderColor = Color.BLACK;
	/**
	 * Field initializers run after the super constructor returns, so getResources() is available
	 * here; defaults are in dp, e.g. at density 2.0 the stroke is 10 px and the text 30 px.
	 */
	private float mSignatureStrokeWidth = 5 * getResources().getDisplayMetrics().density;
	private float mSignatureTextSize =15 * getResources().getDisplayMetrics().density;
	private int mActionBtnViewBackGroundColor = Color.WHITE; 
	private Drawable mActionBtnBackGround = null;
	private int mActionBtnForeGroundColor = Color.WHITE;
	private boolean mIsActionBtnEnable = false;
	private boolean mIsReceiptVisibility = true;
	private boolean mIsSignatureVisibility = true; 

	/** Simple cash-sale response model used to render receipt text. */
	private CashSaleResponseData mCashSaleResponseData = new CashSaleResponseData();

	/** The on click card sale receipt view listener. */
	private OnClickCardSaleReceiptViewListener mOnClickCardSaleReceiptViewListener = null;

	/** The reciept view. (action key window top) */
	private RecieptView mRecieptView = null;
	
	/** The signature view. */
	private SignatureView mSignatureView = null;  

	/** The currency code. */
	private String mCurrencyCode = "INR.";

	/**
	 * Instantiates a new mS signature receipt.
	 *
	 * @param context the context
	 */
	public CashSaleReceiptView(Context context) {
		super(context);
		this.mContext = context; 
		this.initMSSignatureReceipt(null);
	}

	/**
	 * Instantiates a new mS signature receipt.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public CashSaleReceiptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context; 
		this.initMSSignatureReceipt(attrs);
	}

	/**
	 * Instantiates a new mS signature receipt.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public CashSaleReceiptView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.initMSSignatureReceipt(attrs);
	}

 
	/**
	 * Inits the ms signature receipt.
	 *
	 * @param attrs the attrs
	 */
	private void initMSSignatureReceipt(AttributeSet attrs) {
		 
		/** This call is needed for GUI editor(graphical view) to work. (Do not remove)*/
		if (isInEditMode()) return;
		/** To remove listener. */
		this.mOnClickCardSaleReceiptViewListener = null;
		
		/** Default action button background. Has lower priority than the attribute-defined. Note that mActionBtnBackGround should be updated with attribute-defined background.*/
    	GradientDrawable shape = new GradientDrawable();
    	// Corner radius is in raw pixels, not scaled by density.
    	shape.setCornerRadius(8);
    	shape.setColor(Color.BLUE);  
    	mActionBtnBackGround = shape;
    	
    	/** Default component background, unless the layout gave one. */
		if (mSignatureReceiptBackGround == null)
			mSignatureReceiptBackGround = shape;
		
		if (attrs != null)
		//Attribute initialization
		for(int i = 0;i < attrs.getAttributeCount();i++)
		{
		    String attr = attrs.getAttributeName(i);		    
		    // Receive value as its string representation.
		    String val = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", attr);
		    attrs.getAttributeNameResource(i);
		    // Receive value as attribute resource if exist.
		    int value = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", attr, 0);
		    
		    // Attributes from other namespaces, such as android:, give null from the res-auto
		    // lookup above and are skipped.
		    if((val != null) && (attr != null))
		    {
		    	
		    	// Matching is by prefix on the lower-cased name, so any attribute whose name
		    	// starts with one of these keys is handled as that key.
		    	if (attr.toLowerCase().startsWith("component_background"))
		    	{
		    		// A non-zero value means the attribute was a resource reference; otherwise the
		    		// literal string is parsed only when at least 6 characters long, so "#FF0000"
		    		// is used while a short form like "#F00" is ignored and the default kept. A
		    		// malformed long string makes Color.parseColor throw IllegalArgumentException.
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mSignatureReceiptBackGround = getResources().getDrawable(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */  
		    			int color = Color.parseColor(val);
		    			mSignatureReceiptBackGround = new ColorDrawable(color);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("receipt_background_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mReceiptBackGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
			    		mReceiptBackGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("receipt_foreground_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mReceiptForeGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
		    			mReceiptForeGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("receipt_visibility"))
		    	{
		    		// Read by its exact name with a default of false, so a value that cannot be
		    		// read as a boolean hides the receipt.
		    		mIsReceiptVisibility = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "receipt_visibility", false);
		    	}
		    	else if (attr.toLowerCase().startsWith("signature_visibility"))
		    	{
		    		mIsSignatureVisibility = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "signature_visibility", false);
		    	}
		    	else if (attr.toLowerCase().startsWith("signature_background_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mSignatureBackGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
		    			mSignatureBackGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("signature_stroke_width"))
		    	{
		    		// A literal value is taken as raw pixels, not scaled by density like the
		    		// default; a non-numeric string makes Float.parseFloat throw
		    		// NumberFormatException.
		    		mSignatureStrokeWidth = Float.parseFloat(val);
		    	}
		    	else if (attr.toLowerCase().startsWith("signature_foreground_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mSignatureForeGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
		    			mSignatureForeGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("signature_border_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mSignatureBorderColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
		    			mSignatureBorderColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("actionbuttons_view_background"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mActionBtnViewBackGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
			    		mActionBtnViewBackGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("actionbuttons_background"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mActionBtnBackGround = getResources().getDrawable(value);  
		    		}
		    		else if (val.length() >= 6)
		    		{
		    			/** String color. */ 
		    			int color = Color.parseColor(val);
		    			mActionBtnBackGround = new ColorDrawable(color);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("actionbuttons_foreground_color"))
		    	{
		    		if (value != 0)
		    		{
		    			/** Resource color. */
		    			mActionBtnForeGroundColor = getResources().getInteger(value);
		    		}
		    		else if (val.length() >= 6)
		    		{/** String color. */ 
			    		mActionBtnForeGroundColor = Color.parseColor(val);
		    		}
		    	}
		    	else if (attr.toLowerCase().startsWith("actionbuttons_enable"))
		    	{
		    		mIsActionBtnEnable = (value != 0) ? getResources().getBoolean(value) : attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", attr, false);
		    	}
		    	 
		    }
		}
		
		/** Measure the width/height/textSize(s), needed for the objects that will be allocated in the Layout*/ 
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: at density 1.5, 60 dp gives 90.5 and
		// becomes 90 px; 20 dp gives 30 px and 2 dp gives 3 px.
		int height = (int) (60 * scale + 0.5f);
		int actionBtnMapleTextSizePx = (int) (20 * scale + 0.5f);
		int space = (int) (2 * scale + 0.5f);
		
		RelativeLayout mainLayout = new RelativeLayout(mContext);// the main layout will contain the three view: Reciept + Signature + ActionButtons. 
		
		// Implement Receipt background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    	{// Support older SDK.
			mainLayout.setBackgroundDrawable(mSignatureReceiptBackGround);
    	}
    	else
    	{// Support from Android 4.1(JELLY_BEAN).
    		mainLayout.setBackground(mSignatureReceiptBackGround);
    	}
	
		RelativeLayout layoutReceipt = null;
		if (mIsReceiptVisibility)
		{/** Reciept View (Action top) */
			mRecieptView = new RecieptView(mContext);
			// Group receipt in a container for easy input handling.
			layoutReceipt = new RelativeLayout(mContext);
			// Generated ids let the signature container's BELOW and ABOVE rules point at its
			// siblings; a view without an id cannot be referenced by those rules.
			layoutReceipt.setId(Constants.genNewViewId());
			layoutReceipt.addView(mRecieptView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		RelativeLayout signContent = null;
		if (mIsSignatureVisibility)
		{/** Signature View (Action center) */
			mSignatureView = new SignatureView(mContext, null);
			// Group signature in a container for easy input handling.
			signContent = new RelativeLayout(mContext);
			signContent.setId(Constants.genNewViewId());
			signContent.addView(mSignatureView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// Always created, but it gets an id and is added to the layout only when action buttons
		// are enabled; the ABOVE rule below is added under the same condition.
		LinearLayout actionButtons = new LinearLayout(mContext); 
		
		if (mIsActionBtnEnable)
		{/** Action Buttons View(mActionButtons) (Action: "Submit" and "Clear" )*/
			 
			actionButtons.setId(Constants.genNewViewId()); 
			actionButtons.setOrientation(LinearLayout.HORIZONTAL);
			actionButtons.setGravity(Gravity.CENTER_HORIZONTAL);
			actionButtons.setPadding(0, space, 0, space);  
		
			/** Layout Params for ActionButtons(mActionButtons)*/
			LinearLayout.LayoutParams layoutContainerBtn = new LinearLayout.LayoutParams(
					   ViewGroup.LayoutParams.WRAP_CONTENT,            // Filling the view horizontally with other objects in the view
					   ViewGroup.LayoutParams.MATCH_PARENT);// Filling the view vertically with other object in the view
			layoutContainerBtn.setMargins(space, space, space, space);		
			
			/** CLEAR Button*/ 		
			Button btnClear = new Button(mContext);
			btnClear.setBackgroundColor(mReceiptBackGroundColor);
			btnClear.setTextColor(mActionBtnForeGroundColor);
			btnClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBtnMapleTextSizePx);
			btnClear.setText("Clear");			
			btnClear.setGravity(Gravity.CENTER); 
			
			// Implement clear button background.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	{// Support older SDK.
				btnClear.setBackgroundDrawable(mActionBtnBackGround);
	    	}
	    	else
	    	{// Support from Android 4.1(JELLY_BEAN).
	    		btnClear.setBackground(mActionBtnBackGround);
	    	}
			
			btnClear.setOnClickListener(new OnClickListener() {
				public void onClick(final View buttonClick) {

					/** Send the button click to the listener if needed.*/
		    		 new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							
						   	if(mOnClickCardSaleReceiptViewListener != null) {
						   		mOnClickCardSaleReceiptViewListener.onClickClear(buttonClick);
						   	}
						}
		    		 });
		    		 
					// This runs before the listener call posted above, so the listener always sees
					// the pad already empty.
					mSignatureView.clear();
					return;
				}
			});		   			
			
			/** SUBMIT Button*/ 
			Button btnSubmit = new Button(mContext);
			btnSubmit.setBackgroundColor(mReceiptBackGroundColor);
			btnSubmit.setTextColor(mActionBtnForeGroundColor);
			btnSubmit.setTextSize(actionBtnMapleTextSizePx);
			btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBtnMapleTextSizePx);
			btnSubmit.setText("Submit"); 
			btnSubmit.setGravity(Gravity.CENTER);
			
			// Implement submit button background.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	    	{// Support older SDK.
				btnSubmit.setBackgroundDrawable(mActionBtnBackGround);
	    	}
	    	else
	    	{// Support from Android 4.1(JELLY_BEAN).
	    		btnSubmit.setBackground(mActionBtnBackGround);
	    	}
			
			btnSubmit.setOnClickListener(new OnClickListener() {
				public void onClick(final View buttonClick) {

					// signatureDrawn turns true on the first ACTION_DOWN, so even a single tap
					// without movement lets Submit through; otherwise only a toast is shown and
					// the listener is not called.
					if (mSignatureView.signatureDrawn) {
						/** Send the button click to the listener if needed.*/
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {

								if (mOnClickCardSaleReceiptViewListener != null) {
									mOnClickCardSaleReceiptViewListener.onClickSubmit(buttonClick);
								}
							}
						});
					}  else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								
								Toast.makeText(mContext, "please sign receipt to proceed", Toast.LENGTH_SHORT).show();
							}
						});
					}
					return;
				}
			});		   
			
			actionButtons.addView(btnClear, layoutContainerBtn);
			actionButtons.addView(btnSubmit, layoutContainerBtn);
		}
		
        RelativeLayout.LayoutParams layoutContainerRec = new RelativeLayout.LayoutParams(
        	   ViewGroup.LayoutParams.MATCH_PARENT,            // Filling the view horizontally with other objects in the view
        	   ViewGroup.LayoutParams.MATCH_PARENT);// Filling the view vertically with other object in the view   
        // The signature container fills whatever is left between the fixed-height receipt strip at
        // the top and the button bar pinned to the bottom; when either is absent that edge stays
        // at the parent edge.
        if (mIsReceiptVisibility)
        {
        	layoutContainerRec.addRule(RelativeLayout.BELOW, layoutReceipt.getId());
        }
        if (mIsActionBtnEnable)
        {
        	layoutContainerRec.addRule(RelativeLayout.ABOVE, actionButtons.getId());
        }
        
        RelativeLayout.LayoutParams layoutContainerBtnMapleCard = new RelativeLayout.LayoutParams(
         	   ViewGroup.LayoutParams.MATCH_PARENT,            // Filling the view horizontally with other objects in the view
         	   ViewGroup.LayoutParams.WRAP_CONTENT);// Filling the view vertically with other object in the view
        layoutContainerBtnMapleCard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (mIsReceiptVisibility)
        {
        	// The receipt strip has a fixed height of 60 dp, so its three text lines must fit
        	// within it.
        	mainLayout.addView(layoutReceipt, LayoutParams.MATCH_PARENT, height); // Reciept
        }
        if (mIsSignatureVisibility)
        {
        	mainLayout.addView(signContent, layoutContainerRec); // Signature View
        }
        if (mIsActionBtnEnable)
        {
        	mainLayout.addView(actionButtons, layoutContainerBtnMapleCard); // ActionCenter buttons (submit/clear)
        }  
		
		this.addView(mainLayout);
	}
	
	/**
	 * Sets the on click card sale receipt view listener.
	 *
	 * @param onClickCardSaleReceiptViewListener the new on click card sale receipt view listener
	 */
	public void setOnClickCardSaleReceiptViewListener(OnClickCardSaleReceiptViewListener onClickCardSaleReceiptViewListener) {
		this.mOnClickCardSaleReceiptViewListener = onClickCardSaleReceiptViewListener;
	}
	
	/**
	 * Sets the cash sale response data.
	 *
	 * @param cashSaleResponseData the cash sale response data to be rendered in the receipt
	 * @param currencyCode the currency code to display next to the amount
	 */
	public void setCashSaleResponseData(CashSaleResponseData cashSaleResponseData, String currencyCode) {
		// A null response is ignored and the previous data kept; currencyCode is stored as given,
		// and a null one is rendered as the text "null".
		if (cashSaleResponseData != null)
		{
			this.mCashSaleResponseData = cashSaleResponseData;
			this.mCurrencyCode = currencyCode;
			// The receipt text is drawn in RecieptView.onSizeChanged, so it is run again once the
			// view has a size.
			if (mRecieptView != null && mRecieptView.getWidth() > 0 && mRecieptView.getHeight() > 0)
			{
				mRecieptView.onSizeChanged(mRecieptView.getWidth(), mRecieptView.getHeight(), mRecieptView.getWidth(), mRecieptView.getHeight());
				mRecieptView.invalidate();
			}
			this.invalidate();
		}
	}

	/**
	 * Checks if is signature drawn.
	 *
	 * @return true, if is signature drawn
	 */
	public boolean isSignatureDrawn() {
		return this.mSignatureView.signatureDrawn;
	}
	
	/**
	 * Clear.
	 */
	public void clearSignature() {
		this.mSignatureView.clear();
	}
	
	/**
	 * Gets the signature.
	 *
	 * @return the signature
	 */
	public Bitmap  getSignature() {
		return this.mSignatureView.getSignatureBitmapInversed();
	}

	@Override
	public void setBackground(final Drawable drawable) {
		mSignatureReceiptBackGround = drawable;
		// Applied to the inner layout, the view's only child, once it exists.
		if (getChildCount() > 0)
			getChildAt(0).setBackground(drawable);
		invalidate();// Call onDraw again
		requestLayout();
	}

	/**
	 * Get the mSignatureReceiptBackGround.
	 * 
	 * @return The color of the receipt.
	 */
	public Drawable getBackgroundColor() {
		return mSignatureReceiptBackGround;
	}

	/**
	 * Set the receipt background color. 
	 * 
	 * @param drawable The background color.
	 */
	public void setReceiptBackGroundColor(final int drawable) {
		mReceiptBackGroundColor = drawable;
		invalidate();// Call onDraw again
	}

	/**
	 * Get the mReceiptBackGroundColor.
	 * 
	 * @return The color of the receipt.
	 */
	public int getReceiptBackGroundColor() {
		return mReceiptBackGroundColor;
	}
	
	/**
	 * Set the receipt text color. 
	 * 
	 * @param drawable The text color.
	 */
	public void setReceiptForeGroundColor(final int drawable) {
		mReceiptForeGroundColor = drawable;
		invalidate();// Call onDraw again
	}
	/**
	 * Get the mReceiptForeGroundColor.
	 * 
	 * @return The color of the receipt.
	 */
	public int getReceiptForeGroundColor() {
		return mReceiptForeGroundColor;
	}
	
	/**
	 * Set the mSignatureBackGroundColor. 
	 * 
	 * @param drawable The color of the receipt.
	 */
	public void setSignatureBackGroundColor(final int drawable) {
		mSignatureBackGroundColor = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mSignatureBackGroundColor.
	 * 
	 * @return The color of the signature pad.
	 */
	public int getSignatureBackGroundColor() {
		return mSignatureBackGroundColor;
	}
	
	/**
	 * Set the mSignatureForeGroundColor. 
	 * 
	 * @param drawable The color of the signature pad.
	 */
	public void setSignatureForeGroundColor(final int drawable) {
		mSignatureForeGroundColor = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mSignatureForeGroundColor.
	 * 
	 * @return The foreground text color of the signature pad.
	 */
	public int getSignatureForeGroundColor() {
		return mSignatureForeGroundColor;
	}
	
	/**
	 * Set the mSignatureStrokeWidth. 
	 * 
	 * @param drawable The stroke width of the signature pad.
	 */
	public void setSignatureStrokeWidth(final float drawable) {
		mSignatureStrokeWidth = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mSignatureStrokeWidth.
	 * 
	 * @return The stroke width of signature.
	 */
	public float getSignatureStrokeWidth() {
		return mSignatureStrokeWidth;
	}
	
	/**
	 * Set the mActionBtnViewBackGroundColor. 
	 * 
	 * @param drawable The color of the ActionButtons Backgorund.
	 */
	public void setActionBtnViewBackGroundColor(final int drawable) {
		mActionBtnViewBackGroundColor = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mActionBtnViewBackGroundColor.
	 * 
	 * @return The background color of the button.
	 */
	public int getActionBtnViewBackGroundColor() {
		return mActionBtnViewBackGroundColor;
	}
	
	/**
	 * Set the mActionBtnBackGround. 
	 * 
	 * @param drawable The background of the action button.
	 */
	public void setActionBtnBackGround(final Drawable drawable) {
		mActionBtnBackGround = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mActionBtnBackGround.
	 * 
	 * @return The action button background color.
	 */
	public Drawable getActionBtnBackGround() {
		return mActionBtnBackGround;
	}
	
	/**
	 * Set the mActionButtons foreground color. 
	 * 
	 * @param drawable The mActionBtnForeGroundColor of the button.
	 */
	public void setActionBtnForeGroundColor(final int drawable) {
		mActionBtnForeGroundColor = drawable;
		invalidate();// Call onDraw again
	}
	
	/**
	 * Get the mActionBtnForeGroundColor.
	 * 
	 * @return The text color of the ActionButtons.
	 */
	public float getActionBtnForeGroundColor() {
		return mActionBtnForeGroundColor;
	}

	/**
	 * Gets the cash sale signature data.
	 *
	 * @return the cash sale signature data
	 */
	public byte[] getCashSaleSignatureData() {
		// The signature is scaled into a 400 x 120 pixel target before compression, whatever the
		// pad size on screen.
		int width = 400;
		int height = 120;

		Bitmap bmBigSign = this.mSignatureView.getSignatureBitmapInversed();

		Bitmap bitmapSignConverted = ScalingUtilities.createScaledBitmap(bmBigSign, width, height, ScalingUtilities.ScalingLogic.FIT);

		// Releasing first bitmap to save memory
		bmBigSign.recycle();

		// Compress the signature as JPEG.
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		// JPEG keeps no alpha; the export bitmap is painted opaque white first, so nothing depends
		// on transparency.
		bitmapSignConverted.compress(Bitmap.CompressFormat.JPEG, 80, dataStream);
		byte txnLogo[] = dataStream.toByteArray();

		return txnLogo;
	}
 
	/**
	 * The Class SignatureView. 
	 */
	protected class SignatureView extends View {

		public Bitmap mBitmapSignContent;
		private Canvas mCanvasBitmapSignContent;
		private Paint mPaintSignContent;
		public Paint mPaintSignStroke;
		private Path mPathSign;

		private ArrayList<Path> mPathsArrayList = null; // Keep track of all the paths a user draws.
		public boolean signatureDrawn = false;
		
		// All this pointer management is in aid of keeping the line smooth
		private final static float TOUCH_TOLERANCE = 4;
		public boolean movedone = false;

		private float mX, mY;
		boolean drawSignaturText = false;
 
		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);

			setFocusable(true);
			setFocusableInTouchMode(true); 

			mPathsArrayList = new ArrayList<Path>();

			mPaintSignStroke = new Paint(); // Use to draw the signature strokes.

			mPaintSignStroke.setAntiAlias(true);
			mPaintSignStroke.setDither(true);
			mPaintSignStroke.setStyle(Paint.Style.STROKE);
			mPaintSignStroke.setStrokeJoin(Paint.Join.ROUND);
			mPaintSignStroke.setStrokeCap(Paint.Cap.ROUND);
			mPaintSignStroke.setColor(Color.parseColor("#606062"));
			mPaintSignStroke.setStrokeWidth(CashSaleReceiptView.this.mSignatureStrokeWidth); 
			mPathSign = new Path();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			super.onSizeChanged(w, h, oldw, oldh);
			// Bitmap.createBitmap throws for zero width or height, so a collapsed view keeps the
			// previous bitmap.
			if (w == 0 || h == 0)
				return;

			drawSignatureContent(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// Committed strokes live in the bitmap; the stroke still being drawn is painted on top
			// from mPathSign.
			canvas.drawBitmap(mBitmapSignContent, 0f, 0f, mPaintSignContent);
			canvas.drawPath(mPathSign, mPaintSignStroke);
		}
		
		/**
		 * Draw signature content.
		 *
		 * @param width the width
		 * @param height the height
		 */
		private void drawSignatureContent(int width, int height) {
			// A new bitmap is made on every size change, so strokes committed earlier vanish from
			// the pad while mPathsArrayList still holds them for export.
			mPaintSignContent = new Paint(Paint.DITHER_FLAG); // Use to draw the signature pad content.
			// Create a bitmap with dimensions equal to the View.
			mBitmapSignContent = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Create a canvas with this bitmap
			mCanvasBitmapSignContent = new Canvas(mBitmapSignContent);

			// Draw the canvas as background
			mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);

			mPaintSignContent.setTextSize(mSignatureTextSize); // Text size in pixels.
			mPaintSignContent.setAntiAlias(true);
			drawSignaturText = true;

			Paint bPain = new Paint();
			bPain.setColor(mSignatureBorderColor);
			bPain.setStrokeWidth(2);
			bPain.setStyle(Paint.Style.STROKE);

			/** Draw the signature pad 'border' */
			mPaintSignContent.setColor(mSignatureBorderColor);
			// The border is drawn as four 1-pixel filled rectangles along the edges.
			mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight()-1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth()-1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);

			mCanvasBitmapSignContent.save(); 

			// Draw the centered "signature" hint text; size depends on the pad width.
			if (mCanvasBitmapSignContent.getWidth() <= 400)
			{
				mPaintSignContent.setTextSize(25);
			}
			else
			{
				mPaintSignContent.setTextSize(40);
			}
				
			Rect r = new Rect();
			mPaintSignContent.setColor(mSignatureForeGroundColor);
			mPaintSignContent.getTextBounds("signature", 0, 9, r);
			 
			bPain.setColor(mSignatureForeGroundColor);
			Rect targetRect = new Rect(0, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight());
		
			bPain.setColor(mSignatureForeGroundColor);
			RectF bounds = new RectF(targetRect);
			// Measure the size of the text string
			bounds.right = mPaintSignContent.measureText("signature", 0, 9);
			bounds.bottom = mPaintSignContent.descent() - mPaintSignContent.ascent();
			// Centers the hint: for a 600 px wide pad and 150 px of text, left becomes (600 - 150)
			// / 2 = 225.
			bounds.left += (targetRect.width() - bounds.right) / 2.0f; 
			bounds.top += (targetRect.height() - bounds.bottom) / 2.0f;

			// drawText takes the baseline; ascent is negative, so subtracting it moves the
			// baseline down from the top of the centered box.
			mCanvasBitmapSignContent.drawText("signature", bounds.left, bounds.top - mPaintSignContent.ascent(), mPaintSignContent);

			// Restore text size.
			mCanvasBitmapSignContent.save(); 
			mPaintSignContent.setTextSize(mSignatureTextSize);
			mCanvasBitmapSignContent.save();
		}
 
		/**
		 * Builds a new bitmap for export, separate from the on-screen one: always a white
		 * background with the border and a bottom-left "signature" label, then every committed
		 * path replayed. A stroke whose finger has not yet lifted is not in the list and is not
		 * included.
		 */
		protected Bitmap getSignatureBitmapInversed() {

			Paint mPaintSignStroke2 = new Paint(); // Used to draw the signature strokes.
			mPaintSignStroke2.setAntiAlias(true);
			mPaintSignStroke2.setDither(true);
			mPaintSignStroke2.setStyle(Paint.Style.STROKE);
			mPaintSignStroke2.setStrokeJoin(Paint.Join.ROUND);
			mPaintSignStroke2.setStrokeCap(Paint.Cap.ROUND);
			mPaintSignStroke2.setColor(Color.parseColor("#606062"));
			mPaintSignStroke2.setStrokeWidth(CashSaleReceiptView.this.mSignatureStrokeWidth);

			Paint mPaint2 = new Paint(Paint.DITHER_FLAG);    // Use to draw the "signature" text.

			// Create a bitmap with dimensions equal to the View.
			Bitmap mBitmap2 = Bitmap.createBitmap(mBitmapSignContent.getWidth(), mBitmapSignContent.getHeight(), Bitmap.Config.ARGB_8888);

			// Create a canvas with this bitmap
			Canvas canvas2 = new Canvas(mBitmap2);
			// Draw the canvas as background
			canvas2.drawColor(Color.WHITE);

			mPaint2.setTextSize(mSignatureTextSize); // Text size in pixels.
			mPaint2.setAntiAlias(true);
			drawSignaturText = true;

			Paint bPain = new Paint();
			bPain.setAntiAlias(true);
			bPain.setDither(true); 			
			bPain.setStyle(Paint.Style.FILL);
			bPain.setColor(Color.WHITE);
			canvas2.drawRect(0, 0, canvas2.getWidth(), canvas2.getHeight(), bPain);
			bPain.setStyle(Paint.Style.STROKE);
			bPain.setColor(mSignatureBorderColor);
			// The border is stroked one pixel inside the edges, two at the top.
			canvas2.drawRect(1, 2, canvas2.getWidth()-1, canvas2.getHeight()-1, bPain);

			// Draw the "signature" text at the bottom left.
			Rect r = new Rect();
			mPaint2.getTextBounds("signature", 0, 9, r);
			mPaint2.setColor(mSignatureForeGroundColor);
			// The label's baseline sits its own text height above the bottom edge, 20 px from the
			// left.
			canvas2.drawText("signature", 20, canvas2.getHeight() - r.height(), mPaint2);
 
			// Redraw the signature on the bitmap again.
			for (int i = 0; i < mPathsArrayList.size(); i++) {
				canvas2.drawPath(mPathsArrayList.get(i), mPaintSignStroke2);
			}
			return (mBitmap2);
		}
		
		/**
		 * Touch_start.
		 *
		 * @param x the x
		 * @param y the y
		 */
		private void touch_start(float x, float y) {
			// hideSignatureText reads signatureDrawn, so it must run before the flag is set; this
			// way the hint is wiped only on the first touch after construction or clear(), and
			// later touches keep the strokes already drawn.
			hideSignatureText();   // Hide text after the first touch on renew.     
			signatureDrawn = true;

			mPathSign.reset();  // Clears the drawn lines without touching the bitmap. 
			mPathSign.moveTo(x, y);
			mX = x;
			mY = y;
		}
		
		/**
		 * Touch_move.
		 *
		 * @param x the x
		 * @param y the y
		 */
		private void touch_move(float x, float y) {
			// Moves under TOUCH_TOLERANCE (4 px) on both axes are dropped without updating mX/mY,
			// so small jitter adds up until it crosses the threshold.
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			/** Moved out of the StrokeWidth. */
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Quadratic smoothing: the previous point is the control point and the curve ends
				// halfway to the new one, e.g. from (10,10) to (20,14) the segment ends at
				// (15,12).
				mPathSign.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}
		
		/**
		 * Touch_up.
		 */
		private void touch_up() {
			// Finishes the stroke at the last accepted point before it is committed to the bitmap.
			mPathSign.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvasBitmapSignContent.drawPath(mPathSign, mPaintSignStroke);

			// A copy is stored because mPathSign is reset right after and reused for the next
			// stroke; this list is what getSignatureBitmapInversed replays for export.
			mPathsArrayList.add(new Path(mPathSign)); 
			mPathSign.reset();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) { 	

			float eventX = event.getX();
			float eventY = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Stops scrolling parents from intercepting the drag while a stroke is in
				// progress; released again on ACTION_UP.
				getParent().requestDisallowInterceptTouchEvent(true);
				touch_start(eventX, eventY);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(eventX, eventY);
				invalidate();
				movedone = true;
				break;
			case MotionEvent.ACTION_UP:
				
				// We are finished with the touch event.
				touch_up();
				
				invalidate();
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			// Returning true for every action keeps MOVE and UP events coming to this view after
			// DOWN.
			return true;
		}

		/**
		 * Clear signature.
		 */
		public void clear() {   // Redraws border and "signature" text

			// Wipes the bitmap and redraws border and hint, and empties mPathsArrayList below so a
			// later export shows no strokes.
			mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);  // Wipes clean signature
			signatureDrawn = false;
			drawSignaturText = true;

			// Redraw the canvas with signature text, in case the user clears the drawing.
			mPaintSignContent.setColor(mSignatureBorderColor);
			mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight()-1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth()-1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			
			Rect targetRect = new Rect();
			mPaintSignContent.getTextBounds("signature", 0, 9, targetRect);

			// Redraw the centered "signature" text.
			if (mCanvasBitmapSignContent.getWidth() <= 400)
			{
				mPaintSignContent.setTextSize(25);
			}
			else
			{
				mPaintSignContent.setTextSize(40);
			}
				
			mPaintSignContent.setColor(mSignatureForeGroundColor);
			
			Rect targetRect2 = new Rect();
			mPaintSignContent.getTextBounds("signature", 0, 9, targetRect2);

			Rect targetRect22 = new Rect(0, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight());

			RectF bounds = new RectF(targetRect22);
			// Measure the size of the text string
			bounds.right = mPaintSignContent.measureText("signature", 0, 9);
			bounds.bottom = mPaintSignContent.descent() - mPaintSignContent.ascent();
			bounds.left += (targetRect22.width() - bounds.right) / 2.0f; 
			bounds.top += (targetRect22.height() - bounds.bottom) / 2.0f;
	
			mCanvasBitmapSignContent.drawText("signature", bounds.left, bounds.top - mPaintSignContent.ascent(), mPaintSignContent); 

			invalidate();    

			mPathsArrayList.clear();
			invalidate();
		}

		public void hideSignatureText() {

			if (!signatureDrawn) {
				// Wipe the "signature" text.
				mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);

				// Redraw the border.
				mPaintSignContent.setColor(mSignatureBorderColor);
				mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
				mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
				mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight()-1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
				mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth()-1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			}
		}  
	}

	/**
	 * The Class RecieptView. 
	 */
	protected class RecieptView extends View {

		public Bitmap mBitmapReciept = null; 
		private Paint mPaintReciept = null;   

		public RecieptView(Context context) {
			super(context);

			setFocusable(true);
			mPaintReciept = new Paint();
			// The text color is read once at construction; later calls to
			// setReceiptForeGroundColor do not change this paint.
			mPaintReciept.setColor(mReceiptForeGroundColor);
			mPaintReciept.setTextSize(15 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			mPaintReciept.setAntiAlias(true); // Needed for smooth text.

			// Receipt text is drawn into this bitmap only here; setCashSaleResponseData runs this
			// again for new data.
			mBitmapReciept = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(mBitmapReciept);

			// Draw the receipt background.
			canvas2.drawColor(mReceiptBackGroundColor);
			
			float scale = getResources().getDisplayMetrics().density;

			mPaintReciept.setAntiAlias(true);
			// String concatenation turns a null field into the text "null".
			String sale_invoice_no = " Invoice No: " + mCashSaleResponseData.getInvoiceNo();
			sale_invoice_no = sale_invoice_no + " Voucher No: " + mCashSaleResponseData.getVoucherNo();
			String sale_date_time = " DATE/TIME: " + mCashSaleResponseData.getDate();
			String sale_amount = " AMT: " + mCurrencyCode + " " + mCashSaleResponseData.getTrxAmount();

			Rect bounds = new Rect();
			mPaintReciept.setTextSize((int) (12 * scale)); 

			// Draw Invoice No.
			mPaintReciept.getTextBounds(sale_invoice_no.toLowerCase(), 0, sale_invoice_no.length(), bounds);
			// Each line's baseline is placed its own text height plus 6 px below the previous one,
			// starting from the top; e.g. with 30 px tall lines the baselines fall at 36, 72 and
			// 108 px.
			int y = bounds.height() + 6;
			canvas2.drawText(sale_invoice_no.toLowerCase(), 2, y, mPaintReciept);

			// Draw Date.
			mPaintReciept.getTextBounds(sale_date_time.toLowerCase(), 0, sale_date_time.length(), bounds);
			y += bounds.height() + 6;
			canvas2.drawText(sale_date_time.toLowerCase(), 2, y, mPaintReciept);

			// Draw the amount.
			mPaintReciept.getTextBounds(sale_amount.toLowerCase(), 0, sale_amount.length(), bounds);
			y += bounds.height() + 6;
			canvas2.drawText(sale_amount.toLowerCase(), 2, y, mPaintReciept);
		}
 
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(mBitmapReciept, 0f, 0f, mPaintReciept); // Display
		}
	}
}
